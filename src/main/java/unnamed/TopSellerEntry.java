/*
 * Builds a top seller entry from JSON: an id, a title, six filter masks and the ordered next
 * parameter steps.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopSellerEntry
{
	private int id = 0;
	private String title = "";
	private long[] filter = null;
	private int[] nextParams = null;
	
	/**
	 * Erzeugt ein Element mit den Daten einer Top-Seller-Liste.
	 * 
	 * @param p_topsellerObj
	 */
	public static TopSellerEntry fromJson(int p_id, JSONObject p_topsellerObj)
	{
		TopSellerEntry result = null;
		JsonHelper helper = new JsonHelper();
		
		
		try {
			// Normales Objekt holen
			result = new TopSellerEntry();
			result.id = p_id;
			// The order ts, area, time, user, comf, qual matches parameter indices 0 to 5 from
			// TicketFilter.toParamType; -1 is passed as the value for a missing key.
			long[] filter = new long[] {
					JsonHelper.optNestedLong(p_topsellerObj, "filter", "ts", -1),
					JsonHelper.optNestedLong(p_topsellerObj, "filter", "area", -1),
					JsonHelper.optNestedLong(p_topsellerObj, "filter", "time", -1),
					JsonHelper.optNestedLong(p_topsellerObj, "filter", "user", -1),
					JsonHelper.optNestedLong(p_topsellerObj, "filter", "comf", -1),
					JsonHelper.optNestedLong(p_topsellerObj, "filter", "qual", -1),
			};
			
			JSONArray nextParams = p_topsellerObj.getJSONObject("nextparam").getJSONArray("param");
			int[] next = new int[nextParams.length()];
			
			for (int i = 0; i < nextParams.length(); i++) {
				JSONObject oneParam = nextParams.getJSONObject(i);
				// pos is 1-based and picks the slot, so entries may come in any order, e.g. pos 2
				// then pos 1 fill next[1] and then next[0].
				int position = oneParam.getInt("pos") - 1;
				
				next[position] = GlobalUtils.indexOfColumn(oneParam.getString("value"));
			}
			

			result.title = p_topsellerObj.getString("title");
			result.filter = filter;
			result.nextParams = next;
		}
		catch (JSONException e) {
			e.printStackTrace();
			// A missing key gives an entry with id 0, an empty title and null arrays instead of
			// null.
			result = new TopSellerEntry();
		}
		
		return result;
	}

	public int getId()
	{
		return id;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public long[] getFilter()
	{
		return filter;
	}
	
	public int[] getNextParams()
	{
		return nextParams;
	}
	
	@Override
	public String toString()
	{
		String result = "";
		
		result +=  "ID: " +id + " / ";
		result +=  "Title: " +title + " / ";
		result +=  "Filter: " +filter + " / ";
		result +=  "NextParams: " +nextParams ;
		
		return result;
	}
}

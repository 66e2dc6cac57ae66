/*
 * Holds the terms-acceptance details shown before a purchase: a type, a URL and a prompt text.
 * Values are fixed once built, either from an organisation id or from a JSON object. If the JSON
 * is missing a key or has a wrongly typed one, the result falls back to a fixed URL with type 1.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class AgbInfo {
	private final int type;
	private final String url;
	private final String text;

	private AgbInfo(int type, String url, String text) {
		this.type = type;
		this.url = url;
		this.text = text;
	}

	public static AgbInfo createForOrg(int type, int orgId) {
		// Removes every "dataportal" substring from the portal URL, then appends
		// web/x/<orgId>/agb.html.
		String url = FragmentRouter.getPortalUrl().replaceAll("dataportal", "");
		url += "web/x/" + orgId + "/agb.html";
		
		String text = "Bitte akzeptieren Sie für die Nutzung des HandyTicket Kaufes die AGB und Datenschutzbestimmungen.";

		return new AgbInfo(type, url, text);
	}
	
	public static AgbInfo fromJson(JSONObject jsonObject) {
		AgbInfo result = null;
		
		try {
			int typ = jsonObject.getInt("typ");
			String url = jsonObject.getString("url");
			String text = jsonObject.getString("text");
			
			result = new AgbInfo(typ, url, text);

		} catch(JSONException e) {
			e.printStackTrace();
			
			// fallback 
			String url = "http://www.ticketshop.example/";
			String text = "Bitte akzeptieren Sie für die Nutzung des HandyTicket Kaufes die AGB und Datenschutzbestimmungen.";
			
			result = new AgbInfo(1, url, text);
		}

		return result;
	}
	
	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public String getText() {
		return text;
	}
}

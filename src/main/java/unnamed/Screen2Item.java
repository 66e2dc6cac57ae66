/*
 * Immutable entry holding a title, filter masks, the next parameter steps, and message and
 * acceptance settings.
 */
package unnamed;

import java.util.Arrays;

public class Screen2Item
{
	private final int id;
	private final String title;
	private final long[] filter;
	private final int[] nextParams;
	private final int messageId;
	private final int acceptAgbType;
	
	/**
	 * Ein Eintrag für die Top-Seller-Liste
	 * 
	 * @param p_id: Liste
	 * @param p_title: TopSeller-Titel
	 * @param p_filter: Filterliste
	 */
	public Screen2Item(int p_id, String p_title, long[] p_filter, int[] p_nextParams, int p_messageId, int p_acceptAgbType)
	{
		id = p_id;
		title = p_title;
		// Arrays are stored and returned as given, so changes a caller makes to them are seen
		// here.
		filter = p_filter;
		nextParams = p_nextParams;
		messageId = p_messageId;
		acceptAgbType = p_acceptAgbType;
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
	
	public int getMessageId()
	{
		return messageId;
	}
	
	public int getAcceptAgbType()
	{
		// Zero counts as unset and maps to 1; any other value passes through.
		return acceptAgbType != 0 ? acceptAgbType : 1;
	}

	@Override
	public String toString() {
		return "Screen2ListItem [m_id=" + id + ", m_title=" + title
				+ ", m_filter=" + Arrays.toString(filter) + ", m_nextParams="
				+ Arrays.toString(nextParams) + ", m_messageId=" + messageId
				+ ", m_acceptAgbTyp=" + acceptAgbType + "]";
	}
}

package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message text of the tariff configuration (addConfig/messages/message), looked up by its id.
 */
public class MessageEntry {

	private int id = 0;
	private String title = "";
	private String text = "";

	/**
	 * Reads id, title and text; missing keys leave id 0 and empty strings.
	 */
	public static MessageEntry fromJson(JSONObject json) throws JSONException {
		MessageEntry entry = new MessageEntry();
		// A missing id gives 0, the same as a real id 0.
		entry.id = json.optInt("id", 0);
		// A JSON null title or text becomes the string "null", not "".
		entry.title = json.optString("title", "");
		entry.text = json.optString("text", "");
		return entry;
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}

package unnamed;

import java.util.Hashtable;

/**
 * Receives the events of XmlEventParser in document order.
 */
public interface TreeListener {
	void onStart();

	void onEnd();

	/** One character of element text, entities already decoded. */
	void onCharacter(char ch);

	/**
	 * Ends the current text run; the last charactersAtEnd characters given since the previous
	 * flush are trailing white space and are to be dropped.
	 */
	void flushText(int charactersAtEnd);

	/**
	 * attributes is null when the tag has none.
	 */
	void onStartTag(String tag, Hashtable attributes);

	/**
	 * Also follows onStartTag at once for a self-closing tag.
	 */
	void onEndTag(String tag);
}

package unnamed;

import org.w3c.dom.Node;

/**
 * Helpers for writing request XML as strings; values passed to element are escaped.
 */
public class XmlUtil2 {

	/**
	 * Escapes &amp;, &lt;, &gt; and quotes; null gives "".
	 */
	public static String escape(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder b = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				b.append("&amp;");
				break;
			case '<':
				b.append("&lt;");
				break;
			case '>':
				b.append("&gt;");
				break;
			case '"':
				b.append("&quot;");
				break;
			case '\'':
				b.append("&apos;");
				break;
			default:
				b.append(c);
			}
		}
		return b.toString();
	}

	public static String openTag(String name) {
		return "<" + name + ">";
	}

	public static String closeTag(String name) {
		return "</" + name + ">";
	}

	/**
	 * An element holding the escaped value, e.g. element("ort", "A&B") gives
	 * "&lt;ort&gt;A&amp;amp;B&lt;/ort&gt;".
	 */
	public static String element(String name, String value) {
		return openTag(name) + escape(value) + closeTag(name);
	}

	/**
	 * Wraps content that is already XML (or plain text without markup) in a tag, unchanged.
	 */
	public static String wrapInTag(String name, String content) {
		return openTag(name) + (content == null ? "" : content) + closeTag(name);
	}

	public static Node parseRoot(String xml) {
		return XmlUtil.parse(xml);
	}

	public static Node parseNode(String xml) {
		return XmlUtil.parse(xml);
	}

	public static String getText(Node node) {
		return XmlUtil.getText(node);
	}
}

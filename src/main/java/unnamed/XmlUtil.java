package unnamed;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers: parsing a string, reading an element's text and writing a node back as XML.
 * Helpers for writing request XML as strings; values passed to element are escaped.
 */
public class XmlUtil {

	/**
	 * Parses an XML text and returns its root element; null if the text is not well formed.
	 */
	public static Node parse(String xml) {
		// null on any parse failure, as XmlParser.parse returns it.
		return XmlParser.parse(xml);
	}

	public static Node parseNode(String xml) {
		return parse(xml);
	}

	/**
	 * The text held by an element (all its text and CDATA children), "" if it has none.
	 */
	public static String getText(Node node) {
		if (node == null) {
			return "";
		}
		// A text or CDATA node gives its own value.
		if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
			return node.getNodeValue();
		}
		StringBuilder b = new StringBuilder();
		NodeList children = node.getChildNodes();
		// Only direct children count: "<a>x<b>y</b></a>" gives "x".
		for (int i = 0; i < children.getLength(); i++) {
			Node c = children.item(i);
			if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
				b.append(c.getNodeValue());
			}
		}
		return b.toString();
	}

	public static String getNodeText(Node node) {
		return getText(node);
	}

	/**
	 * Writes a node and its children as XML without a declaration. Elements are always written
	 * with a start and an end tag; text and attribute values are escaped.
	 */
	public static String serialize(Node node) {
		StringBuilder b = new StringBuilder();
		write(node, b);
		return b.toString();
	}

	private static void write(Node node, StringBuilder b) {
		switch (node.getNodeType()) {
		case Node.DOCUMENT_NODE:
			// Only the root element is written; anything outside it is dropped.
			write(((Document) node).getDocumentElement(), b);
			break;
		case Node.ELEMENT_NODE:
			b.append('<').append(node.getNodeName());
			NamedNodeMap attrs = node.getAttributes();
			for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
				Node a = attrs.item(i);
				b.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
			}
			b.append('>');
			NodeList children = node.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				write(children.item(i), b);
			}
			b.append("</").append(node.getNodeName()).append('>');
			break;
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			// CDATA is written as escaped text, not as a CDATA section.
			b.append(escape(node.getNodeValue()));
			break;
		// Comments, processing instructions and other node types write nothing.
		default:
			break;
		}
	}

	/**
	 * One-line description of a node for the log: its name and its XML.
	 */
	public static String describe(Node node) {
		if (node == null) {
			return "null";
		}
		// The whole subtree is written, so the line can be long.
		return node.getNodeName() + ": " + serialize(node);
	}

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
				// XmlEventParser decodes both this form and the &#39; that StringUtils.escapeHtml
				// writes.
				b.append("&apos;");
				break;
			default:
				b.append(c);
			}
		}
		return b.toString();
	}

	public static String openTag(String name) {
		// The name is neither checked nor escaped.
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
		// content is not escaped; it must already be well-formed XML or text without '<' and '&'.
		return openTag(name) + (content == null ? "" : content) + closeTag(name);
	}

	public static Node parseRoot(String xml) {
		return parse(xml);
	}
}

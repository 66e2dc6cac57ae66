package unnamed;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers: parsing a string, reading an element's text and writing a node back as XML.
 */
public class XmlUtil {

	/**
	 * Parses an XML text and returns its root element; null if the text is not well formed.
	 */
	public static Node parse(String xml) {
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
		if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
			return node.getNodeValue();
		}
		StringBuilder b = new StringBuilder();
		NodeList children = node.getChildNodes();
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
			write(((Document) node).getDocumentElement(), b);
			break;
		case Node.ELEMENT_NODE:
			b.append('<').append(node.getNodeName());
			NamedNodeMap attrs = node.getAttributes();
			for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
				Node a = attrs.item(i);
				b.append(' ').append(a.getNodeName()).append("=\"").append(XmlUtil2.escape(a.getNodeValue())).append('"');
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
			b.append(XmlUtil2.escape(node.getNodeValue()));
			break;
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
		return node.getNodeName() + ": " + serialize(node);
	}
}

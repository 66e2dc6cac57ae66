package unnamed;

import org.w3c.dom.Node;

/**
 * Text access and serialisation for DOM nodes of server templates and purchase answers.
 */
public class XmlText {

	public static String getNodeText(Node node) {
		return XmlUtil.getText(node);
	}

	/**
	 * The node as XML; every element gets a start and an end tag, so an empty br is written as
	 * "&lt;br&gt;&lt;/br&gt;".
	 */
	public static String toXmlString(Node node) {
		// Comments and processing instructions are left out of the result.
		return XmlUtil.serialize(node);
	}
}

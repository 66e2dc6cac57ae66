package unnamed;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Parses server answers (mserviceResponse) and stored XML into DOM elements.
 */
public class XmlParser {

	/**
	 * The root element of the XML text; null if the text cannot be parsed.
	 */
	public static Element parse(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	public static Element parseDocument(String xml) {
		return parse(xml);
	}
}

package unnamed;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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
			// Any failure gives null. This includes a null text, for which StringReader throws.
			return newFactory().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A factory whose parsers read no external entities or DTDs.
	 */
	static DocumentBuilderFactory newFactory() {
		// The factory is not namespace aware by default, so node names keep their prefixes.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Each feature is set on its own, so one the implementation rejects does not stop the
		// others.
		trySetFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
		trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
		trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
		trySetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory;
	}

	private static void trySetFeature(DocumentBuilderFactory factory, String name, boolean value) {
		try {
			factory.setFeature(name, value);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser implementation
		}
	}

	public static Element parseDocument(String xml) {
		return parse(xml);
	}
}

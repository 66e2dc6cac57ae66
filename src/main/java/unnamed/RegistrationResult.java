package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The choices a registration form offers, from a registerProzessResponse with mode 0. The
 * answer lists them at any depth (container elements are allowed):
 * bezTyp (payment type code), kmTyp, land and frage, the last three with a key attribute
 * (or id) and the label as text, e.g. &lt;land key="DE"&gt;Deutschland&lt;/land&gt;.
 */
public class RegistrationResult {

	private List<String> paymentTypes = new ArrayList<String>();
	private Map<String, String> controlMediums = new LinkedHashMap<String, String>();
	private Map<String, String> countries = new LinkedHashMap<String, String>();
	private Map<String, String> questions = new LinkedHashMap<String, String>();

	public RegistrationResult(Node registerResponse) {
		collect(registerResponse);
	}

	private void collect(Node parent) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			// Text, comment and other non-element nodes are skipped.
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = n.getNodeName();
			String text = XmlUtil.getText(n).trim();
			if (name.equals("bezTyp")) {
				// Blank or repeated payment types are dropped. The first-seen order is kept.
				if (text.length() > 0 && !paymentTypes.contains(text)) {
					paymentTypes.add(text);
				}
			} else if (name.equals("kmTyp")) {
				// A repeated key replaces the label but keeps its first position, since
				// LinkedHashMap keeps insertion order.
				controlMediums.put(keyOf(n, text), text);
			} else if (name.equals("land")) {
				countries.put(keyOf(n, text), text);
			} else if (name.equals("frage")) {
				questions.put(keyOf(n, text), text);
			} else {
				// Any other element is treated as a container and searched. The children of
				// matched elements are not searched.
				collect(n);
			}
		}
	}

	private static String keyOf(Node n, String text) {
		Node key = n.getAttributes().getNamedItem("key");
		if (key == null) {
			key = n.getAttributes().getNamedItem("id");
		}
		// The key attribute wins over id. Without either, the label text is used as the key.
		return key != null ? key.getNodeValue() : text;
	}

	public List<String> getPaymentTypes() {
		return paymentTypes;
	}

	public Map<String, String> getControlMediums() {
		return controlMediums;
	}

	public Map<String, String> getCountries() {
		return countries;
	}

	public Map<String, String> getQuestions() {
		return questions;
	}
}

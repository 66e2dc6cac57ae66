/*
 * Parses the server's registration reply by its mode child. Mode 0 builds a RegistrationResult
 * from the whole reply, and modes 10 and 11 collect the err, procref and bezTyp texts. Any other
 * mode leaves every field at its default.
 */
package unnamed;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RegistrationResponse {
	private RegistrationResult	registrationResult	= null;
	private String				error				= "";
	private String				procRef				= "";
	private String				contractType		= "";

	public RegistrationResponse(Node registerResponse) {
		NodeList regInfo = registerResponse.getChildNodes();
		for (int j = 0; j < regInfo.getLength(); j++) {
			Node infoItem = regInfo.item(j);
			// The mode child may sit anywhere among the siblings, so the inner loop rescans all of
			// them; a non-numeric mode throws NumberFormatException.
			if (infoItem.getNodeName().compareTo("mode") == 0) {
				int mode = Integer.parseInt(infoItem.getFirstChild().getNodeValue());
				switch (mode) {
					case 0:
						registrationResult = new RegistrationResult(registerResponse);
						break;
					case 10:
					case 11:
						for (int i = 0; i < regInfo.getLength(); i++) {
							Node item = regInfo.item(i);
							if (item.getNodeName().compareTo("err") == 0) {
								error = item.getFirstChild().getNodeValue();
							} else if (item.getNodeName().compareTo("procref") == 0) {
								procRef = item.getFirstChild().getNodeValue();
							} else if (item.getNodeName().compareTo("bezTyp") == 0 && item.hasChildNodes()) {
								contractType = item.getFirstChild().getNodeValue();
							}
						}
						break;
					default:
						break;
				}
			}
		}
	}

	public RegistrationResult getResult() {
		return registrationResult;
	}

	public String getError() {
		return error;
	}

	public String getProcRef() {
		return procRef;
	}

	public String getContractType() {
		return contractType;
	}
}

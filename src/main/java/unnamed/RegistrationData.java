/*
 * Holds registration input and serializes it into the regData XML fragment sent to the server.
 * toXml writes mode, kvp, contact and customer-card fields and the payment data. Personal and bank
 * details are added only for the BEZ_LEV and BEZ_CREDITCARD payment types. Text fields pass
 * through escapeXml, while booleans and ints are written as Java prints them.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public class RegistrationData {
	public String mobileNumber = "";
	public int kvpId = 0;
	public int kvpCount = 0;
	public String kmType = "";
	public String kmNumber = "";
	public Date kmValidUntil = null;
	public PaymentMethod paymentData = new PaymentMethod();
	public Address bankData = new Address();
	public String question = "";
	public String answer = "";
	public String salutation = "";
	public String lastName = "";
	public String firstName = "";
	public String email = "";
	public Date birthDate = null;
	public boolean infoConsent = false;
	public boolean acceptSepa=false;
	public int mode = 0;

	public String toXml(boolean ccEnabled) {

		String xml;
		// One Calendar serves both dates: with kmValidUntil null it holds the current time, and
		// with birthDate null the birth date repeats kmValidUntil or that current time.
		Calendar c = Calendar.getInstance();
		if (kmValidUntil != null) {
			c.setTime(kmValidUntil);
		}
		// Payment data is written with true, while bankData below gets the caller's ccEnabled
		// flag.
		xml = "<regData>"
			+ "<mode>"+mode+"</mode>"
			+ "<kvp>" + kvpId + "</kvp>"
			+ "<mob>" + escapeXml(mobileNumber) + "</mob>"
			+ "<kmTyp>" + escapeXml(kmType) + "</kmTyp>" + "<kmNr>" + escapeXml(kmNumber) + "</kmNr>"
			+ "<kmGueltigBis>" + DateUtil.formatIsoDateTime(c) + "</kmGueltigBis>"
			+ "<frage>" + escapeXml(question) + "</frage>" + "<antwort>" + escapeXml(answer)
			+ "</antwort>" + "<email>" + escapeXml(email) + "</email>" + "<info>" + infoConsent + "</info>"
			+ "<acceptSepaMandat>" +acceptSepa+ "</acceptSepaMandat>"
			+ paymentData.toXml(true);

		if (birthDate != null) {
			c.setTime(birthDate);
		}
		if (paymentData.type.compareTo("BEZ_LEV") == 0 || paymentData.type.compareTo("BEZ_CREDITCARD") == 0) {
			xml += "<anrede>" + escapeXml(salutation) + "</anrede>" + "<name>"
			+ escapeXml(lastName) + "</name>" + "<vorname>" + escapeXml(firstName)
			+ "</vorname>" + "<geburtsDatum>"
			+ DateUtil.formatIsoDateTime(c) + "</geburtsDatum>";
			xml += bankData.toXml(ccEnabled);
		}
		xml += "</regData>";
		return xml;
	}

	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			// Replaces the five XML special characters with entities. Example: Tom & "Jerry"
			// becomes Tom &amp; &quot;Jerry&quot;.
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(ch); break;
			}
		}
		return sb.toString();
	}
}

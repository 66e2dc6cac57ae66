/*
 * Holds the fields of a payment method and renders them as a <bez> XML element.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public class PaymentMethod {
	public String type = "";
	public String cardIssuer = "";
	public String cardNumber = "";
	public String holder = "";
	public String iban = "";
	public String bic = "";
	public String cvc = "";
	public String accountOwner = "";
	public String sepaMandate = "";
	public String extra = "";
	public String noEmail = "";
	
	public Date expiry = null;
	
	/**
	 * closeTag is not read. BEZ_LEV writes bic, iban and holder. BEZ_CREDITCARD and
	 * BEZ_CREDITCARDDIREKT write the card fields and the expiry. Any other type writes only
	 * <type>, and type itself is not escaped.
	 */
	public String toXml(boolean closeTag) {
		String result = "<bez>";

		result += "<type>" + this.type + "</type>";
		
		Calendar cal = Calendar.getInstance();
		
		if (this.type.compareTo("BEZ_LEV") == 0) {
			result += "<bic>" + XmlUtil.escape(this.bic) + "</bic>";
			result += "<iban>" + XmlUtil.escape(this.iban) + "</iban>";
			result += "<inh>" + XmlUtil.escape(this.holder) + "</inh>";
			
		} else if ((this.type.compareTo("BEZ_CREDITCARD") == 0) || (this.type.compareTo("BEZ_CREDITCARDDIREKT") == 0)) {
			result += "<kartenTyp>" + XmlUtil.escape(this.cardIssuer) + "</kartenTyp>";
			result += "<kartenNr>" + XmlUtil.escape(this.cardNumber) + "</kartenNr>";
			result += "<cvc>" + XmlUtil.escape(this.cvc) + "</cvc>";
			result += "<inh>" + XmlUtil.escape(this.holder) + "</inh>";
			
			// With no expiry set, the Calendar keeps the current time, so gueltigBis holds the
			// present moment.
			if (expiry != null) cal.setTime(this.expiry);
			
			result += "<gueltigBis>" + DateUtil.formatIsoDateTime(cal) + "</gueltigBis>";
		}
		
		result += "</bez>";
		
		return result;
	}
}

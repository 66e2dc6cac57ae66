package unnamed;

public class Address {
	public String street = "";
	public String houseNr = "";
	public String addInfo = "";
	public String postalCode = "";
	public String city = "";
	public String country = "";
	
	/**
	 * The closeTag flag is never read; the element is always closed. addInfo is not written out.
	 * Values are inserted without escaping.
	 */
	public String toXml(boolean closeTag) {
		String result = "<adresse>";
		result += "<plz>" + this.postalCode + "</plz>";
		result += "<ort>" + this.city + "</ort>";
		result += "<strasse>" + this.street + "</strasse>";
		result += "<hausNr>" + this.houseNr + "</hausNr>";
		result += "<land>" + this.country + "</land>";
		result += "</adresse>";
		
		return result;
	}
}

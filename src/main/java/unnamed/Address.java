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
	 * Values are escaped for XML.
	 */
	public String toXml(boolean closeTag) {
		String result = "<adresse>";
		result += "<plz>" + XmlUtil.escape(this.postalCode) + "</plz>";
		result += "<ort>" + XmlUtil.escape(this.city) + "</ort>";
		result += "<strasse>" + XmlUtil.escape(this.street) + "</strasse>";
		result += "<hausNr>" + XmlUtil.escape(this.houseNr) + "</hausNr>";
		result += "<land>" + XmlUtil.escape(this.country) + "</land>";
		result += "</adresse>";
		
		return result;
	}
}

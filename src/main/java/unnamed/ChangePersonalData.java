/*
 * Holds a customer's personal data and converts it between a DOM tree and an XML fragment. The
 * data covers salutation, names, birth date, email, control-media number and type, address and one
 * payment method. parseUserData fills the fields and hands the bez and adress children to
 * parsePayment and parseAddress. getAsXML writes the same element names back out. Getters and
 * setters read and write the owned Address and PaymentMethod objects directly.
 */
package unnamed;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChangePersonalData {
	/**
	 * Each object owns its own address and payment instances, which parsing and the setters change
	 * in place.
	 */
	private Address address = new Address();
	private PaymentMethod payment = new PaymentMethod();
	private String name = "";
	private String firstName = "";
	private Date birthDate = null;
	private String email = "";
	private String cmType = "";
	private String cmNumber = "";
	private String salutation = "";
	
	/**
	 * The child element of <bez> names the payment kind. <lev> sets BEZ_LEV and reads the bank
	 * fields, <cc> sets BEZ_CREDITCARD and reads the card fields, and <prepaid> sets BEZ_PREPAID
	 * with no fields. Non-element children such as whitespace text are skipped. Fields missing
	 * from the XML keep their earlier values. If several kinds appear, the last one decides the
	 * type.
	 */
	private void parsePayment(Node paymentNode) {
		String name = "";
		
		for (int i = 0; i < paymentNode.getChildNodes().getLength(); i++) {
			Node current = paymentNode.getChildNodes().item(i);
			
			if (current.getNodeType() == Node.ELEMENT_NODE) {
				if (current.getNodeName().equals("lev")) {
					this.payment.type = "BEZ_LEV";
					
					for (int j = 0; j < current.getChildNodes().getLength(); j++) {
						Node currentLev = current.getChildNodes().item(j); 

						if (currentLev.getNodeType() == Node.ELEMENT_NODE) {
							name = currentLev.getNodeName();
							
							if (name.equals("IBAN")) {
								this.payment.iban = XmlUtil.getText(currentLev);
							} else if (name.equals("BIC")) {
								this.payment.bic = XmlUtil.getText(currentLev);
							} else if (name.equals("accountOwner")) {
								this.payment.accountOwner = XmlUtil.getText(currentLev);
							} else if (name.equals("noEmail")) {
								this.payment.noEmail = XmlUtil.getText(currentLev);
							} else if (name.equals("sepaMandat")) {
								this.payment.sepaMandate = XmlUtil.getText(currentLev);
							} else {
								Log.e("ChangePersonalDataObject", "Unexpected element in <lev>.");
							}
						}
					}
					
				} else if (current.getNodeName().equals("cc")) {
					this.payment.type = "BEZ_CREDITCARD";

					for (int j = 0; j < current.getChildNodes().getLength(); j++) {
						Node currentCc = current.getChildNodes().item(j); 

						if (currentCc.getNodeType() == Node.ELEMENT_NODE) {
							name = currentCc.getNodeName();
							
							if (name.equals("ccOwner")) {
								this.payment.holder = XmlUtil.getText(currentCc);
							} else if (name.equals("ccNumber")) {
								this.payment.cardNumber = XmlUtil.getText(currentCc);
							} else if (name.equals("ccIssuer")) {
								this.payment.cardIssuer = XmlUtil.getText(currentCc);
							} else if (name.equals("cvc")) {
								this.payment.cvc = XmlUtil.getText(currentCc);
							} else if (name.equals("expireDate")) {
								// The expiry text is turned into a Date here; getAsXML writes it
								// back through DateUtil.formatLastDayOfMonth.
								this.payment.expiry = DateUtil.parseExpireDate(XmlUtil.getText(currentCc));
							} else {
								Log.e("ChangePersonalDataObject", "Unexpected element in <cc>.");
							}
						}
					}

				} else if (current.getNodeName().equals("prepaid")) {
					this.payment.type = "BEZ_PREPAID";
				} else {
					Log.e("ChangePersonalDataObject", "Unexpected type of payment type (element in <bez>).");
				}
			}
		}
		
		// When no known payment kind was found, the logged type is the earlier value, which is
		// empty by default.
		Log.i("ChangePersonalDataObject", this.payment.type);
	}

	/**
	 * Copies each known child of <adress> into the address. Unknown elements are only logged, and
	 * missing ones leave their field unchanged.
	 */
	private void parseAddress(Node addressNode) {
		Node current = null;
		for (int i = 0; i < addressNode.getChildNodes().getLength(); i++) {
			current = addressNode.getChildNodes().item(i); 
			
			if (current.getNodeType() == Node.ELEMENT_NODE) {
				if (current.getNodeName().equals("city")) {
					this.address.city = XmlUtil.getText(current);
				} else if (current.getNodeName().equals("postalCode")) {
					this.address.postalCode = XmlUtil.getText(current);
				} else if (current.getNodeName().equals("street")) {
					this.address.street = XmlUtil.getText(current);
				} else if (current.getNodeName().equals("houseNr")) {
					this.address.houseNr = XmlUtil.getText(current);
				} else if (current.getNodeName().equals("addInfo")) {
					this.address.addInfo = XmlUtil.getText(current);
				} else if (current.getNodeName().equals("country")) {
					this.address.country = XmlUtil.getText(current);
				} else {
					Log.e("ChangePersonalDataObject", "Unexpected element in <adress>.");
				}
			}
		}
	}
	
	public String getStreet() {
		return this.address.street;
	}
	
	public void setStreet(String pStreet) {
		this.address.street = pStreet;
	}
	
	public String getHouseNr() {
		return this.address.houseNr;
	}
	
	public void setHouseNr(String pHouseNr) {
		this.address.houseNr = pHouseNr;
	}
	
	/**
	 * Parses at once. The node should either have a userData child or hold the user fields
	 * directly (see parseUserData).
	 */
	public ChangePersonalData(Node rootNode) {
		parseUserData(rootNode);
	}
	
	public ChangePersonalData() {}
	
	/**
	 * Builds the fragment in this order: anrede, name, vorname, optional birthDate, bez, adress,
	 * email, controlMedia. The xmlHeading flag is not read, and no enclosing root element is
	 * added. An unknown payment type is logged, and bez is then written with empty content. The
	 * birthDate element is left out when the date is null.
	 */
	public String getAsXML(boolean xmlHeading) {
		String result = "";
		
		String theChild = "";
		if (this.payment.type.equals("BEZ_LEV")) {
			theChild += XmlUtil.element("IBAN", this.payment.iban);
			theChild += XmlUtil.element("BIC", this.payment.bic);
			theChild += XmlUtil.element("accountOwner", this.payment.accountOwner);
			theChild += XmlUtil.element("noEmail", this.payment.noEmail);
			theChild += XmlUtil.element("sepaMandat", this.payment.sepaMandate);
			theChild = XmlUtil.wrapInTag("lev", theChild);
			
		} else if (this.payment.type.equals("BEZ_CREDITCARD")) {
			theChild += XmlUtil.element("ccOwner", this.payment.holder);
			theChild += XmlUtil.element("ccNumber", this.payment.cardNumber);
			theChild += XmlUtil.element("ccIssuer", this.payment.cardIssuer);
			theChild += XmlUtil.element("cvc", this.payment.cvc);
			theChild += XmlUtil.element("expireDate", DateUtil.formatLastDayOfMonth(this.payment.expiry));
			theChild = XmlUtil.wrapInTag("cc", theChild);
			
		} else if (this.payment.type.equals("BEZ_PREPAID")) {
			// Prepaid carries no data, so bez holds only an empty prepaid element.
			theChild = XmlUtil.element("prepaid", "");
		} else {
			Log.e("ChangePersonalDataObject", "- getAsXML - Unexpected payment type.");
		}
		
		String theEntryBez = XmlUtil.wrapInTag("bez", theChild);
		
		// theChild is reused as a scratch buffer. It is cleared here for the address fields and
		// later replaced by the email element.
		theChild = "";
		theChild += XmlUtil.element("city", this.address.city);
		theChild += XmlUtil.element("postalCode", this.address.postalCode);
		theChild += XmlUtil.element("street", this.address.street);
		theChild += XmlUtil.element("houseNr", this.address.houseNr);
		theChild += XmlUtil.element("addInfo", this.address.addInfo);
		theChild += XmlUtil.element("country", this.address.country);
		String theEntryAdress = XmlUtil.wrapInTag("adress", theChild);
		
		theChild = XmlUtil.element("email", this.email);
		
		String theEntryControlMedia = "";
		theEntryControlMedia += XmlUtil.element("cmNumber", this.cmNumber);
		theEntryControlMedia += XmlUtil.element("cmType", this.cmType);
		theEntryControlMedia = XmlUtil.wrapInTag("controlMedia", theEntryControlMedia);
		
		String theEntryAnrede = XmlUtil.element("anrede", this.salutation);
		String theEntryName = XmlUtil.element("name", this.name);
		String theEntryFirstName = XmlUtil.element("vorname", this.firstName);
		String theEntryBirthDate = "";
		if (this.birthDate != null) {
			// DateUtil.formatIsoDate takes a Calendar, so the Date is wrapped in one first, using
			// the default time zone.
			Calendar birthDateCal = Calendar.getInstance();
			birthDateCal.setTime(this.birthDate);
			theEntryBirthDate = XmlUtil.element("birthDate", DateUtil.formatIsoDate(birthDateCal));
		}
		
		result = theEntryAnrede + theEntryName+theEntryFirstName + theEntryBirthDate+theEntryBez+theEntryAdress+theChild+theEntryControlMedia;
		
		return result;
		
	}
	
	/**
	 * First looks among the root's direct children for one named userData and, if found, reads
	 * that node's children instead. Otherwise the root's own children are read as the fields. Only
	 * the first userData match is used. Each recognised element overwrites its field, so with
	 * duplicates the last value wins. Unknown elements are logged and ignored.
	 */
	public void parseUserData(Node rootNode) {
		Node current = null;
		NodeList nodeList = rootNode.getChildNodes();
		
		for (int i = 0; i < nodeList.getLength(); i++) {
			current = nodeList.item(i);
			
			if (current.getNodeName().equals("userData")) {
				nodeList = current.getChildNodes();
				break;
			}
		}
		
		for (int i = 0; i < nodeList.getLength(); i++) {
			current = nodeList.item(i);
			
			if (current.getNodeType() == Node.ELEMENT_NODE) {
				if (current.getNodeName().equals("anrede")) {
					this.salutation = XmlUtil.getText(current);
				} else if (current.getNodeName().equals("name")) {
					this.name = XmlUtil.getText(current);
				} else if (current.getNodeName().equals("vorname")) {
					this.firstName = XmlUtil.getText(current);
				} else if (current.getNodeName().equals("birthDate")) {
					String sBirthDate = XmlUtil.getText(current);
					// An empty birthDate text keeps the earlier date rather than clearing it.
					if (StringUtils.isNotEmpty(sBirthDate)) { 
						this.birthDate = DateUtil.parseXmlDate(sBirthDate).getTime();
					}
					
				} else if (current.getNodeName().equals("bez")) {
					parsePayment(current);
				} else if (current.getNodeName().equals("adress")) {
					parseAddress(current);
				} else if (current.getNodeName().equals("email")) {
					this.email = XmlUtil.getText(current);
				} else if (current.getNodeName().equals("controlMedia")) { 
					// controlMedia is parsed inline: cmNumber and cmType are read, and any other
					// child is logged.
					Node currentCM = null; 
					for (int j = 0; j < current.getChildNodes().getLength(); j++ ) {
						currentCM = current.getChildNodes().item(j);
						if (currentCM.getNodeType() == Node.ELEMENT_NODE) {
							if (currentCM.getNodeName().equals("cmNumber")) {
								this.cmNumber = XmlUtil.getText(currentCM);
							} else if (currentCM.getNodeName().equals("cmType")) {
								this.cmType = XmlUtil.getText(currentCM);
							} else {
								Log.e("ChangePersonalDataObject", "Unexpected element in <adress>.");
							}
						}
					}
				} else {
					Log.e("ChangePersonalDataObject", "Unexpected element in <userDataType>.");
				}
			}
		}
	}
	
	public String getCity() {
		return this.address.city;
	}
	
	public void setCity(String pCity) {
		this.address.city = pCity;
	}

	public String getPostalCode() {
		return this.address.postalCode;
	}
	
	public void setPostalCode(String pPostalCode) {
		this.address.postalCode = pPostalCode;
	}

	public String getCountry() {
		return this.address.country;
	}
	
	public void setCountry(String pCountry) {
		this.address.country = pCountry;
	}

	public String getEmail() {
		return this.email;
	}
	
	public void setEmail(String pEmail) {
		this.email = pEmail;
	}

	/**
	 * Parsing and getAsXML recognise only BEZ_LEV, BEZ_CREDITCARD and BEZ_PREPAID. Any other value
	 * produces an empty bez element.
	 */
	public String getPaymentType() {
		return this.payment.type;
	}
	
	public void setPaymentType(String pPaymentType) {
		this.payment.type = pPaymentType;
	}

	public String getCardOwner() {
		return this.payment.holder;
	}
	
	public void setCardOwner(String pCardOwner) {
		this.payment.holder = pCardOwner;
	}

	public String getCardNumber() {
		return this.payment.cardNumber;
	}
	
	public void setCardNumber(String pCardNumber) {
		this.payment.cardNumber = pCardNumber;
	}

	public Date getExpiry() {
		return this.payment.expiry;
	}
	
	/**
	 * Takes the expiry as text and parses it with DateUtil.parseExpireDate, the same call used for
	 * <expireDate>. setExpiryDate stores a Date as it is.
	 */
	public void setExpiry(String pExpiry) {
		this.payment.expiry = DateUtil.parseExpireDate(pExpiry);
	}
	
	public void setExpiryDate(Date pExpiry) {
		this.payment.expiry = pExpiry;
	}
	
	public String getCvc() {
		return this.payment.cvc;
	}
	
	public void setCvc(String pCvc) {
		this.payment.cvc = pCvc;
	}
	
	public String getAccountOwner() {
		return this.payment.accountOwner;
	}
	
	public void setAccountOwner(String pAccountOwner) {
		this.payment.accountOwner = pAccountOwner;
	}

	public String getIban() {
		return this.payment.iban;
	}
	
	public void setIban(String pIban) {
		this.payment.iban = pIban;
	}

	public String getBic() {
		return this.payment.bic;
	}
	
	public void setBic(String pBic) {
		this.payment.bic = pBic;
	}

	public String getCmType() {
		return this.cmType;
	}

	public void setCmType(String pCmType) {
		this.cmType = pCmType;
	}
	
	public String getCmNumber() {
		return this.cmNumber;
	}
	
	public void setCmNumber(String pCmNumber) {
		this.cmNumber = pCmNumber;
	}

	public String getCardIssuer() {
		return this.payment.cardIssuer;
	}

	public void setCardIssuer(String pCardIssuer) {
		this.payment.cardIssuer = pCardIssuer;
	}
	
	public String getSepaMandate() {
		return this.payment.sepaMandate;
	}
	
	public void setSepaMandate(String pSepaMandate) {
		this.payment.sepaMandate = pSepaMandate;
	}
	
	public String getNoEmail() {
		return this.payment.noEmail;
	}

	public void setNoEmail(String pNoEmail) {
		this.payment.noEmail = pNoEmail;
	}

	public void setExtra(String pExtra) {
		this.payment.extra = pExtra;
	}

	public String getName() {
		return this.name;
	}

	public String getFirstName() {
		return this.firstName;
	}

	/**
	 * Returns the stored Date object itself, so a caller that changes it also changes this object.
	 */
	public Date getBirthDate() {
		return this.birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public String getSalutation() {
		return this.salutation;
	}

	
	public void setName(String name) {
		this.name = name;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}
}

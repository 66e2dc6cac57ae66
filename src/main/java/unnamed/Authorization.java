/*
 * Holds one ticket authorization, filled either from a database cursor row or from the child
 * elements of an XML node. Both constructors first set every field to 0, an empty string or the
 * segment limits [1, 1], so anything the source lacks keeps that default. Both paths pass the
 * description through setDescription, which also derives the two segment limits from its
 * '#'-separated 21= and 22= entries. Only the cursor sets id, and only the cursor or setFavorite
 * sets favorite.
 */
package unnamed;

import android.database.Cursor;

import java.util.Arrays;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Authorization {
	private int id;
	private int kvpId;
	private int pvId;
	private String ticketId;
	private String securityFeature;
	private String description;
	private String price;
	private String barcode;
	private String purchaseTime;
	private String validFrom;
	private String validUntil;
	private String cancelDeadline;
	private String favorite;
	private String tariffInfo;
	private int[] segmentLimits; // Werte der Einträge "21=" und "22=" aus der Beschreibung
	
	public Authorization(Cursor c) {
		super();
		
		this.id = 0;
		this.kvpId = 0;
		this.pvId = 0;
		this.ticketId = "";
		this.securityFeature = "";
		this.description = "";
		this.price = "";
		this.barcode = "";
		this.purchaseTime = "";
		this.validFrom = "";
		this.validUntil = "";
		this.cancelDeadline = "";
		this.favorite = "";
		this.tariffInfo = "";
		// Default limits are [1, 1]; they stay when the description has no 21= or 22= entry.
		this.segmentLimits = new int[2];
		this.segmentLimits[0] = 1;
		this.segmentLimits[1] = 1;
		
		this.id = c.getInt(c.getColumnIndex("id"));
		this.kvpId = c.getInt(c.getColumnIndex("id_kvp"));
		this.pvId = c.getInt(c.getColumnIndex("id_pv"));
		this.ticketId = c.getString(c.getColumnIndex("ticketId"));
		this.securityFeature = c.getString(c.getColumnIndex("sicherheitsMerkmal"));
		this.setDescription(c.getString(c.getColumnIndex("beschreibung")));
		this.price = c.getString(c.getColumnIndex("preis"));
		this.barcode = c.getString(c.getColumnIndex("barcode"));
		this.purchaseTime = c.getString(c.getColumnIndex("kaufZeitpunkt"));
		this.validFrom = c.getString(c.getColumnIndex("gueltigBeginn"));
		this.validUntil = c.getString(c.getColumnIndex("gueltigEnde"));
		this.cancelDeadline = c.getString(c.getColumnIndex("stornoEnde"));
		this.favorite = c.getString(c.getColumnIndex("favorit"));
		this.tariffInfo = c.getString(c.getColumnIndex("tarifinfo"));
		
	}

	public Authorization(Node elem) {
		super();
		
		this.id = 0;
		this.kvpId = 0;
		this.pvId = 0;
		this.ticketId = "";
		this.securityFeature = "";
		this.description = "";
		this.price = "";
		this.barcode = "";
		this.purchaseTime = "";
		this.validFrom = "";
		this.validUntil = "";
		this.cancelDeadline = "";
		this.favorite = "";
		this.tariffInfo = "";
		this.segmentLimits = new int[2];
		this.segmentLimits[0] = 1;
		this.segmentLimits[1] = 1;
		
		NodeList ndlst = elem.getChildNodes();
		// Children are matched by exact, case-sensitive name. Other tags and text nodes are
		// ignored, and a repeated tag overwrites the earlier value.
		for (int i = 0; i < ndlst.getLength(); i++){
			Node n = ndlst.item(i);
			String s = n.getNodeName();
			if (s.compareTo("sicherheitsMerkmal") == 0) {
				this.securityFeature = XmlUtil.getNodeText(n);
			} else if (s.compareTo("beschreibung") == 0) {
				// #CR markers become '|' before the limits are parsed: 'Zone A#CRZone B#21=3'
				// turns into 'Zone A|Zone B#21=3', which splits into 'Zone A|Zone B' and '21=3'
				// and sets the first limit to 3.
				this.setDescription(XmlUtil.getNodeText(n).replaceAll("#CR", "|"));
			} else if (s.compareTo("formattedPreis") == 0) {
				this.price = XmlUtil.getNodeText(n);
			} else if (s.compareTo("barcode") == 0) {
				this.barcode = XmlUtil.getNodeText(n);
			} else if (s.compareTo("berechtigungsDate") == 0){
				this.purchaseTime = XmlUtil.getNodeText(n);
			} else if (s.compareTo("gueltigkeitsBeginn") == 0) {
				this.validFrom = XmlUtil.getNodeText(n);
			} else if (s.compareTo("gueltigkeitsEnde") == 0) {
				this.validUntil = XmlUtil.getNodeText(n);
			} else if (s.compareTo("endeStorno") == 0) {
				this.cancelDeadline = XmlUtil.getNodeText(n);
			} else if (s.compareTo("ticketID") == 0) {
				this.ticketId = XmlUtil.getNodeText(n);
			} else if (s.compareTo("sekundaerKvp") == 0) {
				// sekundaerKvp and pv must hold plain integers; otherwise Integer.parseInt throws
				// NumberFormatException, which this constructor does not catch.
				this.kvpId = Integer.parseInt(XmlUtil.getNodeText(n));
			} else if (s.compareTo("pv") == 0) {
				this.pvId = Integer.parseInt(XmlUtil.getNodeText(n));
			} else if (s.compareTo("tarifinfo") == 0) {
				this.tariffInfo = XmlUtil.getNodeText(n);
				// Each #br# marker in the tariff text becomes a line break; replace works on
				// literal text, not on a regex.
				this.tariffInfo = this.tariffInfo.replace("#br#", "\n");
			}
			
		}
	}
	
	/**
	 * Splits the description on '#' and reads the number after '=' from pieces that start with 21=
	 * (first limit) or 22= (second limit). For 'Ticket#21=3#22=5' the limits become [3, 5], and a
	 * key that is not present leaves its entry unchanged. Any exception resets both limits to [1,
	 * 1], even one that was already parsed. Examples are a null description, '21=x', or a bare
	 * '21=', where split leaves no second piece.
	 */
	private void parseSegmentLimits(String desc) {

		try {
			String[] pieces = desc.split("#");
			for (int i = 0; i < pieces.length; i++) {
				if (pieces[i].startsWith("21=")) {
					String[] limitPieces = pieces[i].split("=");
					this.segmentLimits[0] = Integer.parseInt(limitPieces[1]);
				}
				if (pieces[i].startsWith("22=")) {
					String[] limitPieces = pieces[i].split("=");
					this.segmentLimits[1] = Integer.parseInt(limitPieces[1]);
				}
			}
		} catch (Exception ex) {
			// Fallback auf Standardwerte
			
			this.segmentLimits = new int[2];
			this.segmentLimits[0] = 1;
			this.segmentLimits[1] = 1;
		}

	}

	public String getTicketId() {
		return ticketId;
	}

	public void setDescription(String description) {
		parseSegmentLimits(description);
		this.description = description;
	}

	public String getSecurityFeature() {
		return securityFeature;
	}

	public void setFavorite(String favorite) {
		this.favorite = favorite;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public String getBarcode() {
		return barcode;
	}

	public String getPurchaseTime() {
		
		// Falls back to validFrom when no purchase time is known and stores it in the field, so
		// later calls and toString show the start date as well.
		if(purchaseTime==null || purchaseTime.length()==0){
			//value not available use start date as value
			purchaseTime = validFrom;
		}
		
		return purchaseTime;
	}

	public String getValidFrom() {
		return validFrom;
	}

	public String getValidUntil() {
		return validUntil;
	}

	public String getCancelDeadline() {
		return cancelDeadline;
	}

	public String getFavorite() {
		return favorite;
	}

	public int getId() {
		return id;
	}

	public int getKvpId() {
		return kvpId;
	}

	public int getPvId() {
		return pvId;
	}

	public String getTariffInfo() {
		return tariffInfo;
	}

	/**
	 * Returns the internal array itself, with index 0 for the 21= limit and index 1 for the 22=
	 * limit, so writes by the caller change this object.
	 */
	public int[] getSegmentLimits() {
		return segmentLimits;
	}

	@Override
	public String toString() {
		return "Berechtigung [m_Id=" + id + ", m_Kvp=" + kvpId + ", m_Pv="
				+ pvId + ", m_TicketID=" + ticketId + ", m_SicherheitsMerkmal="
				+ securityFeature + ", m_Beschreibung=" + description
				+ ", m_FormattedPreis=" + price + ", m_Barcode=" + barcode
				+ ", m_Kaufzeitpunkt=" + purchaseTime + ", m_GueltigkeitsBeginn="
				+ validFrom + ", m_GueltigkeitsEnde=" + validUntil
				+ ", m_EndeStorno=" + cancelDeadline + ", m_Favorit=" + favorite
				+ ", m_TarifHinweis=" + tariffInfo + ", m_Abschnitte=" + 
				Arrays.toString(segmentLimits) + "]";
	}
	
	

}

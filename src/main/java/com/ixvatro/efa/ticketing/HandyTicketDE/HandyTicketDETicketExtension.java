/*
 * Holds the service-specific data attached to a ticket through TicketExtension: a primary key, a
 * description, seven string fields (barcode, security feature, inspector code, media, day code,
 * ticket id, signature) and an XML purchase-request payload. All values are set and read through
 * plain accessors. equals and hashCode use the same eight fields: the primary key and the seven
 * strings. The description and the payload are left out, so two extensions that differ only in
 * those count as equal and hash alike.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.ticketing.TicketExtension;

public class HandyTicketDETicketExtension extends TicketExtension {
    private long primaryKey;
    private String description;
    /**
     * These string fields are package-private, so same-package code can read and write them
     * without the setters; each stays null until set.
     */
    String securityFeature = null;
    String barcode = null;
    String ticketInspectorCode = null;
    String media = null;
    String dayCode = null;
    String ticketID = null;
    String signature = null;

    /**
     * The payload takes no part in equals or hashCode, so replacing it does not change equality or
     * the hash.
     */
    XmlElement purchaseRequestPayload = null;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing getClass() rather than using instanceof means an instance of a subclass is
        // never equal to an instance of this class.
        if (getClass() != obj.getClass())
            return false;
        HandyTicketDETicketExtension other = (HandyTicketDETicketExtension) obj;
        // Each string field follows the same rule: both null counts as equal, and otherwise
        // String.equals decides, so an empty string and null differ.
        if (barcode == null) {
            if (other.barcode != null)
                return false;
        } else if (!barcode.equals(other.barcode))
            return false;
        if (dayCode == null) {
            if (other.dayCode != null)
                return false;
        } else if (!dayCode.equals(other.dayCode))
            return false;
        if (media == null) {
            if (other.media != null)
                return false;
        } else if (!media.equals(other.media))
            return false;
        // The primary key is compared by value and counts toward equality even though it is a long
        // rather than a string.
        if (primaryKey != other.primaryKey)
            return false;
        if (securityFeature == null) {
            if (other.securityFeature != null)
                return false;
        } else if (!securityFeature.equals(other.securityFeature))
            return false;
        if (signature == null) {
            if (other.signature != null)
                return false;
        } else if (!signature.equals(other.signature))
            return false;
        if (ticketID == null) {
            if (other.ticketID != null)
                return false;
        } else if (!ticketID.equals(other.ticketID))
            return false;
        if (ticketInspectorCode == null) {
            if (other.ticketInspectorCode != null)
                return false;
        } else if (!ticketInspectorCode.equals(other.ticketInspectorCode))
            return false;
        return true;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getDayCode() {
        return dayCode;
    }

    public String getDescription() {
        return description;
    }

    public String getMedia() {
        return media;
    }

    /**
     * @return the primaryKey
     */
    public long getPrimaryKey() {
        return primaryKey;
    }

    public XmlElement getPurchaseRequestPayload() {
        return purchaseRequestPayload;
    }

    public String getSecurityFeature() {
        return securityFeature;
    }

    public String getSignature() {
        return signature;
    }

    public String getTicketID() {
        return ticketID;
    }

    public String getTicketInspectorCode() {
        return ticketInspectorCode;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as result = 31 * result + fieldHash, with 0 for a null field;
        // int overflow wraps silently, which is harmless for hashing.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((barcode == null) ? 0 : barcode.hashCode());
        result = prime * result + ((dayCode == null) ? 0 : dayCode.hashCode());
        result = prime * result + ((media == null) ? 0 : media.hashCode());
        // Folds the 64-bit key into 32 bits by XORing its high and low halves; for example
        // 0x100000001 gives 1 ^ 1 in the low word, so it contributes 0.
        result = prime * result + (int) (primaryKey ^ (primaryKey >>> 32));
        result = prime * result + ((securityFeature == null) ? 0 : securityFeature.hashCode());
        result = prime * result + ((signature == null) ? 0 : signature.hashCode());
        result = prime * result + ((ticketID == null) ? 0 : ticketID.hashCode());
        result = prime * result + ((ticketInspectorCode == null) ? 0 : ticketInspectorCode.hashCode());
        return result;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setDayCode(String dayCode) {
        this.dayCode = dayCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    /**
     * @param rowID
     *            the primaryKey to set
     */
    public void setPrimaryKey(long rowID) {
        // The parameter is named rowID, but it is stored as the primary key that equals and
        // hashCode compare.
        this.primaryKey = rowID;
    }

    public void setPurchaseRequestPayload(XmlElement purchaseRequestPayload) {
        this.purchaseRequestPayload = purchaseRequestPayload;
    }

    public void setSecurityFeature(String securityFeature) {
        this.securityFeature = securityFeature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setTicketID(String ticketID) {
        this.ticketID = ticketID;
    }

    public void setTicketInspectorCode(String ticketInspectorCode) {
        this.ticketInspectorCode = ticketInspectorCode;
    }

}

package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import org.xml.sax.SAXException;

/**
 * Reads the answer to the user activation (nutzerFreischalten): freischaltCode is the user id,
 * orgId the traffic network (kvp) of the user.
 */
public class ActivateUserResponseHandler extends HandyTicketDEDefaultHandler {
    /**
     * Both stay null when absent. A repeated element overwrites the earlier value.
     */
    private String uid = null;
    private String kvpId = null;

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // super.endElement must run first because it sets the value read here.
        super.endElement(uri, localName, qName);

        if (localName.equals("freischaltCode")) {
            uid = getCurrentValue();
        } else if (localName.equals("orgId")) {
            kvpId = getCurrentValue();
        }
    }

    public String getUid() {
        return uid;
    }

    public String getKvpId() {
        return kvpId;
    }
}

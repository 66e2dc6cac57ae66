/*
 * Sends a user activation with the generic.FreischaltenProzess action, authenticated by MSISDN and
 * PIN, with an empty nutzerFreischalten element as the only data child. After parsing, the KVP id
 * and uid are read back from the handler.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

public class ActivateUserRequest extends HandyTicketRequest {

    ActivateUserResponseHandler handler = new ActivateUserResponseHandler();

    public ActivateUserRequest(HandyTicketDESettings settings, HttpListenerHelper listener) {
        super(settings, listener);
    }

    @Override
    public XmlElement generateRequest() {
        super.generateRequest();
        // The alias here is the MSISDN rather than settings.getUid(), unlike the balance request.
        setAuthentication(settings.getMsisdn(), AUTHENTIFICATION_TYPE_MD5, settings.getPin(), "generic.FreischaltenProzess");
        getData().addChild(new XmlElement("nutzerFreischalten"));
        return getRoot();
    }

    public String getKvpId() {
        return handler.getKvpId();
    }

    @Override
    public HandyTicketDEDefaultHandler getResponseHandler() {
        return handler;
    }

    public String getUid() {
        return handler.getUid();
    }
}

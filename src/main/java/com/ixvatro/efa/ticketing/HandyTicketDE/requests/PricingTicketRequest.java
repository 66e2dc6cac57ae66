/*
 * Requests a price with the generic.PreisAuskunftProzess action, sending the MSISDN as alias and
 * no scode value. The fbe element built by the caller is appended unchanged as the data child. The
 * handler writes the parsed fare and related fields straight into the ticket passed to the
 * constructor.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

public class PricingTicketRequest extends HandyTicketRequest {

    private final XmlElement fbe;
    private final PricingTicketResponseHandler handler;

    public PricingTicketRequest(HandyTicketDESettings settings, Ticket t, XmlElement fbe, HttpListenerHelper listener) {
        super(settings, listener);
        this.fbe = fbe;
        handler = new PricingTicketResponseHandler(t);
    }

    @Override
    public XmlElement generateRequest() {
        super.generateRequest();
        setAuthentication(settings.getMsisdn(), AUTHENTIFICATION_TYPE_NONE, "", "generic.PreisAuskunftProzess");
        // The same fbe instance is attached on every generateRequest call, so each newly built
        // tree contains it.
        getData().addChild(fbe);
        return getRoot();
    }

    @Override
    public HandyTicketDEDefaultHandler getResponseHandler() {
        return handler;
    }

}

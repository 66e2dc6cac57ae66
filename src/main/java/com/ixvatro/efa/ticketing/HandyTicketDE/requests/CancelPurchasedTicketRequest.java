/*
 * Asks the service to cancel a purchased ticket with the web.ManageTicketsProzess action; the data
 * holds storniereTicket wrapping a ticket element whose text is the ticket's uid. The constructor
 * sets no listener, so results are reported only if one is attached later through setHttpListener.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

public class CancelPurchasedTicketRequest extends HandyTicketRequest {

    CancelPurchasedTicketResponseHandler handler = new CancelPurchasedTicketResponseHandler();
    Ticket ticket;

    public CancelPurchasedTicketRequest(HandyTicketDESettings settings, Ticket ticket) {
        super(settings);
        this.ticket = ticket;
    }

    @Override
    public XmlElement generateRequest() {
        super.generateRequest();
        // The type is MD5 but the value is "", so scode is sent with type 2 and empty content.
        setAuthentication(settings.getMsisdn(), AUTHENTIFICATION_TYPE_MD5, "", "web.ManageTicketsProzess");

        XmlElement storniereTicket = new XmlElement("storniereTicket");
        XmlElement ticketXml = new XmlElement("ticket");
        storniereTicket.addChild(ticketXml);
        // The ticket must be non-null by the time generateRequest runs, since its uid is read
        // here.
        ticketXml.setContent(ticket.getUid());
        getData().addChild(storniereTicket);

        return getRoot();
    }

    @Override
    public HandyTicketDEDefaultHandler getResponseHandler() {
        return handler;
    }

}

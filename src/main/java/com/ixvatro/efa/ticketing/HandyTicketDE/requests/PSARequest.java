/*
 * Queries the price levels and routes for a ticket with the generic.PreisstufenAuskunftProzess
 * action and no authentication. generateRequest builds an inf element from the ticket's origin and
 * destination options, its org and network ids and the given area as preisstufe, plus empty hstVon
 * and hstNach elements. The PSA handler parses the reply, and getRoutes returns the routes it
 * collected.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;
import com.ixvatro.efa.ticketing.TicketOption;

import java.util.List;

public class PSARequest extends HandyTicketRequest {
    private PSAResponseHandler handler = new PSAResponseHandler();
    private final String area;
    private final Ticket ticket;

    public PSARequest(HandyTicketDESettings settings, Ticket t, String area, HttpListenerHelper listener) {
        super(settings, listener);
        this.ticket = t;
        this.area = area;
        // Replaces the handler created by the field initializer; either way each request ends up
        // with its own fresh handler.
        handler = new PSAResponseHandler();
    }

    @Override
    public XmlElement generateRequest() {
        super.generateRequest();
        // The alias is empty and there is no scode value: this lookup needs no user identity.
        setAuthentication("", AUTHENTIFICATION_TYPE_NONE, "", "generic.PreisstufenAuskunftProzess");

        XmlElement inf = new XmlElement("inf");

        TicketOption from = ticket.findTicketOptionByType("origin");
        // Only an origin option whose value starts with "ODT:" adds ortVon. The text after the
        // first colon becomes needFromTo, so "ODT:1" gives "1" and "ODT:" gives an empty string.
        // ticket.getOrigin() must then be non-null.
        if(from != null && from.value.startsWith("ODT:")){
            String value = from.value.substring(from.value.indexOf(":")+1,from.value.length());
            XmlElement ortVon = new XmlElement("ortVon");
            ortVon.setAttribute("needFromTo", value);
            ortVon.setContent(ticket.getOrigin().getPlaceName());
            inf.addChild(ortVon);
        }

        TicketOption to = ticket.findTicketOptionByType("destination");
        // Same rule for the destination: an "ODT:" option adds ortNach, which needs
        // ticket.getDestination() to be non-null.
        if(to != null && to.value.startsWith("ODT:")){
            String value = to.value.substring(to.value.indexOf(":")+1,to.value.length());
            XmlElement ortNach = new XmlElement("ortNach");
            ortNach.setAttribute("needFromTo", value);
            ortNach.setContent(ticket.getDestination().getPlaceName());
            inf.addChild(ortNach);
        }

        XmlElement orgPv = new XmlElement("orgPv");
        orgPv.setContent(ticket.getOrgId());
        inf.addChild(orgPv);

        XmlElement orgId = new XmlElement("orgId");
        orgId.setContent(ticket.getTrafficNetworkId());
        inf.addChild(orgId);

        XmlElement preisstufe = new XmlElement("preisstufe");
        preisstufe.setContent(area);
        inf.addChild(preisstufe);

        // hstVon and hstNach are always sent, and always empty.
        XmlElement hstVon = new XmlElement("hstVon");
        inf.addChild(hstVon);

        XmlElement hstNach = new XmlElement("hstNach");
        inf.addChild(hstNach);

        getData().addChild(inf);

        return getRoot();
    }

    @Override
    public HandyTicketDEDefaultHandler getResponseHandler() {
        return handler;
    }

    public List<PSAResponseHandler.HandyTicketDERoute> getRoutes() {
        return handler.getRoutes();
    }
}

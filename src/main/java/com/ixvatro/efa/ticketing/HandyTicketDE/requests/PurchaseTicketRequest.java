/*
 * Builds a ticket purchase request. The base class builds the message, MD5 authentication from the
 * settings' uid and pin is set for generic.TicketErwerbsProzess, and the caller-built fbe element
 * becomes the data. The response handler is bound to the ticket being bought, so parsing the reply
 * fills in that same Ticket object.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

public class PurchaseTicketRequest extends HandyTicketRequest {

  Ticket ticketToPurchase = null;
  PurchaseTicketResponseHandler handler = null;
  XmlElement fbe = null;

  public PurchaseTicketRequest(HandyTicketDESettings settings, Ticket ticket, XmlElement fbe, HttpListenerHelper listener) {
    super(settings,listener);
    ticketToPurchase = ticket;
    this.fbe = fbe;
    
    handler = new PurchaseTicketResponseHandler(this.ticketToPurchase);
  }

  @Override
  public XmlElement generateRequest() {
    super.generateRequest();

    setAuthentication(settings.getUid(), AUTHENTIFICATION_TYPE_MD5, settings.getPin(), "generic.TicketErwerbsProzess");  
    
    getData().addChild(fbe);
    
    return getRoot();
  }

  @Override
  public HandyTicketDEDefaultHandler getResponseHandler() {
    return handler;
  }

}

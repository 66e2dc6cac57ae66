/*
 * Builds the ticket store sync request. After the base class builds the message, authentication is
 * set with the uid only, using type NONE and an empty pin, for generic.SyncTicketStoreProzess, and
 * no data element is added. The handler receives the caller's lists, so parsing the response adds
 * tickets to them.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

import java.util.List;

public class SyncTicketStoreRequest extends HandyTicketRequest {

  SyncTicketStoreResponseHandler handler = null;
  
  public SyncTicketStoreRequest(List<Ticket> confirmationPendingTickets, List<Ticket> invalidTickets, HandyTicketDESettings settings, IHttpListener listener) {
    super(settings,listener);
    handler = new SyncTicketStoreResponseHandler(confirmationPendingTickets, invalidTickets);
  }
  
  @Override
  public XmlElement generateRequest() {
    
    super.generateRequest();

    setAuthentication(settings.getUid(), AUTHENTIFICATION_TYPE_NONE, "", "generic.SyncTicketStoreProzess");    
    
    return getRoot();
  }

  @Override
  public HandyTicketDEDefaultHandler getResponseHandler() {
    return handler;
  }

}

/*
 * Builds the request that confirms tickets awaiting confirmation. The constructor collects each
 * ticket's HandyTicketDETicketExtension. generateRequest lets the base class build the message,
 * sets MD5 authentication from the settings' uid and pin for generic.TicketBestaetigungProzess,
 * and appends one confirmTicket element that holds every ticket ID. The response goes to a
 * PurchaseTicketConfirmationResponseHandler created along with the request.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDETicketExtension;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

import java.util.ArrayList;
import java.util.List;

public class PurchaseTicketConfirmationRequest extends HandyTicketRequest {

  List<HandyTicketDETicketExtension> extensions = new ArrayList<HandyTicketDETicketExtension>();
  PurchaseTicketConfirmationResponseHandler handler = new PurchaseTicketConfirmationResponseHandler();
  
  public PurchaseTicketConfirmationRequest(HandyTicketDESettings settings, List<Ticket> confirmationPendingTickets, IHttpListener listener) {
    super(settings, listener);
    
    // Each ticket's extension must be a HandyTicketDETicketExtension for this cast to succeed, and
    // the list order sets the order of the IDs.
    for (Ticket t : confirmationPendingTickets)
      extensions.add((HandyTicketDETicketExtension)t.getTicketExtension());
  }

  @Override
  public XmlElement generateRequest() {
    super.generateRequest();
    
    setAuthentication(settings.getUid(), AUTHENTIFICATION_TYPE_MD5, settings.getPin(), "generic.TicketBestaetigungProzess");  

    
    XmlElement confirmTicket = new XmlElement("confirmTicket");
    
    String ticketIds = "";
    // IDs are joined with a '#' between each pair: IDs A, B and C give "A#B#C", while an empty
    // list leaves the content as an empty string.
    if (extensions.size() > 0) {
      ticketIds = extensions.get(0).getTicketID();
      for (int i = 1; i < extensions.size(); i++) {
        ticketIds += "#";
        ticketIds += extensions.get(i).getTicketID();
      }
    }
    
    confirmTicket.setContent(ticketIds);
    
    getData().addChild(confirmTicket);
    
    return getRoot();
  }

  @Override
  public HandyTicketDEDefaultHandler getResponseHandler() {
    return handler;
  }

}

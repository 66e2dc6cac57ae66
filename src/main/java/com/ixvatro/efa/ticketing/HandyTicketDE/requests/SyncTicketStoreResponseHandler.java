/*
 * Parses the sync response into new Ticket objects. Each berechtigung start creates a ticket with
 * its own extension, appends it to confirmationPendingTickets and sets up an inner
 * PurchaseTicketResponseHandler that shares both. Start, character and end events are then
 * forwarded to that handler, so it fills the purchase fields, while endElement here adds the
 * network, area, owner and price fields. An ungueltig start stops the forwarding, and the
 * systemDate value is kept for getServerTime.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDETicketExtension;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SyncTicketStoreResponseHandler extends HandyTicketDEDefaultHandler {

  List<Ticket> confirmationPendingTickets = null;
  List<Ticket> invalidTickets = null;
  Ticket currentTicket = null;
  HandyTicketDETicketExtension currentExtension = null;
  PurchaseTicketResponseHandler handler = null;
  Date serverTime = null;

  
  public SyncTicketStoreResponseHandler(List<Ticket> confirmationPendingTickets, List<Ticket> invalidTickets) {
    this.confirmationPendingTickets = confirmationPendingTickets;
    this.invalidTickets = invalidTickets;
  }
  
  @Override
  public void characters(char[] ch, int start, int length)
      throws SAXException {
    super.characters(ch, start, length);
    if (handler != null)
      handler.characters(ch, start, length);
  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {
    super.endElement(uri, localName, qName);
    // Forwarding comes before this handler's own cases, so for any one element the inner handler's
    // setters run first.
    if (handler != null)
      handler.endElement(uri, localName, qName);
    if (localName.equals("systemDate")){
      try {
        // A bad date is only printed, so serverTime keeps its earlier value, which is null if none
        // was read.
        serverTime = DateTimeHelper.getDateFromISO8601String(getCurrentValue());
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    if (localName.equals("pv"))
      currentTicket.setOrgId(getCurrentValue());
    else if (localName.equals("primaerKvp"))
      currentTicket.setTrafficNetworkId(getCurrentValue());
    else if (localName.equals("sekundaerKvp"))
      currentTicket.setSecondaryTrafficNetworkId(getCurrentValue());
    else if (localName.equals("gebietsGueltigkeit"))
      currentTicket.setTariffArea(getCurrentValue());
    else if (localName.equals("zeitGueltigkeit"))
      currentTicket.setName(getCurrentValue());
    else if (localName.equals("nutzerTyp"))
      currentTicket.setOwnerType(getCurrentValue());
    else if (localName.equals("formattedPreis")){
      // 3,60 €
      String[] parts = getCurrentValue().split(" ");
      // Only values that split into exactly two space-separated parts are read; any other value
      // leaves the fare as it was.
      if(parts.length==2){
          String part1 = parts[0];
          String part2 = parts[1];
          // The part without '.' or ',' is taken as the currency: "EUR 3,60" gives fare 3.6 and
          // code EUR, while "3,60 €" parses "3.60" to 3.6 with code €.
          if (!part1.contains(".")&&!part1.contains(",")){
              float fare = Float.parseFloat(part2.replace(",", "."));
              currentTicket.setFare(fare);
              currentTicket.setCurrencyCode(part1.trim());
          }else{
              float fare = Float.parseFloat(part1.replace(",", "."));
              currentTicket.setFare(fare);
              currentTicket.setCurrencyCode(part2.trim());
          }
      }
    }
  }
    
  public Date getServerTime(){
      return serverTime;
  }
  
  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes attributes) throws SAXException {
    super.startElement(uri, localName, qName, attributes);

    if (handler != null)
      handler.startElement(uri, localName, qName, attributes);
    
    if (localName.equals("berechtigung")) {
      currentExtension = new HandyTicketDETicketExtension();
      currentTicket = new Ticket();
      // The extension is attached here because this class forwards no endDocument, so the inner
      // handler's own attach step does not run.
      currentTicket.setTicketExtension(currentExtension);
      confirmationPendingTickets.add(currentTicket);
      
      // The null check at the forward above ran before this replacement, so the berechtigung start
      // itself goes to the previous handler, not to the new one.
      handler = new PurchaseTicketResponseHandler(currentTicket, currentExtension);
    }
    // The ids listed as invalid belong to no pending ticket.
    else if (localName.equals("ungueltig"))
      handler = null;
  }

}

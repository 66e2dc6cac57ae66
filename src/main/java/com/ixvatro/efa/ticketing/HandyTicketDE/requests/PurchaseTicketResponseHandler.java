/*
 * Fills a Ticket from a purchase response as a SAX handler. At each closing element, endElement
 * takes that element's current text and routes it either to a Ticket field or to the
 * HandyTicketDETicketExtension. endDocument then attaches the extension to the ticket. Date
 * elements are read as ISO 8601, and a parse failure is logged and rethrown as a SAXException,
 * which ends the parse. The two-argument constructor lets SyncTicketStoreResponseHandler share an
 * extension it has already attached and feed this handler its forwarded events.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDETicketExtension;

import java.text.ParseException;

import org.xml.sax.SAXException;

public class PurchaseTicketResponseHandler extends HandyTicketDEDefaultHandler {

  Ticket currentTicket = null;
  /**
   * A fresh extension is used with the one-argument constructor, and it reaches the ticket only at
   * endDocument.
   */
  HandyTicketDETicketExtension extension = new HandyTicketDETicketExtension();
  
  public PurchaseTicketResponseHandler(Ticket ticket) {
    currentTicket = ticket;
  }

  public PurchaseTicketResponseHandler(Ticket ticket, HandyTicketDETicketExtension extension) {
    currentTicket = ticket;
    this.extension = extension;
  }

  @Override
  public void endDocument() throws SAXException {
    super.endDocument();
    currentTicket.setTicketExtension(extension);
  }
  
  
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    super.endElement(uri, localName, qName);
    
    // The fare comes from the inherited parseFare rather than from getCurrentValue directly.
    if (localName.equals("preis"))
      currentTicket.setFare(parseFare());
    else if (localName.equals("waehrung")) {
      // A currency code already on the ticket is kept, so only the first value found is taken.
      if (currentTicket.getCurrencyCode() == null)
        currentTicket.setCurrencyCode(getCurrentValue());
    }
    else if (localName.equals("berechtigungsDate")) {
      // An unparseable date is logged and then turned into a SAXException, so the parser stops
      // instead of leaving the date unset.
      try {
        currentTicket.setPurchasedAt(DateTimeHelper.getDateFromISO8601String(getCurrentValue()));
      } catch (ParseException e) {
        MDVLogger.e("PurchaseTicketResponseHandler", e.getLocalizedMessage(), e);
        throw new SAXException(e.getLocalizedMessage()); 
      }
    }
    else if (localName.equals("gueltigkeitsBeginn")) {
      try {
        currentTicket.setValidFrom(DateTimeHelper.getDateFromISO8601String(getCurrentValue()));
      } catch (ParseException e) {
        MDVLogger.e("PurchaseTicketResponseHandler", e.getLocalizedMessage(), e);
        throw new SAXException(e.getLocalizedMessage()); 
      }
    }
    else if (localName.equals("gueltigkeitsEnde")) {
      try {
        currentTicket.setValidTo(DateTimeHelper.getDateFromISO8601String(getCurrentValue()));
      } catch (ParseException e) {
        MDVLogger.e("PurchaseTicketResponseHandler", e.getLocalizedMessage(), e);
        throw new SAXException(e.getLocalizedMessage()); 
      }
    }
    else if (localName.equals("endeStorno")) {
      try {
        currentTicket.setCancellableTo(DateTimeHelper.getDateFromISO8601String(getCurrentValue()));
      } catch (ParseException e) {
        MDVLogger.e("PurchaseTicketResponseHandler", e.getLocalizedMessage(), e);
        throw new SAXException(e.getLocalizedMessage()); 
      }
    }
    else if (localName.equals("beschreibung"))
      extension.setDescription(getCurrentValue());
    else if (localName.equals("tarifInfo"))
      currentTicket.setTariffInfo(getCurrentValue());
    else if (localName.equals("sicherheitsMerkmal"))
      extension.setSecurityFeature(getCurrentValue());
    else if (localName.equals("barcode"))
      extension.setBarcode(getCurrentValue());
    else if (localName.equals("kontrolleursCode"))
      extension.setTicketInspectorCode(getCurrentValue());
    else if (localName.equals("kontrollmedium"))
      extension.setMedia(getCurrentValue());
    else if (localName.equals("tagesCode"))
      extension.setDayCode(getCurrentValue());
    else if (localName.equals("ticketID"))
      extension.setTicketID(getCurrentValue());
    else if (localName.equals("signature"))
      extension.setSignature(getCurrentValue());
  }

  /**
   * Returns the ticket passed in, filled as far as the response has been parsed so far.
   */
  public Ticket getCurrentTicket() {
    return currentTicket;
  }

}

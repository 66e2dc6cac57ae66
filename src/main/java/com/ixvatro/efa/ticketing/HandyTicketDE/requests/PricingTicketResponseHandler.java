/*
 * SAX handler that copies pricing values into the given Ticket as each matching element closes.
 * super.endElement runs first, and the element is then matched by localName, with its text taken
 * from getCurrentValue(). Elements with any other name only get the base handling.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Ticket;

import java.text.ParseException;
import java.util.Date;

import org.xml.sax.SAXException;

public class PricingTicketResponseHandler extends HandyTicketDEDefaultHandler {
    Ticket ticket = null;

    public PricingTicketResponseHandler(Ticket ticket) {
        this.ticket = ticket;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.equals("preis")) {
            // The fare comes from parseFare() in the base handler, not directly from
            // getCurrentValue().
            ticket.setFare(parseFare());
        } else if (localName.equals("waehrung")) {
            ticket.setCurrencyCode(getCurrentValue());
        } else if (localName.equals("vfdtext")) {
            // vfdtext is parsed as ISO 8601. validFrom is replaced only when the ticket already
            // has a value and the parse gave a non-null date; a ParseException is printed and
            // otherwise ignored, leaving the ticket unchanged.
            try {
                Date date = DateTimeHelper.getDateFromISO8601String(getCurrentValue());
                if (ticket.getValidFrom() != null && date != null) {
                    ticket.setValidFrom(date);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (localName.equals("berechtigung")) {
            ticket.setDetails(getCurrentValue());
        } else if (localName.equals("tarifinfo")) {
            ticket.setTariffInfo(getCurrentValue());
        }
    }

}

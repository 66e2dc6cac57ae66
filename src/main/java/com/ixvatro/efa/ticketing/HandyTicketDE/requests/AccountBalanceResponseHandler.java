/*
 * Takes the balance as the trimmed text of the response element once it closes. getAccountBalance
 * stays null if that element never appears.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import org.xml.sax.SAXException;

/**
 * Reads the account balance, the text of getKontostandProzessResponse.
 */
public class AccountBalanceResponseHandler extends HandyTicketDEDefaultHandler {
    private String accountBalance = null;

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The base handler must run first, because it sets the current value that the next line
        // reads.
        super.endElement(uri, localName, qName);

        if (localName.equals("getKontostandProzessResponse")) {
            accountBalance = getCurrentValue();
        }
    }

    public String getAccountBalance() {
        return accountBalance;
    }
}

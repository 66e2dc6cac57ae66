/*
 * Asks for the user's account balance. The envelope carries MD5-type authentication with the uid
 * and PIN and the generic.GetKontostandProzess action, and has no data children. Once the response
 * has been parsed, getAccountBalance reads the balance from the handler.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

public class AccountBalanceRequest extends HandyTicketRequest {

    AccountBalanceResponseHandler handler = new AccountBalanceResponseHandler();

    public AccountBalanceRequest(HandyTicketDESettings settings, IHttpListener httpListener) {
        super(settings, httpListener);
    }

    @Override
    public XmlElement generateRequest() {
        super.generateRequest();
        // Must come after super.generateRequest(), because setAuthentication does nothing until
        // the process element exists.
        setAuthentication(settings.getUid(), AUTHENTIFICATION_TYPE_MD5, settings.getPin(), "generic.GetKontostandProzess");

        return getRoot();
    }

    public String getAccountBalance() {
        return handler.getAccountBalance();
    }

    @Override
    public HandyTicketDEDefaultHandler getResponseHandler() {
        return handler;
    }

}

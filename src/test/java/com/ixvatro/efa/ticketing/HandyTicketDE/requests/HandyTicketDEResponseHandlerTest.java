/*
 * Feeds hand-written HandyTicketDE response XML through android.util.Xml.parse into a response
 * handler, then reads what the handler collected. The tests cover the error attribute and error
 * text of the envelope, and the activation answer's code and organisation id. They also cover how
 * a ticket store sync fills the pending list, and how routes are read from a routen element.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import com.ixvatro.MdvCompanion.MdvAppConfig;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDETicketExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The HandyTicketDE answers as HandyTicketRequest parses them: error envelope, price level routes and the ticket store sync. */
@RunWith(RobolectricTestRunner.class)
public class HandyTicketDEResponseHandlerTest {

    @Test
    public void errorEnvelopeGivesCodeAndMessage() throws Exception {
        // The error envelope is read through the shared default handler type, here with the
        // activation handler behind it.
        HandyTicketDEDefaultHandler handler = new ActivateUserResponseHandler();
        Xml.parse("<mserviceResponse error=\"999\"><error>PIN falsch</error></mserviceResponse>", handler);
        assertEquals(999, handler.getErrorCode());
        assertEquals("PIN falsch", handler.getError());
    }

    @Test
    public void activationAnswerIsNoError() throws Exception {
        ActivateUserResponseHandler handler = new ActivateUserResponseHandler();
        Xml.parse("<mserviceResponse><processes><process id=\"proc01\"><nutzerFreischalten>"
                + "<freischaltCode>U42</freischaltCode><orgId>7</orgId></nutzerFreischalten>"
                + "</process></processes></mserviceResponse>", handler);
        // With no error attribute the code stays at -1, which means no error.
        assertEquals(-1, handler.getErrorCode());
        // freischaltCode is returned as the uid, and orgId as the KVP id.
        assertEquals("U42", handler.getUid());
        assertEquals("7", handler.getKvpId());
    }

    @Test
    public void theInvalidTicketIdsLeaveThePendingTicketAlone() throws Exception {
        AppConfig.init(new MdvAppConfig() { });
        List<Ticket> pending = new ArrayList<Ticket>();
        // T1 sits under berechtigungen and T2 under ungueltig. Only T1 ends up in the pending
        // list, as a ticket whose HandyTicketDE extension carries its id; the second list passed
        // to the handler starts empty.
        Xml.parse("<mserviceResponse><syncTicketResponse><berechtigungen><berechtigung><ticketID>T1</ticketID>"
                + "</berechtigung></berechtigungen><ungueltig><ticketID>T2</ticketID></ungueltig>"
                + "</syncTicketResponse></mserviceResponse>", new SyncTicketStoreResponseHandler(pending, new ArrayList<Ticket>()));
        assertEquals(1, pending.size());
        assertEquals("T1", ((HandyTicketDETicketExtension) pending.get(0).getTicketExtension()).getTicketID());
    }

    @Test
    public void eachChildOfRoutenIsOneRoute() throws Exception {
        PSAResponseHandler handler = new PSAResponseHandler();
        Xml.parse("<mserviceResponse><psaProzessResponse><routen>"
                + "<route><title>über Rathaus</title><detail>x</detail><vias>60000002</vias></route>"
                + "<route><title>direkt</title><vias/></route>"
                + "</routen></psaProzessResponse></mserviceResponse>", handler);
        List<PSAResponseHandler.HandyTicketDERoute> routes = handler.getRoutes();
        assertEquals(2, routes.size());
        assertEquals("über Rathaus", routes.get(0).title);
        assertEquals("60000002", routes.get(0).via);
        assertEquals("direkt", routes.get(1).title);
        // A route with an empty vias element gets an empty via string rather than null, and a
        // route without detail is still counted.
        assertEquals("", routes.get(1).via);
    }
}

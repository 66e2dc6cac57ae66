package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

/**
 * Relies wholly on the base handler's error code check.
 */
public class CancelPurchasedTicketResponseHandler extends HandyTicketDEDefaultHandler {
    // no extra parsing required once checked in the default response handler
    // that there are no errors
}

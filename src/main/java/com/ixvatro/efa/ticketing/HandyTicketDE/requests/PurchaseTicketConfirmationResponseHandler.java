/*
 * Handles the confirmation response with only inherited HandyTicketDEDefaultHandler behaviour.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

public class PurchaseTicketConfirmationResponseHandler extends
    HandyTicketDEDefaultHandler {
  
}

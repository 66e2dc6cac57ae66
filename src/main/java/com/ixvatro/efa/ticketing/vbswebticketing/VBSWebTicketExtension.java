/*
 * Carries the ticket type code that a mapped ticket needs for purchase. VBSWebTicketing fills it
 * when it marks a loaded ticket as purchasable and reads it back when it sends the purchase
 * request.
 */
package com.ixvatro.efa.ticketing.vbswebticketing;

import com.ixvatro.efa.ticketing.TicketExtension;

public class VBSWebTicketExtension extends TicketExtension {

	protected String ticketType;

	/********************************************************************
	 * Constructors																	*
	 ********************************************************************/
	public VBSWebTicketExtension() {

	}
	
	/********************************************************************
	 * Getter/Setter																	*
	 ********************************************************************/
	public String getTicketType() {
		return this.ticketType;
	}
	
	public void setTicketType(String ticketType) {
		this.ticketType = ticketType;
	}
	
}

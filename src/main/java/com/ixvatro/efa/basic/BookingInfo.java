/*
 * Serializable holder for a booking link and its label, both null until set through the plain
 * setters.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

public class BookingInfo implements Serializable {
	private String bookingLink = null;
	private String label = null;

	public String getBookingLink() {
		return bookingLink;
	}

	public String getLabel() {
		return label;
	}

	public void setBookingLink(String bookingLink) {
		this.bookingLink = bookingLink;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}

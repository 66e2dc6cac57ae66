/*
 * An empty class with no fields or methods of its own.
 */
package com.ixvatro.efa.ticketing;

public class TicketExtension {
}

/*
 * Marker event with no data; its type alone signals a cart placement.
 */
package com.ixvatro.efa.ticketing.events;

public class TicketPlacedInShoppingCartAppEvent {
}

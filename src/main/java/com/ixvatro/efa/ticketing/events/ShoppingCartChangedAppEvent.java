/*
 * Event payload holding the shopping cart's item list at the moment of a change; the constructor
 * and setter store the given list reference itself, without copying it.
 */
package com.ixvatro.efa.ticketing.events;

import com.ixvatro.efa.ticketing.ShoppingCart;

import java.util.List;

public class ShoppingCartChangedAppEvent {
	List<ShoppingCart.ShoppingCartItem> items;

	public ShoppingCartChangedAppEvent(List<ShoppingCart.ShoppingCartItem> items) {
		
		this.items = items;
	}

	public List<ShoppingCart.ShoppingCartItem> getItems() {
		return items;
	}

	public void setItems(List<ShoppingCart.ShoppingCartItem> items) {
		this.items = items;
	}
}

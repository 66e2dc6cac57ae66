/*
 * Base for an app-supplied hook that adjusts a DepartureHeaderView. DepartureHeaderView.setOrigin
 * binds the view through setDepartureHeaderView and then calls refreshView, which does nothing
 * here unless a subclass overrides it.
 */
package com.ixvatro.efa.ui.views.departure;

import java.io.Serializable;

public abstract class DepartureHeaderViewCustomiser  implements Serializable{
	
	
	/**
	 * Marked transient, so serialization leaves the view out; after deserialization it is null
	 * until it is set again.
	 */
	protected transient DepartureHeaderView departureHeaderView;
    
	
	public DepartureHeaderViewCustomiser(){
		
	}
	
	public void refreshView(){
		
	}

	public DepartureHeaderView getDepartureHeaderView() {
		return departureHeaderView;
	}


	public void setDepartureHeaderView(DepartureHeaderView departureHeaderView) {
		this.departureHeaderView = departureHeaderView;
	}	
	
		
}

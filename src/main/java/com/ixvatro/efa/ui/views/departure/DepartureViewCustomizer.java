package com.ixvatro.efa.ui.views.departure;

import android.graphics.Canvas;

import com.ixvatro.efa.basic.Departure;

import java.io.Serializable;

/**
 * Hook for per-app DepartureView drawing; the defaults do nothing.
 */
public abstract class DepartureViewCustomizer implements Serializable {
	protected transient DepartureView departureView;
	
	public void refreshView() {
		//does nothing by default, subclasses may override
	}

	/**
	 * Returns the x offset for whatever is drawn next; the default draws nothing and returns
	 * xOffset unchanged.
	 */
	public int drawDepartureTimeForDeparturesTooltip(Canvas canvas, int x, int y,
            Departure d, int xOffset) {
        //draws nothing by default, subclasses may override
        
        return xOffset;
    }

    public DepartureView getDepartureView() {
        return departureView;
    }
    
    public void setDepartureView(DepartureView departureView) {
		this.departureView = departureView;
	}
}

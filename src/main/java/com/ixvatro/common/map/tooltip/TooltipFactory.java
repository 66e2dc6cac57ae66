/*
 * Creates plain and departures tooltips; the factory holds no fields, so any instance works and it
 * can be serialized.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;

public class TooltipFactory implements java.io.Serializable {

	public DeparturesTooltip createDeparturesTooltip(Context context, int width, int delayColor){
		return new DeparturesTooltip(context, width,delayColor);
	}
	
	public Tooltip createTooltip(Context context, int width){
		return new Tooltip(context, width);
	}
}

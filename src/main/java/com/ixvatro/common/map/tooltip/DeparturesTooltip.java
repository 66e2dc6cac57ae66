/*
 * Renders up to five departures as rows in a map tooltip, each row holding one or two time
 * columns, a line name clipped to nine characters and a wrapped destination text. Every draw
 * method runs in two passes: with a null canvas, called from determineDescriptionDimensions, it
 * only measures and records determinedWidth and determinedHeight, and with a real canvas it
 * paints. The shared xOffset field carries the horizontal position from the time helpers to the
 * line-name and destination columns of the current row. addDeparture must run before measuring,
 * because it sets lineNameColumnWidth and realtimeColumnPresent, which every row's layout reads.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.ui.views.departure.DepartureView.DepartureDisplayType;

import java.util.ArrayList;
import java.util.List;

public class DeparturesTooltip extends Tooltip {
	
	/**
	 * addDeparture silently drops every departure after the fifth.
	 */
	private static final int   MAX_DEPARTURES = 5;
	
	String     plannedTime;
	String     realtime;
	String     lineName;
	String     towards;
	private Paint lineNamePaint;
	/**
	 * The protected constructor does not read the configuration, so it keeps this STANDARD
	 * default.
	 */
	protected DepartureDisplayType displayType =DepartureDisplayType.STANDARD;
	/**
	 * Becomes true once any added departure is realtime monitored; from then on every row reserves
	 * a realtime column, so the later columns line up even for rows without realtime data.
	 */
	boolean    realtimeColumnPresent=false;
	/**
	 * Running horizontal offset inside the current row; each time helper adds its column width
	 * plus tab to it, and the line-name and destination columns start from it.
	 */
	int xOffset=0;
	/**
	 * Results of the measuring pass; determinedHeight is the bottom of the last line relative to y
	 * = 0.
	 */
	int determinedHeight = 0;
	int determinedWidth = 0;
	/**
	 * Width of the widest clipped line name seen so far, so the destination column starts at the
	 * same offset in every row.
	 */
	int lineNameColumnWidth = 0;
	/**
	 * Gap between columns; initPaint replaces this starting value with the measured width of two
	 * spaces.
	 */
	int tab = 20;
	protected int realtimeColor = Color.RED;
	
	List<Departure> departures = new ArrayList<Departure>();
	
	protected DeparturesTooltip(Context context, int maxWidth) {
		super(context, maxWidth);
	}

	public DeparturesTooltip(Context context, int maxWidth, int realtimeColor) {
		super(context, maxWidth);
		this.realtimeColor = realtimeColor;
		backgroundColor   = AppConfig.getInstance().Map_TooltipBackgroundColor;
		// A null value or "Standard" selects STANDARD, and any unmatched string also leaves the
		// STANDARD field default; "Customizer" maps to DELAY_ONLY_COLORED, the same as
		// "DelayOnlyWithColor".
		String displayType = AppConfig.getInstance().Departures_DisplayType;
		
		if((displayType == null)||displayType.equals("Standard")){
			this.displayType = DepartureDisplayType.STANDARD;
		}else if(displayType.equals("DelayOnly")){
			this.displayType = DepartureDisplayType.DELAY_ONLY;
		}else if(displayType.equals("DelayOnlyWithColor")){
			this.displayType = DepartureDisplayType.DELAY_ONLY_COLORED;
		}else if(displayType.equals("PlannedAndRealtime")){
			this.displayType = DepartureDisplayType.PLANNED_AND_REALTIME;
		}else if(displayType.equals("Customizer")){
			this.displayType = DepartureDisplayType.DELAY_ONLY_COLORED;
		}
		else if(displayType.equals("MarkAndColorMonitoredTrips")){
			this.displayType = DepartureDisplayType.MARK_AND_COLOR_MONITORED_TRIPS;
		}
	}
	
	public void addDeparture(Departure d){
		if(departures.size() < MAX_DEPARTURES){
		    departures.add(d);
		    realtimeColumnPresent = realtimeColumnPresent || d.isRealtimeMonitored();
		    // Clipping to nine characters must match the clipping in both draw methods, so the
		    // measured column width fits the drawn name.
		    String s = d.getLineName().length()<9?d.getLineName():d.getLineName().substring(0,9);
		    int w = (int)descriptionPaint.measureText(s);
		    
		    if(w > lineNameColumnWidth)
		    	lineNameColumnWidth = w;
		}
	}
	@Override
	protected void determineDescriptionDimensions(){
		// Measuring pass: a null canvas makes the draw methods compute sizes without painting.
		if(isRightToLeft)
			this.drawDescriptionRTL(null, 0, 0);
		else
			this.drawDescription(null, 0, 0);
		this.height += determinedHeight;
		// Height is added to the header height already set, while width takes the larger of the
		// current width and the measured description width.
		this.width = Math.max(this.width, determinedWidth);
	}
	
	@Override
	protected void drawDescription(Canvas canvas,int x,int y){
		try{
		    // ascent() is negative, so this sum is the full text height; lineY starts one line
		    // down because drawText places text on its baseline.
		    int lineHeight = (int)(-descriptionPaint.ascent() + descriptionPaint.descent());		    
		    int lineY = y + lineHeight;
		    
		// With no departures the plain description lines are shown, falling back to the localized
		// "PleaseWait" text when they are missing or start with an empty line.
		if((departures==null) || (departures.size() == 0)){
			if(descriptionLines == null || descriptionLines.size() == 0 || descriptionLines.get(0).equals(""))
			{
				setDescription(I18n.get("PleaseWait"));
			}
			for(int index = 0; index < descriptionLines.size(); index++){
				if(canvas != null)
				{
				canvas.drawText(descriptionLines.get(index), x, lineY, descriptionPaint);
				}
				if(canvas == null)
				{
					int w = xOffset + x + (int)(descriptionPaint.measureText(descriptionLines.get(index)));
					if(w > determinedWidth)
						determinedWidth = w;
					// The measured width never falls below the tooltip's current width.
					if(width > determinedWidth)
						determinedWidth = width;
				}
				lineY+=lineHeight;
			}
		}else{
			// Stays true when every departure was skipped as an outfall in STANDARD mode, which
			// triggers the "no departures" message below.
			boolean noDepartures=true;
			for(Departure d:this.departures) {
			  if(displayType == DepartureDisplayType.STANDARD ){
				// Outfall departures are skipped only in STANDARD mode; the other modes still draw
				// them.
				if(d.isOutfall())
					continue;
				drawStandardTime(canvas, x, lineY, d);
			  }else if(displayType == DepartureDisplayType.DELAY_ONLY_COLORED ||
					   displayType == DepartureDisplayType.MARK_AND_COLOR_MONITORED_TRIPS) {
				drawDelayColored(canvas, x, lineY, d);
			  }else if(displayType == DepartureDisplayType.CUSTOM){
				// The customizer returns the offset after whatever it drew; an unchanged offset is
				// taken to mean it drew nothing, and the standard time is drawn instead.
				int newXOffset = AppConfig.getInstance().DepartureView_Customizer.drawDepartureTimeForDeparturesTooltip(canvas, x, lineY, d,xOffset);
				if(xOffset != newXOffset)
					xOffset = newXOffset;
				else
					drawStandardTime(canvas, x, lineY, d);
			  }
			  else{
				drawPlannedAndRealtime(canvas, x, lineY, d);
			  }
			  lineName = d.getLineName().length()<9?d.getLineName():d.getLineName().substring(0,9);
			if(canvas != null)
			{
			  if(lineNamePaint == null){
			    canvas.drawText(lineName, xOffset + x, lineY, descriptionPaint);
			  }else{
				canvas.drawText(lineName, xOffset + x, lineY, lineNamePaint);  
			  }
			}
			  // The destination column starts after the widest line name plus one tab, whatever
			  // this row's name width is.
			  xOffset += lineNameColumnWidth + tab;
			  // Draw towards text
			  towards=d.getTowardsText();
			  int w=0;
			  // The destination wraps to the width left in the row, and each wrapped line adds a
			  // line height, so one departure can span several lines; for example, maxWidth 300
			  // and xOffset 120 wrap at 180.
			  List<String> lines = TextHelper.wrapText(towards, descriptionPaint, maxWidth-xOffset);
			  for (String line:lines) {
                if(canvas != null) {
			      canvas.drawText(line, xOffset + x, lineY, descriptionPaint);
                }
			    lineY += lineHeight;
			    if(canvas == null)
			    {
			      w = x + xOffset + (int)(descriptionPaint.measureText(line));
				  if(w > determinedWidth)
					  determinedWidth = w;
			    }				
		      }
			  // Resets the offset so the next row starts again at the left edge.
			  xOffset = 0;
			  noDepartures = false;
			}
		    if (noDepartures) {
					List<String> lines = TextHelper.wrapText(
							I18n.get("Error_NoDepartures.Tooltip"),
							descriptionPaint, maxWidth - xOffset);
					for (int index = 0; index < lines.size(); index++) {
						if (canvas != null) {
							canvas.drawText(lines.get(index), x, lineY,
									descriptionPaint);
						}
						if (canvas == null) {
							int w = xOffset + x+ (int) (descriptionPaint.measureText(lines.get(index)));
							if (w > determinedWidth)
								determinedWidth = w;
							if (width > determinedWidth)
								determinedWidth = width;
						}
						lineY += lineHeight;
					}
			}
		}
		// Only the measuring pass stores the height, so painting at another y does not overwrite
		// it.
		if(canvas == null)
			determinedHeight = lineY;
		}catch(Exception e){
			MDVLogger.e("DeparturesTooltip",e.getLocalizedMessage(),e);
		}
	}
	
	@Override
	protected void drawDescriptionRTL(Canvas canvas,int x,int y){
		try{
		    int lineHeight = (int)(-descriptionPaint.ascent() + descriptionPaint.descent());		    
		    int lineY = y + lineHeight;
		    
		if((departures==null) || (departures.size() == 0)){
			if(descriptionLines == null || descriptionLines.size() == 0 || descriptionLines.get(0).equals(""))
			{
				setDescription(I18n.get("PleaseWait"));
			}
			for(int index = 0; index < descriptionLines.size(); index++){
			  int wt = (int)(descriptionPaint.measureText(descriptionLines.get(index)));
		      if(canvas != null){
				// In right-to-left layout, x is the right edge and each text is drawn ending at x
				// minus the offset, found by subtracting its measured width.
				canvas.drawText(descriptionLines.get(index), x - xOffset - wt, lineY, descriptionPaint);
			  }else {
				int w = x + xOffset + wt;
				if(w > determinedWidth)
					determinedWidth = w;
				if(width > determinedWidth)
					determinedWidth = width;
			  }
				lineY+=lineHeight;
			}
		}else{
			boolean noDepartures=true;
			for(Departure d:this.departures) {
			  // Each right-to-left row starts with a 10 pixel inset from the right edge instead of
			  // resetting the offset at the end of the row.
			  xOffset = 10;
			  if(displayType == DepartureDisplayType.STANDARD){
				if(d.isOutfall())
					continue;
				drawStandardTimeRTL(canvas, x - xOffset, lineY, d);
			  }else if(displayType == DepartureDisplayType.DELAY_ONLY_COLORED){
				drawDelayColoredRTL(canvas, x - xOffset, lineY, d);
			  }else if(displayType == DepartureDisplayType.CUSTOM){
				int newXOffset = AppConfig.getInstance().DepartureView_Customizer.drawDepartureTimeForDeparturesTooltip(canvas, x, lineY, d,xOffset);
				if(xOffset != newXOffset)
					xOffset = newXOffset;
				else
					drawStandardTimeRTL(canvas, x, lineY, d);
			  }else{
				drawPlannedAndRealtimeRTL(canvas, x - xOffset, lineY, d);
			  }
			  lineName = d.getLineName().length()<9?d.getLineName():d.getLineName().substring(0,9);
			  int wln = (int)(descriptionPaint.measureText(lineName));
			if(canvas != null){
			  // The line name is right-aligned at the current offset, while the column still
			  // advances by lineNameColumnWidth so destinations align.
			  canvas.drawText(lineName, x - xOffset - wln, lineY, descriptionPaint);
			}
			  xOffset += lineNameColumnWidth + tab;
			  // Draw towards text
			  towards=d.getTowardsText();
			  int w = 0;
			  List<String> lines = TextHelper.wrapText(towards, descriptionPaint, maxWidth-xOffset);
			  for (String line:lines) {
                if(canvas != null) {
                	w = (int)(descriptionPaint.measureText(line));
			        canvas.drawText(line, x - xOffset - w, lineY, descriptionPaint);
                }
			    lineY += lineHeight;
			    if(canvas == null)
			    {
			     // The measuring pass records x plus offset plus text width, the same extent
			     // formula as in left-to-right layout.
			     w = x + xOffset + (int)(descriptionPaint.measureText(line));
				  if(w > determinedWidth)
					  determinedWidth = w;
			    }
			  }
			  noDepartures = false;
			}
			if (noDepartures) {
				List<String> lines = TextHelper.wrapText(
						I18n.get("Error_NoDepartures.Tooltip"),
						descriptionPaint, maxWidth - xOffset);
				for (String line : lines) {
					int wt = (int)(descriptionPaint.measureText(line));
					if (canvas != null) {
						canvas.drawText(line, x - xOffset - wt, lineY, descriptionPaint);
					} else {
						int w = x + xOffset + wt;
						if (w > determinedWidth)
							determinedWidth = w;
						if (width > determinedWidth)
							determinedWidth = width;
					}
					lineY += lineHeight;
				}
			}
		}
		if(canvas == null)
			determinedHeight = lineY;
		}catch(Exception e){
			MDVLogger.e("DeparturesTooltip",e.getLocalizedMessage(),e);
		}
	}	
	
	/**
	 * Draws the planned time, then the delay as signed whole minutes: 10:00 planned and 10:03
	 * realtime gives 180000 ms / 60000 = 3, shown as "+3" in red, while -1 or "+0" is green;
	 * integer division truncates, so 90 seconds late shows "+1".
	 */
	protected void drawDelayColored(Canvas canvas,int x, int y, Departure d) {
		plannedTime = DateTimeHelper.getTimeString(d.getPlannedDepartureTime(), null);
		if(canvas != null) {
		  canvas.drawText(plannedTime,x, y, descriptionPaint);
		}
		xOffset += descriptionPaint.measureText(plannedTime) + tab;
		int delayMinutes = (int)((d.getRealtimeDepartureTime() - d.getPlannedDepartureTime())/(60*1000L));
		realtime = delayMinutes>=0? "+"+delayMinutes : delayMinutes+"";
		if(realtimeColumnPresent){
		  if(d.isRealtimeMonitored()){
		    int textColor;
		    if(delayMinutes <= 0){
		      textColor = 0xFF00AA00;
		    }else{
		      textColor = 0xFFFF0000;
		    }
		    
			// The paint colour is restored right after, so the line name and destination keep the
			// normal description colour.
			descriptionPaint.setColor(textColor);
			if(canvas != null)
		        canvas.drawText(realtime, xOffset + x, y, descriptionPaint);
			descriptionPaint.setColor(getFontColorDescription());
		  }			
		}
		
		// The delay column width is reserved even for unmonitored rows, keeping the following
		// columns aligned across rows.
		if(realtimeColumnPresent)
			xOffset +=  descriptionPaint.measureText(realtime) + tab;
	}
	
	protected void drawDelayColoredRTL(Canvas canvas,int x, int y, Departure d) {
		plannedTime = DateTimeHelper.getTimeString(d.getPlannedDepartureTime(), null);
		int wp = (int)(descriptionPaint.measureText(plannedTime));
		if(canvas != null) {
		  canvas.drawText(plannedTime, x - wp, y, descriptionPaint);
		}
		xOffset += tab + wp;
		int delayMinutes = (int)((d.getRealtimeDepartureTime() - d.getPlannedDepartureTime())/(60*1000L));
		realtime = delayMinutes>=0? "+"+delayMinutes : delayMinutes+"";
		int wr = (int)(descriptionPaint.measureText(realtime));
		if(realtimeColumnPresent){
		  if(d.isRealtimeMonitored()){
		    int textColor;
		    if(delayMinutes <= 0){
		      textColor = 0xFF00AA00;
		    }else{
		      textColor = 0xFFFF0000;
		    }
		    
			descriptionPaint.setColor(textColor);
			if(canvas != null)
		        canvas.drawText(realtime, x - xOffset - wr, y, descriptionPaint);
			descriptionPaint.setColor(getFontColorDescription());
		  }			
		}	
		if(realtimeColumnPresent)
			xOffset +=  tab + wr;
	}
	
	/**
	 * Draws the planned time and, when any row has realtime data, a second column with the
	 * realtime clock time in realtimeColor, painted only when it differs from the planned time but
	 * with its width always reserved.
	 */
	protected void drawPlannedAndRealtime(Canvas canvas, int x, int y, Departure d) {
		plannedTime = DateTimeHelper.getTimeString(d.getPlannedDepartureTime(), null);
		if(canvas != null) {
		  canvas.drawText(plannedTime, x, y, descriptionPaint);
		}
		xOffset += descriptionPaint.measureText(plannedTime) + tab;
		realtime = DateTimeHelper.getTimeString(d.getRealtimeDepartureTime(), null);
		if(realtimeColumnPresent){
		  if(d.getPlannedDepartureTime()!= d.getRealtimeDepartureTime()){
			descriptionPaint.setColor(realtimeColor);
			if(canvas != null)
			canvas.drawText(realtime, xOffset + x, y, descriptionPaint);
			descriptionPaint.setColor(getFontColorDescription());
		  }			
		}if(realtimeColumnPresent)
			  xOffset += descriptionPaint.measureText(realtime) + tab;
	}
	
	protected void drawPlannedAndRealtimeRTL(Canvas canvas, int x, int y, Departure d) {
		plannedTime = DateTimeHelper.getTimeString(d.getPlannedDepartureTime(), null);
		int wp = (int)(descriptionPaint.measureText(plannedTime));
		if(canvas != null) {
		  canvas.drawText(plannedTime, x - wp, y, descriptionPaint);
		}
		xOffset += tab + wp;
		realtime = DateTimeHelper.getTimeString(d.getRealtimeDepartureTime(), null);
		int wr = (int)(descriptionPaint.measureText(realtime));
		if(realtimeColumnPresent){
		  if(d.getPlannedDepartureTime()!= d.getRealtimeDepartureTime()){
			descriptionPaint.setColor(realtimeColor);
			if(canvas != null)
			canvas.drawText(realtime, x - xOffset - wr, y, descriptionPaint);
			descriptionPaint.setColor(getFontColorDescription());
		  }			
		}
		if(realtimeColumnPresent)
			xOffset += tab + wr;
	}
	

	
	/**
	 * Shows a single column holding the realtime departure time, stored in the plannedTime field.
	 */
	protected void drawStandardTime(Canvas canvas, int x, int y, Departure d) {
	  plannedTime = DateTimeHelper.getTimeString(d.getRealtimeDepartureTime(), null);
	  if(canvas != null) {
	    canvas.drawText(plannedTime, x, y, descriptionPaint);
	  }
	  xOffset += descriptionPaint.measureText(plannedTime) + tab;		
	}
	
	protected void drawStandardTimeRTL(Canvas canvas, int x, int y, Departure d) {
	  plannedTime = DateTimeHelper.getTimeString(d.getRealtimeDepartureTime(), null);
	  int w = (int)descriptionPaint.measureText(plannedTime);
	  if(canvas != null) {
	    canvas.drawText(plannedTime, x - w, y, descriptionPaint);
	  }
	  xOffset += tab + w;		
	}
	
	@Override
	protected void initPaint() {
		super.initPaint();
		// Description text is drawn four units smaller than the base description size, and tab is
		// measured afterwards so the gap scales with that size.
		descriptionPaint.setTextSize(getFontSizeDescription()-4);
		if(lineNamePaint!=null)
		  lineNamePaint.setTextSize(getFontSizeDescription()-4);
		tab = (int)(descriptionPaint.measureText("  "));
	}

	public void setLineNamePaint(Paint lineNamePaint) {
		this.lineNamePaint = lineNamePaint;
	}

}

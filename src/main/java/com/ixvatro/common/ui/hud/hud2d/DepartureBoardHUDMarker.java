/*
 * Draws a HUD marker for a stop that a touch can toggle between the default marker inherited from
 * OdvHUDMarker and a board of upcoming departures. While the board is shown, each draw call starts
 * a DepartureRequest with this object as listener, at most once every 20 seconds.
 * onResponseReceived stores the returned list, and the drawing code reads that list inside a lock
 * on it. handleTouch flips the mode when the touch falls inside the clickable area set by the last
 * draw.
 */
package com.ixvatro.common.ui.hud.hud2d;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.departure.DepartureRequest;

import java.util.ArrayList;

public class DepartureBoardHUDMarker extends OdvHUDMarker implements IHttpListener {

	/**
	 * Stays null until the first response arrives, and while it is null the board shows "Please
	 * wait..." instead of rows.
	 */
	private ArrayList<Departure> departures = null;
	private boolean isMaximized = false;
	/**
	 * The start value of -1 means the first maximized draw always starts a request, because the
	 * current time minus -1 exceeds 20000.
	 */
	private long lastDepartureUpdate = -1;
	/**
	 * Sent as the "limit" parameter of every request, so a change takes effect with the next
	 * request.
	 */
	private int numberOfDepartures = 3;
	
	public DepartureBoardHUDMarker(Odv theOdv)
	{
		super (theOdv);
		
	}
	
	@Override
	public void drawOnscreenMarker(Canvas aCanvas, int offX)
	{
		if (!isMaximized )
		{
			super.drawOnscreenMarker(aCanvas, offX);
		}
		else
		{
			// Both the viewer position (from setCurrentOdv) and the target are needed for the
			// distance shown in the label.
			if (getCurrentOdv() == null || getOdv() == null)
			{
				return;
			}
			// For example, if the last request started at t=0, draws up to t=20000 ms reuse the
			// stored list.
			if (System.currentTimeMillis() - lastDepartureUpdate > 20000)
			{
				DepartureRequest aDep = new DepartureRequest(getOdv(), this);
				aDep.getAdditionalParameters().put("limit", "" + numberOfDepartures);
				aDep.getAdditionalParameters().put("deleteAssignedStops_dm", "0");
				aDep.getAdditionalParameters().put("useProxFootSearch", "1");
				aDep.start();
				// The timestamp is set when the request starts, not when it answers, so a request
				// that fails or is aborted is not repeated before 20 s have passed.
				lastDepartureUpdate = System.currentTimeMillis();
			}
			int distance = getCurrentOdv().distanceTo(getOdv());
			Paint paint = normalPaint;
			String label = getOdv().getName();
			
			// Integer division truncates: 2500 becomes "2km", while exactly 1000 still shows
			// "1000m".
			if (distance > 1000)
			{
				label += " (" + (distance/1000) + "km)";
			}
			else
			{
				label += " (" + distance + "m)";
			}
				
			int w = (int)paint.measureText(label);
			int h = (int)(-paint.ascent()+paint.descent());
			// A roll of 90 gives no vertical shift. For example, on a 700 px high canvas with
			// FIELD_OF_VIEW_Y 35 (20 px per degree), a roll of 80 gives deltaRoll 10 and offY 200;
			// the sign is then flipped unless |pitch| > 90.
			int deltaRoll = (int)(90 - GlobalDataManager.getInstance().getRoll());
			int offY = (int)((float)aCanvas.getHeight()/HUD2D.FIELD_OF_VIEW_Y*deltaRoll);					
			if (!(Math.abs(GlobalDataManager.getInstance().getPitch()) > 90.0))
			{
				offY = -offY;
			}
			
			int x = aCanvas.getWidth()/2 + offX - w/2;
			// The name baseline sits three text lines above the shifted centre, and y1 (the box
			// top) sits one line plus 5 px above that baseline.
			int y = aCanvas.getHeight()/2 + offY -h*3;
			int y1 = y-h-5;
			int l = w;
			if (this.departures != null)
			{
				// The box bottom grows by one text line for each departure row.
				int y2 = y+5+h*this.departures.size();
				//paint departures
				synchronized (departures) 
				{
					// The first pass only measures: it widens l to the widest row so the box
					// covers the name and every row.
					for (Departure d : departures)
					{
						// Long division truncates toward zero, so a departure 90 s away shows 1min
						// and a departure that has already left shows 0 or a negative count.
						int minutes = (int) ((d.getPlannedDepartureTime() - System.currentTimeMillis())/60000L);
						String aLabel = "" + minutes + "min" + "  " + d.getLineName() + " " + d.getTowardsText();
						int tw = (int)smallerPaint.measureText(aLabel);
						if (tw > l)
						{
							l = tw;
						}
					}
					int x1 = x-5;
					int x2 = x+l+5;
					this.getClickableArea().set(x1, y1, x2, y2);
					aCanvas.drawRect(getClickableArea(), backPaint);  			
					aCanvas.drawRect(getClickableArea(), borderPaint);  
					// Draws the down arrow centred horizontally on the box, starting at its bottom
					// edge.
					aCanvas.drawBitmap(markerDown, (x1+x2-markerDown.getWidth())/2, y2, paint);
					aCanvas.drawText(label, x+w/2, y, paint);    //marker name 
					y += h;
					for (Departure d : departures)
					{
						int minutes = (int) ((d.getPlannedDepartureTime() - System.currentTimeMillis())/60000);
						String aLabel = "" + minutes + "min" + " ";
						if (aLabel.length() == 2)
							aLabel = " " + aLabel;
						aLabel += "  " + d.getLineName() + " " + d.getTowardsText();
						int tw = (int)smallerPaint.measureText(aLabel);
						aCanvas.drawText(aLabel, x+tw/2, y, smallerPaint);
						y += h;
					}
				}
			}
			else
			{
				// Placeholder box, two lines tall, that holds the name and the waiting text until
				// a list exists.
				int y2 = y+5+h;
				int x1 = x-5;
				int x2 = x+l+5;
				this.getClickableArea().set(x1, y1, x2, y2);
				aCanvas.drawRect(getClickableArea(), backPaint);  			
				aCanvas.drawRect(getClickableArea(), borderPaint);  
				aCanvas.drawText(label, x+w/2, y, paint);    //marker name 
				y += h;
				aCanvas.drawText("Please wait...", x+l/2, y, smallerPaint);
			}
		}
	}
	
	@Override
	public boolean handleTouch(int x, int y)
	{
		if (this.getClickableArea().contains(x, y))
		{
			// Every touch inside the area toggles the mode and is reported as handled.
			isMaximized = !isMaximized;
			return true;
		}
		return false;
	}

	/**
	 * Nothing is done on abort; the next attempt still waits for the 20 s timer, because
	 * lastDepartureUpdate was set when the request started.
	 */
	@Override
	public void onAborted(HttpRequest request) 
	{
		
	}

	@Override
	public void onContentUpdate(HttpRequest request) 
	{

		
	}

	@Override
	public void onResponseReceived(HttpRequest request) 
	{
		// Only departure responses replace the list; other request types are ignored.
		if (request instanceof DepartureRequest)		
		{
			DepartureRequest d = (DepartureRequest)request;
			// A null list cannot be locked, so the first result is assigned directly.
			if (this.departures == null)
			{
				this.departures = d.getDepartures();								
			}
			else
			{
				synchronized (this.departures) 
				{
					this.departures = d.getDepartures();				
				}
			}
		}
	}

	public int getNumberOfDepartures() 
	{
		return numberOfDepartures;
	}

	public void setNumberOfDepartures(int numberOfDepartures) 
	{
		this.numberOfDepartures = numberOfDepartures;
	}	
}

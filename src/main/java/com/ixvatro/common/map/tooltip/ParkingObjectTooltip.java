/*
 * Shows a parking object's live occupancy in a tooltip, starting a ParkObjectRequest as soon as it
 * is built and showing a wait message until the reply arrives. onResponseReceived calls
 * refreshDescription, which builds one labelled line for each known attribute key or a "no
 * information" message. drawDescription paints with a canvas and only measures without one, which
 * determineDescriptionDimensions uses to size the tooltip.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Canvas;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.parking.ParkObjectRequest;

public class ParkingObjectTooltip extends Tooltip implements IHttpListener {
	
	private Odv parkingObject = null;
	private boolean isDynamicInfoLoaded = false;
	private int determinedHeight;
	private int determinedWidth;
	
	public ParkingObjectTooltip(Context context,Odv odv,int maxWidth){
		super(context,maxWidth);
		this.parkingObject = odv;
		// The request is started with this tooltip as listener, so the response can arrive before
		// the tooltip is first drawn.
		new ParkObjectRequest(parkingObject, this).start();
	}
	
	public Odv getParkingObject(){
		return this.parkingObject;
	}
	
	@Override
	protected void drawDescription(Canvas canvas,int x,int y){
		try{
		    int lineHeight = (int)(-descriptionPaint.ascent() + descriptionPaint.descent());		    
		    int lineY = y + lineHeight;
		    
		// When the description is empty, this pass only sets it and draws nothing, so the measured
		// height is a single line height.
		if((descriptionLines==null) || (descriptionLines.size() ==0) || descriptionLines.get(0).equals("")){
			if(!this.isDynamicInfoLoaded)
			{
				setDescription(I18n.get("PleaseWait"));
			}else{
				// After loading, the object's name becomes the fallback description.
				setDescription(parkingObject.getName());
			}
		}else{
			for(int index = 0; index < descriptionLines.size(); index++){
				if(canvas != null)
				{
					canvas.drawText(descriptionLines.get(index), x, lineY, descriptionPaint);
				}
				if(canvas == null)
				{
					int w = x + (int)(descriptionPaint.measureText(descriptionLines.get(index)));
					if(w > determinedWidth)
						determinedWidth = w;
					// The measured width never falls below the tooltip's current width.
					if(width > determinedWidth)
						determinedWidth = width;
				}
				lineY+=lineHeight;
			}
		}
		if(canvas == null)
			determinedHeight = lineY;
		}catch(Exception e){
			MDVLogger.e("DeparturesTooltip",e.getLocalizedMessage(),e);
		}
	}
	
	@Override
	protected void determineDescriptionDimensions(){
		if(isRightToLeft)
			this.drawDescriptionRTL(null, 0, 0);
		else
			this.drawDescription(null, 0, 0);
		this.height += determinedHeight;
		// Width is replaced by the measured width rather than taking a maximum, which is still at
		// least the earlier width because of the check in drawDescription.
		this.width = determinedWidth;
	}

	@Override
	public void onAborted(HttpRequest request) {
		// An aborted request changes nothing, so the wait message stays shown.
		return;
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		return;
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		refreshDescription();
	}
	
	protected void refreshDescription(){
		String desc = "";
		// Each attribute present adds one labelled line ending in a newline; occupancy also gets a
		// percent sign.
		if(parkingObject.getAttributes().containsKey("NumberOfParkingPlaces")){
			desc += I18n.get("Parking.NumberOfAvailableSlots")+": "
			+ parkingObject.getAttributes().get("NumberOfParkingPlaces") + "\n";
		}
		if(parkingObject.getAttributes().containsKey("PARKING_RT_FREE")){
			desc += I18n.get("Parking.NumberOfFreeSlots")+": "
					+ parkingObject.getAttributes().get("PARKING_RT_FREE") + "\n";
		}
		if(parkingObject.getAttributes().containsKey("PARKING_RT_OCC")){
			desc += I18n.get("Parking.OCC")+": "
					+ parkingObject.getAttributes().get("PARKING_RT_OCC") + "%\n";
		}
		if(parkingObject.getAttributes().containsKey("PARKING_RT_OCC_TREND")){
			String s = parkingObject.getAttributes().get("PARKING_RT_OCC_TREND");
			// The trend value becomes part of the translation key, so a value "X" is shown as the
			// text for "Parking.OCCTrend.X".
			s = I18n.get("Parking.OCCTrend."+s);
			desc += I18n.get("Parking.OCCTrend")+": "
					+ s + "\n";
		}
		// If none of the four attributes is present, a single "no information" text is shown
		// instead.
		if(desc.length() == 0){
			desc += I18n.get("Parking.NoInformationAvailable");
		}
		setDescription(desc);
	}

}

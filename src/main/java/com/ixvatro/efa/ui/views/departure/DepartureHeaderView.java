/*
 * Header row of a departure list with a label, a minimise/maximise status icon and a CompassButton
 * that shows bearing and distance. setOrigin stores the departure point, binds the customiser from
 * AppConfig to this view and lets it refresh, then gives the point to the compass button.
 * setDistance turns a distance in metres into miles, or into metres and kilometres, depending on
 * the unit settings. setState swaps the status icon through a Handler.
 */
package com.ixvatro.efa.ui.views.departure;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.CompassButton;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;

import java.text.DecimalFormat;

public class DepartureHeaderView extends LinearLayout {
	
	private Odv departurePoint;	
	private int distance;
	private TextView label = null; 
	private ImageView statusIcon;
	private CompassButton mapButton = null;
	/**
	 * A no-argument Handler is bound to the looper of the thread that builds the view, so
	 * setState's work runs there.
	 */
	private final Handler handler = new Handler();
	protected boolean isMinimized;
	private DepartureHeaderViewCustomiser customiser;
	
	public DepartureHeaderView(Context context) {					
		super(context);
		init(R.layout.departure_list_header);		
	}
	
	public Odv getDeparturePoint() {
		return departurePoint;
	}
	
	public int getDistance() {
		return distance;
	}
	
	public CompassButton getMapButton() {
		return this.mapButton;
	}
	
	public ImageView getStatusIcon(){
		return this.statusIcon;
	}
	
	public Odv getTarget() {
		return mapButton != null ? mapButton.getTarget() : null;
	}

	private void init(int layoutID) {
		LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout's children directly to this
		// LinearLayout, so the findViewById calls below search them.
		inflater.inflate(layoutID, this);
		statusIcon = (ImageView)findViewById(R.id.status_image);
		label = (TextView) findViewById(R.id.departure_list_header_label);
		mapButton = (CompassButton) findViewById(R.id.departure_list_header_icon);
	}
	
	public void setBearing(float bearing) {
		if (mapButton != null)
			mapButton.setBearing(bearing);
	}
	
	public void setDistance(int dist) {		
				
		this.distance = dist;
		// Update UI
		if (dist < 0)
			mapButton.setText("");
		else {			
			
			String lengthUnit = AppConfig.getInstance().I18n_LengthUnit;					
			// Miles are used when either the I18n length unit or the app unit of length is "ft".
			if ((lengthUnit != null && lengthUnit.equals("ft")) || "ft".equalsIgnoreCase(AppConfig.getInstance().App_UnitOfLength)) {
				// Convert to miles								
				double miles = (dist * 3.2808399) / 5280.0;				
				// If distance is less than 0.01 miles, set it to 0.01 miles.
				if (miles < 0.01) {
					// The floor keeps very short distances from showing as "0.00mi".
					miles = 0.01;
				}

				DecimalFormat df = new DecimalFormat("0.00");				
				mapButton.setText(df.format(miles) + "mi");										
			} else {
				// The template holds the placeholders <distance> and <lengthunit>, which are
				// replaced below.
				String text = I18n.get("CompassButtonDistanceTemplate");
				if (dist < 1000) {
					text = text.replace("<distance>", String.valueOf(dist));
					text = text.replace("<lengthunit>", I18n.get("Meters"));
				}
				else {
					// Tenths are truncated, not rounded: 2345 m gives km 2 and dkm 3, shown as
					// "2,3", while 12345 m shows only "12" because tenths are dropped from 10 km
					// up.
					int km = dist / 1000;
					int dkm = (dist - km * 1000) / 100;
					String distanceText = new StringBuilder().append(km).toString();
					if (km < 10)
						distanceText += "," + dkm;				
					text = text.replace("<distance>", distanceText);
					text = text.replace("<lengthunit>", I18n.get("Kilometers"));
				}										
				mapButton.setText(text);
			}
		}
	}
	
	public void setHeader(String text) {
		label.setText(text);
		postInvalidate();
	}
	
	public void setListener(View.OnClickListener listener) {
		if (mapButton != null)
			mapButton.setOnClickListener(listener);
		// The same listener goes on both the compass button and the whole header, so a tap on
		// either one reaches it.
		setOnClickListener(listener);
	}
	
	public void setMapButton(CompassButton mapButton) {
		this.mapButton = mapButton;
	}
	
	public void setOrigin(Odv departurePoint) {
		this.departurePoint = departurePoint;
		
		this.customiser = AppConfig.getInstance().DepartureHeaderView_Customizer;
		if(null != this.customiser){
			// The customiser is bound to this view before refreshView, so its refresh acts on this
			// header.
			this.customiser.setDepartureHeaderView(this);
			this.customiser.refreshView();
		}
		
		if (mapButton != null)
			mapButton.setCurrent(departurePoint);		
		
	}
	
	public void setState(final boolean isClosed){
		// Posting the work to the handler lets callers on other threads change the icon on the
		// handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(isClosed){					
					statusIcon.setImageResource(R.drawable.minimized);
					postInvalidate();
				}else{					
					statusIcon.setImageResource(R.drawable.maximized);
					postInvalidate();
				}				
			}
		});
	}
	
	public void setStatusIcon(ImageView statusIcon){
		this.statusIcon = statusIcon;
	}
	
	public void setTarget(Odv loc) {
		if (mapButton != null)
			mapButton.setTarget(loc);
	}
}

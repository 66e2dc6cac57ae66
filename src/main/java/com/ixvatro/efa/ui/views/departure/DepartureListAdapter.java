/*
 * Supplies a list widget with one DepartureView per departure, read from a list held by reference
 * and replaced through setDepartures. getView reuses the recycled row when one is passed, else
 * builds one, then binds and pads the departure at that position. A null list gives a count of
 * zero and null items.
 */
package com.ixvatro.efa.ui.views.departure;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixvatro.efa.basic.Departure;

import java.util.ArrayList;

public class DepartureListAdapter extends BaseAdapter {
	
	private final int departureViewStyle;
	private Context context = null;
	
	private ArrayList<Departure> departures;
	
	public DepartureListAdapter(ArrayList<Departure> departures, Context context, int departureViewStyle) {
		this.departures = departures;
		this.context = context;
		this.departureViewStyle = departureViewStyle;
	}

	@Override
	public int getCount() {
		return (departures != null ? departures.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return (departures != null ? departures.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			
			DepartureView entryView = null;
			
			// Re-use old view since a listview is used.
	        if(convertView != null) {
	            // Recycled rows are cast directly, so each row passed back must be a
	            // DepartureView.
	            entryView = (DepartureView)convertView;
	        }
	        else {
	            entryView = new DepartureView(this.context);
	        }       		
			
	        Departure departure = null;
	        
	        if(departures != null) {
				departure = departures.get(position);
				
				entryView.setDeparture(departure);
				entryView.setPadding(5, 5, 5, 10);
	        }
	        
	        return entryView;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// Any failure, such as a position outside the list, is printed and the row returned is
		// null.
		return null;
	}
	
	public void setDepartures(ArrayList<Departure> departures) {
		this.departures = departures;
	}
}

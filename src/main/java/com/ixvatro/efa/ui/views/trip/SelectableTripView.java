/*
 * Pairs a TripView with a check box from an inflated layout and reports every change of the box's
 * state to an optional listener. The selection lives only in the check box.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Trip;

public class SelectableTripView extends LinearLayout implements CompoundButton.OnCheckedChangeListener  
{
	private final TripView tripView;
	private final CheckBox checkbox;
	private SelecetionListener listener = null;
	
	public interface SelecetionListener
	{
		public void onSelectionChanged(SelectableTripView stv);
	}
	
	public SelectableTripView(Context context, int style) 
	{
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.selectable_trip_view, null);

		tripView = (TripView)root.findViewById(R.id.selectable_trip_view);
		tripView.setPadding(10, 10, 10, 10);
		
		checkbox = (CheckBox)root.findViewById(R.id.selectable_trip_checkbox);
		checkbox.setOnCheckedChangeListener(this);
		
		addView(root);		
	}

	public Trip getTrip()
	{
		return tripView.getTrip();
	}
	
	/**
	 * Overrides View.isSelected, so anyone asking this view's selected state gets the check box
	 * state instead.
	 */
	public boolean isSelected()	
	{
		return checkbox.isChecked();		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		if(listener != null)
		{
			listener.onSelectionChanged(this);
		}		
	}

	public void setListener(SelecetionListener listener) 
	{
		this.listener = listener;
	}

	/**
	 * Overrides View.setSelected; the check box calls onCheckedChanged, and so the listener, only
	 * when the state actually changes.
	 */
	public void setSelected(boolean selectedState)
	{
		checkbox.setChecked(selectedState);
	}
	
	public void setTrip(Trip trip)
	{
		tripView.setTrip(trip);
		// This clears the checkbox's checked state, so a previous check mark does not carry over.
		checkbox.setChecked(false);
		this.postInvalidate();
	}


}

/*
 * Turns saved offline trip results into list rows, each an OfflineTripResultsView bound to one
 * item. Every row, new or recycled, gets the shared click listener and a gesture detector that
 * reports long presses to tripResultListener. A flag shared by the detector callbacks and the
 * touch listener records that a press became long, so the lift that ends it is consumed and the
 * row's click does not fire as well.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.efa.content.OfflineTripResultsManager;

public class OfflineTripResultsListAdapter extends ArrayAdapter<OfflineTripResultsManager.OfflineTripResults> 
{
	private View.OnClickListener listener = null;
	private OfflineTripResultsListener tripResultListener = null;
    
    public OfflineTripResultsListAdapter(Context context) 
    {
	    super(context, 0);
    }    
    
    public View.OnClickListener getListener() {
		return listener;
	}

    protected void addLongPressListener(final OfflineTripResultsView v)
    {
    	// A one-element array lets the anonymous callbacks change one flag shared only by this
    	// call's detector and touch listener; onDown clears it and onLongPress sets it.
    	final boolean[] wasLongPress = new boolean[1];
    	GestureDetector.OnGestureListener detectorListener = new GestureDetector.OnGestureListener() 
    	{

			@Override
			public boolean onDown(MotionEvent e) 
			{
				wasLongPress[0] = false;
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,	float velocityY) 
			{
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) 
			{
				// The field is read at the moment of the press, so a listener set after rows were
				// built still receives it.
				if (tripResultListener != null)
					tripResultListener.onLongPressed(v);
				
				wasLongPress[0] = true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,	float distanceX, float distanceY) 
			{
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) 
			{				
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) 
			{
				return wasLongPress[0];
			}
    	};
		
		final GestureDetector gt = new GestureDetector(getContext(), detectorListener);
    	
    	v.setOnTouchListener(new View.OnTouchListener() 
    	{			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// The detector's result, or the lift that ends a long press, becomes the touch
				// result; otherwise the view's normal click handling still runs.
				boolean handled = gt.onTouchEvent(event);
				return handled || (event.getActionMasked() == MotionEvent.ACTION_UP && wasLongPress[0]);
			}
		});
    }
    
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View rc;
		OfflineTripResultsManager.OfflineTripResults offlineTrip = getItem(position);

		if (convertView == null)
		{
			OfflineTripResultsView ov = new OfflineTripResultsView(this.getContext());
			rc = ov;
			ov.setOfflineTrip(offlineTrip);
	        ov.setOnClickListener(listener);
	        ov.setPadding(10, 15, 10, 15);
	        addLongPressListener(ov);
		}
		else
		{
            View tv = convertView;
            rc = tv;
            ((OfflineTripResultsView)tv).setOfflineTrip(offlineTrip);
            tv.setOnClickListener(listener);
            tv.requestLayout();
            tv.setPadding(10, 15, 10, 15);
            // setOnTouchListener replaces the previous touch listener, so each rebind leaves one
            // detector on the row, with a fresh flag.
            addLongPressListener((OfflineTripResultsView)tv);
		}

	    return rc;
	}
	
	public void setViewOnClickListener(View.OnClickListener listener)
	{
		this.listener = listener;
	}

	public OfflineTripResultsListener getTripResultListener() {
		return tripResultListener;
	}

	public void setTripResultListener(OfflineTripResultsListener tripResultListener) {
		this.tripResultListener = tripResultListener;
	}

	public static interface OfflineTripResultsListener
	{
		public void onLongPressed(OfflineTripResultsView tripView);
	}
}

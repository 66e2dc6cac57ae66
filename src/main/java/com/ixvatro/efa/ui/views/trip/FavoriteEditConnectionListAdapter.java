/*
 * Builds list rows for FavoriteConnection items from the layout and view ids in a spec object, and
 * routes clicks on each row's delete button and connection view to one shared listener. A new row
 * is inflated only when no recycled view is passed in. The listener is copied into the views when
 * getView runs, so it should be set before rows are built.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixvatro.efa.profile.FavoriteConnection;

public class FavoriteEditConnectionListAdapter extends ArrayAdapter<FavoriteConnection> 
{
	private final int style;
	private View.OnClickListener listener = null;
    private final FavoriteEditConnectionListAdapterSpec spec;
   
    /**
     * Carries the layout to inflate, the ids looked up inside it and the inflater used. The layout
     * at viewId must have a LinearLayout root, an ImageButton at deleteButtonId and a
     * ConnectionView at connectionViewId, or the casts in getView fail.
     */
    public static class FavoriteEditConnectionListAdapterSpec
    {
    	public  int deleteButtonId;
    	public 	int dragButtonId;
    	public 	int viewId;
    	public 	int connectionViewId;
    	public  LayoutInflater inflator;
    }
    
    public FavoriteEditConnectionListAdapter(Context context, 
    						   int style,
    						   FavoriteEditConnectionListAdapterSpec spec) 
    {
	    super(context, 0);
	    
	    this.style = style;
	    this.spec = spec;
    }    
    
    public View.OnClickListener getListener() {
		return listener;
	}

    
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View rc;
		FavoriteConnection connection = getItem(position);

		if (convertView == null)
		{
			LinearLayout fcv = (LinearLayout) spec.inflator.inflate(spec.viewId, null);
			rc = fcv;
			
			ImageButton deleteButton = (ImageButton)fcv.findViewById(spec.deleteButtonId);
			deleteButton.setOnClickListener(listener);
			
			ConnectionView cv = (ConnectionView) fcv.findViewById(spec.connectionViewId);
	        cv.setConnection(connection);
	        cv.setOnClickListener(listener);
	        
	        fcv.setPadding(10, 10, 10, 10);
			
		}
		else
		{
            // A recycled row only gets its connection and listener rebound; its delete button
            // keeps the listener it was given when the row was first built.
            View tv = convertView;
            rc = tv;
            
            ConnectionView cv = (ConnectionView) tv.findViewById(spec.connectionViewId);
            cv.setConnection(connection);
            cv.setOnClickListener(listener);
            tv.setPadding(10, 10, 10, 10);
		}

	    return rc;
	}
	
	public void setViewOnClickListener(View.OnClickListener listener)
	{
		this.listener = listener;
	}

}

/*
 * Adapts a list of Connection objects to ConnectionView rows, reusing recycled views and giving
 * each row the shared click listener and fixed padding.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.efa.profile.Connection;

public class ConnectionListAdapter extends ArrayAdapter<Connection>{
    private View.OnClickListener listener;
	
	/**
	 * Resource id 0 is passed because getView builds ConnectionView itself rather than inflating a
	 * layout.
	 */
	public ConnectionListAdapter(Context context) {
		super(context, 0);
		listener=null;
	}

	
	public View.OnClickListener getListener() {
		return listener;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	Connection connection=getItem(position);
    	
        // Check if an existing view is being reused, otherwise create a new one
        if (convertView == null) {
        	convertView=new ConnectionView(getContext());
            ((ConnectionView)convertView).setConnection(connection);
            // The listener is read when a row is bound, so a later setViewOnClickListener only
            // reaches rows bound afterwards.
            convertView.setOnClickListener(listener);
            convertView.setPadding(10, 15, 10, 15);
        }
        else {
        	((ConnectionView)convertView).setConnection(connection);
        	convertView.setOnClickListener(listener);
			convertView.requestLayout();
            convertView.setPadding(10, 15, 10, 15);
        }
        return convertView;
	}
	public void setViewOnClickListener(View.OnClickListener listener) {
		this.listener=listener;	
	}


}

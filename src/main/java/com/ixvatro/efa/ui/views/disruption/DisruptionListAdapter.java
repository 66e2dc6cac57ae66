package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.efa.basic.Note;

/**
 * Adapter class that is required to fill a ListView with a set of views
 * according to a given set of {@link Note}-objects. 
 */
public class DisruptionListAdapter extends ArrayAdapter<Note> {
	private final int style;
	private View.OnClickListener listener = null;
	
	/**
	 * Constructs a new instance of this class.
	 * @param context Android context
	 * @param style The style-parameter that is used to display {@link Note}-objects in this adapter.
	 */
	public DisruptionListAdapter(Context context, int style) {
		super(context, 0);
		this.style = style;
	}
	
	/**
	 * @return The {@link View.OnClickListener}-instance that is used for listening to 
	 * click-events on the View-objects in this adapter.
	 */
	public View.OnClickListener getListener() {
		return listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		Note n = getItem(position);
		View v = null;
		// Only new views get this adapter's style. Recycled views keep the style they were built
		// with and are just rebound to the new note.
		if (convertView == null) {
			v = new DisruptionView(getContext(), n, style);
			// The current listener is attached on every bind. A later setViewOnClickListener call
			// therefore reaches views as they are next bound.
			v.setOnClickListener(listener);
		}
	    else {
	        v = convertView;
	        ((DisruptionView)v).setNote(n);
	        v.setOnClickListener(listener);
	        // The new note may need a different height than the previous one, so layout is
	        // measured again.
	        v.requestLayout();
	    }
		return v;	
	}
	
	/**
	 * Sets the {@link View.OnClickListener} that is used to react upon
	 * click-events on views in this adapter.
	 * @param listener The {@link View.OnClickListener} to be used.
	 */
	public void setViewOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}

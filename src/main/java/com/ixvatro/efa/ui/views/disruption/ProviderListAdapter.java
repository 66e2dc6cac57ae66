/*
 * Keeps providers ordered by name and shows each one as a ProviderDisruptionView. The notes for
 * the provider are fetched from GlobalDataManager by name each time a row is bound, so the count
 * reflects the data at bind time.
 */
package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Provider;

import java.util.ArrayList;

public class ProviderListAdapter extends ArrayAdapter<Provider>
{
	private View.OnClickListener listener = null; 
    private final int style;

	public ProviderListAdapter(Context context, int style)
	{
		super(context, 0);
		this.style = style;
	}
	
	/**
	 * Inserts before the first entry whose name sorts after the new one. An entry with the same
	 * name goes after the existing ones; if no entry sorts after it, it is appended at the end.
	 */
	@Override
	public void add(Provider p)
	{
       	for (int i=0; i<getCount(); i++)
    	{
    		Provider p1 = getItem(i); 
    		if (p.getName().compareTo(p1.getName())<0)
    		{
    			insert(p, i);
    			return;
    		}
    	}    	
       	
       	// Falls kein nachfolgender Eintrag gefunden wurde, wird er hinten angefügt
		super.add(p); 
	}

	public View.OnClickListener getListener() {
		return listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Provider p = getItem(position);
		ArrayList<Note> notes = GlobalDataManager.getInstance().getNotes(p.getName());
		 
		View v;
		if (convertView == null)
		{
			// this.style is handed to the view as the array resource for its colors and text
			// sizes.
			v = new ProviderDisruptionView(getContext(), p, notes, this.style);
			((ProviderDisruptionView) v).setOnClickListener(listener);
			v.setPadding(5, 5, 5, 10);
		}
		else 
		{
			((ProviderDisruptionView)convertView).setProvider(p, notes);
			convertView.setOnClickListener(listener);
			// A recycled row must be measured again, because its height depends on how the new
			// name wraps.
			convertView.requestLayout();
			convertView.setPadding(5, 5, 5, 10);
			v  = convertView;
		}
		
		return v; 
	}

	public void setViewOnClickListener(View.OnClickListener listener)
	{
		this.listener = listener;  
	}
}

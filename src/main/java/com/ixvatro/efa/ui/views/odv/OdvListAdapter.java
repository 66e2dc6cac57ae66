/*
 * Holds ODV suggestions for display as OdvView rows and drops null entries and those of type
 * "unknown". Unless the configured sort order is SERVER_ORDER, add keeps the entries sorted by
 * falling match quality and then by name; otherwise entries stay in arrival order. Header entries
 * are shown but are neither enabled nor clickable, both through isEnabled and through the click
 * listener set during binding.
 */
package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;

public class OdvListAdapter extends ArrayAdapter<Odv>
{
    private View.OnClickListener listener = null;
    private String sortOder = null ;

    public OdvListAdapter(Context context) {
        super(context,0);
        // Read once from AppConfig; a later setSortOder affects only the adds that come after it.
        sortOder = AppConfig.getInstance().OdvSuggest_SortedBy ;
    }

    @Override
    public void add(Odv odv)
    {

        // The type check calls getType on every non-null entry, so an ODV whose type is null
        // throws here.
        if (odv != null && !odv.getType().equals("unknown"))
        {
            boolean added = false ;

            // The comparison ignores case, so any capitalization of SERVER_ORDER disables sorting.
            if (!"SERVER_ORDER".equalsIgnoreCase(this.sortOder))
            {
                for (int i=0; i<getCount(); i++)
                {
                    Odv o = getItem(i);
                    // Einfügen nach matchQuality ODER (bei gleichem matchQuality) nach Name
                    if (odv.getMatchQuality()>o.getMatchQuality() || (
                            odv.getMatchQuality()==o.getMatchQuality() && odv.getName().compareTo(o.getName())<0))
                    {
                        // Inserts before the first entry it outranks. Example: with [A at quality
                        // 900, C at 800], adding B at 800 passes A (800 < 900), then ties with C
                        // and sorts before it by name, which gives [A, B, C].
                        insert(odv, i);
                        added = true;
                        break;
                    }
                }
            }

            if (!added)
                super.add(odv);
        }
    }

    /**
     * Skips the ordering but keeps the same null and "unknown" filter.
     */
    public void addUnfiltered(Odv odv) {
        if (odv != null && !odv.getType().equals("unknown"))
            super.add(odv);
    }

	/**
	 * False makes the ListView ask isEnabled, which turns off header rows.
	 */
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	public View.OnClickListener getListener()
    {
		return listener;
	}


	public String getSortOder() {
		return sortOder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Odv odv = getItem(position);
		 
		View v;
		if (convertView == null)
		{
			v = new OdvView(this.getContext(), R.layout.odv_view);
			((OdvView) v).setOdv(odv);
			((OdvView) v).setPadding(0, 5, 0, 5);

			// A new header row simply gets no listener.
			if (!odv.getType().equals(Odv.TYPE_HEADER))
				((OdvView) v).setOnClickListener(listener);
		}
		else 
		{
			((OdvView)convertView).setOdv(odv);
			// A recycled view that switches to a header loses its previous listener.
			if (!odv.getType().equals(Odv.TYPE_HEADER))
				convertView.setOnClickListener(listener);
			else
			{
				convertView.setOnClickListener(null);
				convertView.setClickable(false);
			}

			convertView.setPadding(0, 5, 0, 5);
			convertView.requestLayout();
			
			v  = convertView;
		}

		return v;
	}

	@Override
	public boolean isEnabled(int position) {
		// Positions outside the list count as disabled instead of failing in getItem.
		if (position < 0 || position >= this.getCount())
			return false;
		
		Odv odv = getItem(position);
		return !odv.getType().equals(Odv.TYPE_HEADER);
	}

	public void setSortOder(String sortOder) {
		this.sortOder = sortOder;
	}

	public void setViewOnClickListener(View.OnClickListener listener)
	{
		this.listener = listener;  
	}

	
}

package unnamed;

import android.annotation.SuppressLint;
import android.util.Log;
import android.widget.Filter;

import java.util.ArrayList;

/**
 * Keeps items whose display name starts with the typed text, ignoring case.
 */
class SingleFieldPlaceFilter extends Filter {
	final SingleFieldPlaceAdapter adapter;
	
	SingleFieldPlaceFilter(SingleFieldPlaceAdapter adapter) {
		this.adapter = adapter;
	}
	@Override
	@SuppressLint("DefaultLocale")
	protected FilterResults performFiltering(CharSequence prefix) {
		// Replaces the adapter's list from the filter's worker thread while the UI may still be
		// reading it.
		adapter.filteredItems = new ArrayList<Waypoint>();
		for (Object object : adapter.originalItems) {
			Waypoint waypoint = (Waypoint)object;
			String value = waypoint.getDisplayName().toLowerCase();
			Log.d ("OrtsaufloesungAdapterEinfeld", "compare: " + value + "-" + prefix);
			// An empty prefix matches every item; a null prefix throws on toString.
			if (value.startsWith(prefix.toString().toLowerCase())) {
				adapter.filteredItems.add(waypoint);
			}
		}
		FilterResults results = new FilterResults();
		results.count = adapter.filteredItems.size();
		results.values = adapter.filteredItems;
		return results;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
	    // The results object is not used; the adapter list was already swapped during filtering.
	    adapter.notifyDataSetChanged();		
	}

}

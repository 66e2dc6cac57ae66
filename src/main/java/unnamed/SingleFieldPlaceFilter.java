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
		// Builds a new list on the filter's worker thread; the adapter's list is swapped when
		// results are published.
		ArrayList<Waypoint> filtered = new ArrayList<Waypoint>();
		for (Object object : adapter.originalItems) {
			Waypoint waypoint = (Waypoint)object;
			String value = waypoint.getDisplayName().toLowerCase();
			Log.d ("OrtsaufloesungAdapterEinfeld", "compare: " + value + "-" + prefix);
			// An empty prefix matches every item; a null prefix throws on toString.
			if (value.startsWith(prefix.toString().toLowerCase())) {
				filtered.add(waypoint);
			}
		}
		FilterResults results = new FilterResults();
		results.count = filtered.size();
		results.values = filtered;
		return results;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
	    // Swaps the adapter list on the UI thread with the list built during filtering.
	    adapter.filteredItems = (ArrayList<Waypoint>) results.values;
	    adapter.notifyDataSetChanged();		
	}

}

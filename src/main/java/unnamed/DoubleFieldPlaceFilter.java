package unnamed;

import android.util.Log;
import android.widget.Filter;

import java.util.ArrayList;

/**
 * Ignores the constraint and reads both EditTexts directly, from the filter's worker thread.
 */
class DoubleFieldPlaceFilter extends Filter {
	final DoubleFieldPlaceAdapter adapter;
	
	DoubleFieldPlaceFilter(DoubleFieldPlaceAdapter adapter) {
		this.adapter = adapter;
	}
	@Override
	protected FilterResults performFiltering(CharSequence prefix) {
		// Cleared first, so the adapter shows an empty list if filtering throws midway.
		adapter.filteredItems = new ArrayList<Waypoint>();
		
		ArrayList<Waypoint> cityFiltered = new ArrayList<Waypoint>();
		for (Object object : adapter.originalItems) {
			Waypoint waypoint = (Waypoint)object;
			String value = waypoint.getOrt().toLowerCase(adapter.locale);
			Log.d ("OrtsaufloesungAdapterZweifeld", "compare: " + value + "-" + adapter.cityField.getText().toString().toLowerCase(adapter.locale));
			// Stage one keeps items whose city starts with the city field text; an empty field
			// keeps all.
			if (value.startsWith(adapter.cityField.getText().toString().toLowerCase(adapter.locale))) {
				cityFiltered.add(waypoint);
			}
		}
		
		for (Waypoint waypoint : cityFiltered) {
			// Stage two narrows by street prefix; a null point throws here.
			String value = waypoint.getPoint().toLowerCase(adapter.locale);
			Log.d ("OrtsaufloesungAdapterZweifeld", "compare: " + value + "-" + adapter.streetField.getText().toString().toLowerCase(adapter.locale));
			if (value.startsWith(adapter.streetField.getText().toString().toLowerCase(adapter.locale))) {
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
	    // Results are ignored because filteredItems was already replaced on the adapter.
	    adapter.notifyDataSetChanged();		
	}

}

/*
 * Narrows the adapter's full Waypoint list in two passes. The first pass keeps waypoints whose
 * place name starts with the city field's text, and the second pass keeps those whose point text
 * starts with the street field's text. Both sides are lowercased with the adapter's locale.
 * Matching uses the two fields' current text rather than the prefix argument. publishResults puts
 * the survivors into the adapter's shown list and refreshes it.
 */
package unnamed;

import android.util.Log;
import android.widget.Filter;

import java.util.ArrayList;

class DoubleFieldPlaceFilter extends Filter {
	final DoubleFieldPlaceAdapter adapter;
	
	DoubleFieldPlaceFilter(DoubleFieldPlaceAdapter adapter) {
		this.adapter = adapter;
	}
	@Override
	protected FilterResults performFiltering(CharSequence prefix) {
		// Built locally and handed to the adapter on the UI thread in publishResults.
		ArrayList<Waypoint> filtered = new ArrayList<Waypoint>();
		
		// For example, city text "ber" keeps "Berlin" and "Bergen"; an empty street text then
		// keeps both, since every string starts with "".
		ArrayList<Waypoint> cityFiltered = new ArrayList<Waypoint>();
		for (Object object : adapter.originalItems) {
			Waypoint waypoint = (Waypoint)object;
			String value = waypoint.getOrt().toLowerCase(adapter.locale);
			Log.d ("OrtsaufloesungAdapterZweifeld", "compare: " + value + "-" + adapter.cityField.getText().toString().toLowerCase(adapter.locale));
			if (value.startsWith(adapter.cityField.getText().toString().toLowerCase(adapter.locale))) {
				cityFiltered.add(waypoint);
			}
		}
		
		// Only city matches are checked here, so a waypoint must match both prefixes to survive.
		for (Waypoint waypoint : cityFiltered) {
			String value = waypoint.getPoint().toLowerCase(adapter.locale);
			Log.d ("OrtsaufloesungAdapterZweifeld", "compare: " + value + "-" + adapter.streetField.getText().toString().toLowerCase(adapter.locale));
			if (value.startsWith(adapter.streetField.getText().toString().toLowerCase(adapter.locale))) {
				filtered.add(waypoint);
			}
		}
		FilterResults results = new FilterResults();
		results.count = filtered.size();
		results.values = filtered;
		return results;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
	    // The adapter shows an empty list if filtering threw midway and left no values.
	    adapter.filteredItems = results.values != null ? (ArrayList<Waypoint>) results.values : new ArrayList<Waypoint>();
	    // Makes the list redraw with the new count and rows.
	    adapter.notifyDataSetChanged();		
	}

}

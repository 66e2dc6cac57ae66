/*
 * Adapts a string array for a drop-down list. When hideFirstItem is set, the first entry collapses
 * to an invisible zero-height row in the opened drop-down. It can still appear as the closed
 * spinner's selection, but it cannot be picked from the list.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class HiddenFirstArrayAdapter extends ArrayAdapter {

	private final boolean hideFirstItem;
	final ChangePersonalDataFragment owner;

	HiddenFirstArrayAdapter(ChangePersonalDataFragment owner, Context context, int textViewResourceId, String[] objects, boolean hideFirstItem) {
		super(context, textViewResourceId, objects);
		this.owner = owner;
		this.hideFirstItem = hideFirstItem;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v;
		if (this.hideFirstItem && (position == 0)) {
			// A new view is built each time for the hidden row.
			TextView tv = new TextView(getContext());
			v = tv;
			tv.setMaxHeight(0);
			tv.setVisibility(View.GONE);
		}
		else {
			// convertView is passed as null, so a recycled hidden TextView is never reused for a
			// visible row.
			v = super.getDropDownView(position, null, parent);
		}

		// Hide scrollbar, this does not prevent scrolling
		parent.setVerticalScrollBarEnabled(false);
		return v;
	}

}

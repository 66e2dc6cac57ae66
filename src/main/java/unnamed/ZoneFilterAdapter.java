package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import de.norlalin.htd.android.lib.R;

import java.util.List;

/**
 * List of zone names with one icon for all rows; its filter narrows the list to the names that
 * start with the typed text.
 */
class ZoneFilterAdapter extends ArrayAdapter {

	private final int iconRes;

	ZoneFilterAdapter(Context context, List zones, int iconRes) {
		// R.layout.menu_row must hold txt_title, where ArrayAdapter writes each item's text, and
		// img_user, which getView fills with the icon.
		super(context, R.layout.menu_row, R.id.txt_title, zones);
		this.iconRes = iconRes;
	}

	/**
	 * Throws ClassCastException if the list holds anything but strings.
	 */
	public String textAt(int position) {
		return (String) getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		((ImageView) row.findViewById(R.id.img_user)).setImageResource(iconRes);
		return row;
	}
}

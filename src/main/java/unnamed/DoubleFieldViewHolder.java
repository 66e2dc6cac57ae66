/*
 * Caches a row's name view, detail view and icon in the row's tag, so getView can skip view
 * lookups when the row is reused.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

class DoubleFieldViewHolder {
	final DoubleFieldPlaceAdapter adapter;
	DoubleFieldViewHolder(DoubleFieldPlaceAdapter adapter) {
		this.adapter = adapter;
	}
	public TextView nameText;
	public TextView detailText;
	public ImageView icon;
}

/*
 * Caches a row's text and icon views in the row tag, for reuse by getView.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

class SingleFieldViewHolder {
	final SingleFieldPlaceAdapter adapter;
	SingleFieldViewHolder(SingleFieldPlaceAdapter adapter) {
		this.adapter = adapter;
	}
	public TextView text;
	public ImageView icon;
}

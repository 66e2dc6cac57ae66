/*
 * Holds a favourites row's views so FavoritesAdapter can refill a recycled row without looking
 * them up again.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
	public TextView title;
	public TextView subtitle;
	public TextView details;
	public TextView largeText;
	public ImageView icon;
	final FavoritesAdapter adapter;

	public ViewHolder(FavoritesAdapter adapter) {
		this.adapter = adapter;
	}
}

/*
 * Holds an info row's text and icon views, found by ConnectionListAdapter.getView.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

class InfoRowHolder
{
	public TextView info;
	public ImageView icon;
    final ConnectionListAdapter adapter;

    InfoRowHolder(ConnectionListAdapter adapter)
    {
    	this.adapter = adapter;
    }
}

/*
 * Holds the first row's views, found once in ConnectionListAdapter.getView and filled by
 * bindFirstRow.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

class FirstRowHolder
{
	public ImageView icon;
    public TextView startTime;
    public TextView startTimeDifference;
    public TextView startName;
    public ImageView liveIcon;
    final ConnectionListAdapter adapter;

    FirstRowHolder(ConnectionListAdapter adapter)
    {
    	this.adapter = adapter;
    }
}

/*
 * Holds the last row's views, found once in ConnectionListAdapter.getView and filled by
 * bindLastRow.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

class LastRowHolder
{
    public ImageView icon;
    public TextView arrivalTime;
    public TextView arrivalTimeDifference;
    public TextView destinationName;
    public ImageView liveIcon;
    final ConnectionListAdapter adapter;

    LastRowHolder(ConnectionListAdapter adapter)
    {
    	this.adapter = adapter;
    }
}

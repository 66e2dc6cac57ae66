/*
 * Holds a change row's arrival and departure times, differences and live icons plus its station
 * name, found in ConnectionListAdapter.getView and filled by bindChangeRow.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

class ChangeRowHolder
{
    public TextView departureTime;
    public ImageView departureLiveIcon;
    public TextView departureDifference;
    public TextView arrivalTime;
    public TextView arrivalDifference;
    public TextView stationName;
    public ImageView arrivalLiveIcon;
    final ConnectionListAdapter adapter;

    ChangeRowHolder(ConnectionListAdapter adapter)
    {
    	this.adapter = adapter;
    }
}

/*
 * Holds a via row's views plus viaIndex, the position in the segment's via list that bindViaRow
 * shows.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

class ViaRowHolder
{
    public ImageView icon;
    public TextView arrivalTime;
    public TextView arrivalTimeDifference;
    public TextView destinationName;
    public int viaIndex;
    public ImageView liveIcon;
    final ConnectionListAdapter adapter;



    ViaRowHolder(ConnectionListAdapter adapter)
    {
       this.adapter= adapter;
    }
}

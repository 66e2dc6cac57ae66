/*
 * Holds a vehicle row's views, found in ConnectionListAdapter.getView and filled by
 * bindVehicleRow.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

class VehicleRowHolder
{
    public ImageView icon;
    public TextView type;
    public TextView direction;
    public ImageView mapAvailableIcon;
    final ConnectionListAdapter adapter;

    VehicleRowHolder(ConnectionListAdapter adapter)
    {
    	this.adapter = adapter;
    }
}

/*
 * Feeds a list of Waypoint rows, each showing a display name and an icon, and narrows them by one
 * typed prefix through SingleFieldPlaceFilter. The full list lives in originalItems and the shown
 * list in filteredItems. The filter scans the first list and replaces the second. getCount,
 * getItem and getView read only the shown list, and updateItems points both fields at one given
 * list.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.List;

public class SingleFieldPlaceAdapter extends ArrayAdapter implements Filterable {

    List originalItems = new ArrayList<Waypoint>();
    List filteredItems = new ArrayList<Waypoint>();
	private final Context context;

    
    public SingleFieldPlaceAdapter(Context context, List values) {
        super(context, R.layout.htd_2zeilen_mit_icon, values);
        this.context = context;
        // The constructor copies the elements into its own lists, so later changes to the caller's
        // list do not show here. updateItems, by contrast, adopts the given list itself.
        originalItems.addAll(values);
        filteredItems.addAll(values);
    }

    public Waypoint getItemAt(int position) {
    	Waypoint result = null;
    	
    	// Returns null for a position at or past the shown size; for example, position 3 with
    	// three items gives null.
    	if (filteredItems.size() > position) {
    		result = (Waypoint) filteredItems.get(position);
    	}
        return result;
    }
    public void updateItems(List values) {
        originalItems = values;
        filteredItems = values;
		notifyDataSetChanged();
    }

    
    @Override
    public int getCount() {
    	// A null shown list counts as zero rows.
    	return filteredItems != null ? filteredItems.size() : 0;
    }

    // part of Filterable interface
    public Filter getFilter() {
        // A new filter bound to this adapter is built on each call.
        Filter filter = new SingleFieldPlaceFilter(this);
        return filter;
    } 
    
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d ("OrtsaufloesungAdapterEinfeld", "getView()");
    	SingleFieldViewHolder holder;
    	
    	// A recycled row reuses its tagged holder, so only a fresh row is inflated and has its
    	// views looked up.
    	if (convertView == null) {
    		holder = new SingleFieldViewHolder(this);
    		LayoutInflater inflater = LayoutInflater.from(context); 
            convertView = inflater.inflate(R.layout.htd_1zeile_mit_icon, null);
            holder.text = (TextView) convertView.findViewById(R.id.text1);
            holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
            convertView.setTag(holder);
    	} else {
    		holder = (SingleFieldViewHolder) convertView.getTag();
    	}

        Waypoint place = getItemAt(position);
        // When the item is null, the row keeps whatever text and icon it showed before.
        if (place != null) {
            holder.text.setText(place.getDisplayName());
            holder.icon.setImageResource(place.getIconRes());
        }

        return convertView;
    }

}

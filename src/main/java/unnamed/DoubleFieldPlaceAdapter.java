/*
 * Feeds a list of Waypoint rows, each showing a place name, a detail line and an icon, and narrows
 * them by the text of two fields through DoubleFieldPlaceFilter. The adapter keeps the full list
 * in originalItems and the shown list in filteredItems. The filter scans the full list against
 * both fields and writes its survivors into filteredItems. getCount, getItem and getView all read
 * only filteredItems, and updateItems resets both lists to one new list.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.List;
import java.util.Locale;

public class DoubleFieldPlaceAdapter extends ArrayAdapter implements Filterable {

    /**
     * The full list the filter scans; rows never read it directly.
     */
    List originalItems;
    /**
     * The rows shown; it is replaced wholesale by the filter or by updateItems.
     */
    List filteredItems;
	private final Context context;
	/**
	 * The filter reads these fields' current text on each pass.
	 */
	EditText cityField = null; 
	EditText streetField = null; 

	Locale locale =  Locale.getDefault();
    
    /**
     * Both lists start as the same list object, so every value shows until a filter runs.
     */
    public DoubleFieldPlaceAdapter(Context context, List values, EditText city, EditText street) {
        super(context, R.layout.htd_2zeilen_mit_icon, values);
        this.context = context;
        originalItems = values;
        filteredItems = values;
        cityField = city;
        streetField = street;
    }

    public Waypoint getItemAt(int position) {
    	Waypoint result = null;
        // There is no bounds check, so position must be below getCount().
        result = (Waypoint) filteredItems.get(position);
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
    
	@Override
	public Filter getFilter() {
        // A new filter bound to this adapter is returned on each call.
        return new DoubleFieldPlaceFilter(this);
	}

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d ("OrtsaufloesungAdapterZweifeld", "getView()");
    	DoubleFieldViewHolder holder;
    	
    	// A recycled row reuses the holder stored in its tag, so findViewById runs only when a row
    	// is first inflated.
    	if (convertView == null) {
    		holder = new DoubleFieldViewHolder(this);
    		LayoutInflater inflater = LayoutInflater.from(context); 
            convertView = inflater.inflate(R.layout.htd_2zeilen_mit_icon, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.text1);
            holder.detailText = (TextView) convertView.findViewById(R.id.text2);
            holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
            convertView.setTag(holder);
    	} else {
    		holder = (DoubleFieldViewHolder) convertView.getTag();
    	}

        Waypoint place = getItemAt(position);
        holder.nameText.setText(place.getOrt());
        // Shows "..." when the waypoint has no point text.
        holder.detailText.setText(StringUtils.isNotEmpty(place.getPoint()) ? place.getPoint() : "...");
        holder.icon.setImageResource(place.getIconRes());

        return convertView;
    }

}

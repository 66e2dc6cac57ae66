/*
 * List adapter that draws saved favourite profile records as rows of the favourites list, reusing
 * row views through a holder stored in each view's tag. Each row's title joins the first
 * "#"-separated part of the display name with the tariff name looked up in the shared database by
 * the record's kvp id. The record type then picks the icon and chooses between the three-line
 * layout and the single large label. The active kvp id is read from the "HTD" preferences once,
 * when the adapter is built.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.List;

public class FavoritesAdapter extends ArrayAdapter {
	Context context;
	/**
	 * Active kvp id from the "HTD" preferences, or -1 when none is stored; read only in the
	 * constructor, so a later change needs a new adapter.
	 */
	int activeKvp;
	
	public FavoritesAdapter(Context context, List objects, int resId){
	    super(context, resId, objects);
	    this.context = context;
	    
		final SharedPreferences prefs = context.getSharedPreferences("HTD", Context.MODE_PRIVATE); 
		activeKvp = prefs.getInt("ACTIVE_KVP", -1); 
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder = null;
	    // A new row is inflated only when no recycled view is passed in; the holder goes into the
	    // view tag so later calls skip the five findViewById lookups.
	    if (convertView == null) {
	        holder = new ViewHolder(this);
	        LayoutInflater inflater = LayoutInflater.from(context);
	        convertView = inflater.inflate(R.layout.favoriten_listitem, null);
	        holder.title = (TextView)convertView.findViewById(R.id.text1);
	        holder.subtitle = (TextView)convertView.findViewById(R.id.text1a);
	        holder.details = (TextView)convertView.findViewById(R.id.text2);
	        holder.icon = (ImageView)convertView.findViewById(R.id.imageView1);
	        holder.largeText = (TextView)convertView.findViewById(R.id.text_large);
	        convertView.setTag(holder);
	    }
	    else {
	        holder = (ViewHolder) convertView.getTag();
	    }
	    ProfileRecord record = (ProfileRecord)getItem(position);
	    final HandyTicketDatabase htdDB = HandyTicketDatabase.getInstance(getContext());
		// Tariff record for this favourite's kvp id, fetched again on every getView call; its name
		// is appended to the title.
		KvpRecord kvpName = htdDB.getTarif(record.getKvpId()); 
		
		// display name parts are separated by "#"
		String[] labels = record.getDispName().split("#");
		
		holder.title.setText(labels[0] + " - " + kvpName.getName());
		// Example: display name "Hbf#Zone A" gives title "Hbf - <tariff name>" and subtitle "Zone
		// A"; a name without "#" leaves the subtitle blank.
		holder.subtitle.setText((labels.length > 1) ? labels[1] : "");
		// Every "#" in the description becomes ", ", so "A#B#C" is shown as "A, B, C".
		holder.details.setText(record.getDescription().replaceAll("#", ", "));
		
		// The large label holds only the first name part and is visible only for type 4. Types
		// other than 1, 2 and 4 set no icon or visibility, so a recycled row keeps the state of
		// whatever it showed before.
		holder.largeText.setText(labels[0]);
		
		// display icon according to entry type
		switch (record.getType()) {
		// Ticketkauf
		case 1: {
			holder.icon.setImageResource(R.drawable.ic_ticketkauf);
			holder.title.setVisibility(View.VISIBLE);
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.details.setVisibility(View.VISIBLE);
			holder.largeText.setVisibility(View.GONE);
			break;
		}
		// Verbindungssuche
		case 2: {
			holder.icon.setImageResource(R.drawable.ic_verbindungen);
			holder.title.setVisibility(View.VISIBLE);
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.details.setVisibility(View.VISIBLE);
			holder.largeText.setVisibility(View.GONE);
			break;
		}
		// Abfahrtsmonitor
		case 4: {
			// Type 4 rows hide the three-line layout and show only the large label; types 1 and 2
			// do the opposite.
			holder.icon.setImageResource(R.drawable.ic_haltestelle);
			holder.title.setVisibility(View.GONE);
			holder.subtitle.setVisibility(View.GONE);
			holder.details.setVisibility(View.GONE);
			holder.largeText.setVisibility(View.VISIBLE);
			break;
		}
		}
	    
	    return convertView;
	}
}

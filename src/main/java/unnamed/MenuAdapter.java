/*
 * Builds rows for a menu list holding two kinds of item. Organisation rows get a region icon and
 * text style depending on whether their kvp id equals the active one. OrganisationListEntry rows
 * get a fixed icon and a trailing entry drawable. Inflated rows are reused through a MenuRowHolder
 * stored as the view's tag.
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

public class MenuAdapter extends ArrayAdapter
{
  Context context;
  /**
   * Read once in the constructor, with -1 when unset, so no row is marked as selected then. A
   * later change needs a new adapter.
   */
  int activeKvp;

  public MenuAdapter(Context context, List items, int textViewResourceId)
  {
    super(context, textViewResourceId, items);
    this.context = context;
    SharedPreferences s = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
    this.activeKvp = s.getInt("ACTIVE_KVP", -1);
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    MenuRowHolder holder;
    // A new row inflates the layout and keeps its views in a holder. A recycled row resets its
    // compound drawables, because entry rows add a right-hand drawable that would otherwise remain
    // on an organisation row.
    if (convertView == null) {
      holder = new MenuRowHolder(this);
      LayoutInflater inflater = LayoutInflater.from(this.context);
      convertView = inflater.inflate(R.layout.menu_row, null);
      holder.title = ((TextView)convertView.findViewById(R.id.txt_title));
      holder.icon = ((ImageView)convertView.findViewById(R.id.img_user));
      holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      convertView.setTag(holder);
    } else {
      holder = (MenuRowHolder)convertView.getTag();
      holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
    Object item = getItem(position);
    if ((item instanceof Organisation)) {
      Organisation o = (Organisation)item;
      holder.title.setText(o.getName());
      holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      int kvp;
      try {
        kvp = o.getKvpId();
        // A negative id skips the icon and text-style update, leaving whatever the recycled view
        // last showed.
        if (kvp >= 0)
          if (this.activeKvp == kvp) {
            holder.icon.setImageResource(R.drawable.ic_region_fav);
            holder.title.setTextAppearance(getContext(), R.style.itemSelectedText);
          }
          else
          {
            holder.title.setTextAppearance(getContext(), R.style.itemText);
            // Rows other than the active one show whether the region is available.
            if (o.isAvailable())
              holder.icon.setImageResource(R.drawable.ic_region_yes);
            else
              holder.icon.setImageResource(R.drawable.ic_region_no);
          }
      }
      catch (NumberFormatException ex) {
      }
    } else if ((item instanceof OrganisationListEntry)) {
      OrganisationListEntry o = (OrganisationListEntry)item;
      holder.title.setText(o.getName());
      holder.icon.setImageResource(R.drawable.ic_region_no);
      holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eintrag, 0);
    }
    return convertView;
  }
}

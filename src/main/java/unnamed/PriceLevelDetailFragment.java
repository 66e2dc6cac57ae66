/*
 * PriceLevelFragment with all behaviour inherited; it adds no members.
 */
package unnamed;

import android.widget.AdapterView;

public class PriceLevelDetailFragment extends PriceLevelFragment implements
		AdapterView.OnItemClickListener {

}

/*
 * HtdSelectFragment constructed with type 0, logging under "SelectPv"; selection behaviour
 * inherited.
 */
package unnamed;

import android.widget.AdapterView;

public class PvSelectFragment extends HtdSelectFragment implements
		AdapterView.OnItemClickListener {


	public PvSelectFragment() {
		super(0);
	}

	@Override
	protected String getLogTag() {
		return "SelectPv";
	}
}

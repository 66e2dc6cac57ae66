/*
 * HtdSelectFragment constructed with type 2, logging under "SelectTime"; all selection behaviour
 * inherited.
 */
package unnamed;

import android.widget.AdapterView;

public class TimeSelectFragment extends HtdSelectFragment implements
		AdapterView.OnItemClickListener {

	public TimeSelectFragment() {
		super(2);
	}

	@Override
	protected String getLogTag() {
		return "SelectTime";
	}
}

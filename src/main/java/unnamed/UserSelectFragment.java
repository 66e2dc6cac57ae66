/*
 * HtdSelectFragment constructed with type 3, logging under "SelectUser"; all selection behaviour
 * inherited.
 */
package unnamed;

import android.widget.AdapterView;

public class UserSelectFragment extends HtdSelectFragment implements
		AdapterView.OnItemClickListener {

	public UserSelectFragment() {
		super(3);
	}

	@Override
	protected String getLogTag() {
		return "SelectUser";
	}
}

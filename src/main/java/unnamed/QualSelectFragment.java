/*
 * HtdSelectFragment constructed with type 5, logging under "SelectQual"; all selection behaviour
 * inherited.
 */
package unnamed;

import android.widget.AdapterView;

public class QualSelectFragment extends HtdSelectFragment implements
		AdapterView.OnItemClickListener {

	public QualSelectFragment() {
		super(5);
	}

	@Override
	protected String getLogTag() {
		return "SelectQual";
	}
}

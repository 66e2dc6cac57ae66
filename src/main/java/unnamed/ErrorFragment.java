package unnamed;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

/**
 * Screen shown when a function cannot be shown or a process failed: the error text, nothing else.
 */
public class ErrorFragment extends BaseFragment {

	@Override
	protected String getLogTag() {
		return "Fehler";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the side effects of super are used. Its returned view is dropped in favour of the
		// plain text view.
		super.onCreateView(inflater, container, savedInstanceState);

		TextView text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER);
		// These values are pixels, not dp.
		text.setPadding(16, 16, 16, 16);
		text.setText(R.string.msg_FehlerVerarb);
		return text;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The title is set on every resume, not only when the view is created.
		showPage(getString(R.string.title_Fehler));
	}
}

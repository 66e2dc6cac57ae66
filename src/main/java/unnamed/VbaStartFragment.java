/*
 * Sets up location input for the journey start with the current start point, then stores the first
 * start match as the start and returns the getHandler(10) fragment.
 */
package unnamed;

import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.R;

/**
 * Workflow (starteingabe), location input
 */
public class VbaStartFragment extends LocationInputFragment {

	/** {@inheritDoc} */
	@Override
	protected String getLogTag() {
		return "VBAStart";
	}

	/** {@inheritDoc} */
	@Override
	public void setupLayout() {
		super.initFromVbaConfig(getString(R.string.title_Start), 1, JourneySearch.getStartPoint());
	}

	/** {@inheritDoc} */
	@Override
	protected Fragment createResultFragment() {
		// Only the first match is used, so the result list must not be empty.
		JourneySearch.setStart((Waypoint) JourneySearch.getStartResults().elementAt(0));
		return JourneySearch.getHandler(10);
	}

}

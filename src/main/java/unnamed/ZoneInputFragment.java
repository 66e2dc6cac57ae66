/*
 * Entry screen for the start zone when buying a ticket, built on LocationInputFragment.
 * createResultFragment restores the shared ticket selection from the optional "currTicket"
 * argument, takes the first search result as the start point and sets it as the selection's zone
 * waypoint before resolving the next fragment.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.R;

public class ZoneInputFragment extends LocationInputFragment {

	@Override
	protected String getLogTag() {
		return "InputZone";
	}

	@Override
	public void setupLayout() {
		super.initForTicketKauf(getString(R.string.title_Start), 1, null);
	}

	@Override
	protected Fragment createResultFragment() {
		Bundle bundle = getArguments();
		String currTicket = null;
		if (bundle != null) {
			currTicket = bundle.getString("currTicket");
		}

		if (currTicket != null) {
			FragmentRouter.getTicketSelection().load(currTicket);
		}

		// The first start result is used as the start point, so that list must hold at least one
		// result here.
		JourneySearch.setStart((Waypoint) JourneySearch.getStartResults().elementAt(0));
		FragmentRouter.getTicketSelection().setZoneWaypoint(JourneySearch.getStartPoint());

		Fragment fragment = FragmentFactory.resolveFragment(null, this);
		return fragment;
	}
}

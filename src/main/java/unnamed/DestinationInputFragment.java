/*
 * Entry screen for the journey destination when buying a ticket, built on LocationInputFragment.
 * After the base view is built, removeCurrentPoint is called on it. createResultFragment restores
 * the shared ticket selection from the optional "currTicket" argument. It then copies the first
 * search result into JourneySearch as the destination, sets that point as the selection's
 * to-waypoint and resolves the next fragment.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.R;

public class DestinationInputFragment extends LocationInputFragment {

	@Override
	protected String getLogTag() {
		return "InputZiel";
	}

	@Override
	public void setupLayout() {
		super.initForTicketKauf(getString(R.string.title_Ziel), 1, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		removeCurrentPoint();

		return v;
	}

	@Override
	protected Fragment createResultFragment() {
		Bundle bundle = getArguments();
		String currTicket = null;
		if (bundle != null) {
			currTicket = bundle.getString("currTicket");
		}

		// Without a "currTicket" argument the shared selection is left as it is, not reset.
		if (currTicket != null) {
			FragmentRouter.getTicketSelection().load(currTicket);
		}

		// The first entry of getStartResults becomes the destination even on this screen, so that
		// list must hold at least one result here.
		JourneySearch.setDestination((Waypoint) JourneySearch.getStartResults().elementAt(0));
		FragmentRouter.getTicketSelection().setToWaypoint(JourneySearch.getDestPoint());

		return FragmentFactory.resolveFragment(null, this);
	}
}

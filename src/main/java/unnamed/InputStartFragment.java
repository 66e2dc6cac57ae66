package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.R;

public class InputStartFragment extends LocationInputFragment {

	@Override
	protected String getLogTag() {
		return "InputStart";
	}

	@Override
	public void setupLayout() {
		initForTicketKauf(this.getString(R.string.title_Start), 1, null);
	}
	
	@Override
	protected Fragment createResultFragment() {
		// Tarifcode aus den Argumenten ins Ticket-Objekt übernehmen
		Bundle args = getArguments();
		String aktTicket = null;
		if (args != null)
			aktTicket = args.getString("currTicket");
		if (aktTicket != null)
			FragmentRouter.getTicketSelection().load(aktTicket);
				
		//  gewaehlten waypoint uebernehmen
		JourneySearch.setStart((Waypoint) JourneySearch.getStartResults().elementAt(0));

		//   gib die eingabe ans ticket obj weiter
		TicketParams selt = FragmentRouter.getTicketSelection();
		// The start point must be set after setStart, so that it reads the waypoint chosen just
		// above.
		selt.setFromWaypoint(JourneySearch.getStartPoint());
		
		// zeige die naechste seite an
		Fragment next = FragmentFactory.resolveFragment(null, this);
		return next;
	}
}

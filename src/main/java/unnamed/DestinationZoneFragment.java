/*
 * Zone picker for parameter type 8, optionally with a given source mode.
 */
package unnamed;

public class DestinationZoneFragment extends ZoneFilterFragment {

	public DestinationZoneFragment() {
		super(8);
	}

	public DestinationZoneFragment(int sourceMode) {
		super(8);
		this.sourceMode = sourceMode;
	}
}

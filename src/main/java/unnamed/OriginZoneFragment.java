/*
 * Zone picker for parameter type 7; the second constructor also sets source mode and flags.
 */
package unnamed;

public class OriginZoneFragment extends ZoneFilterFragment {

	public OriginZoneFragment() {
		super(7);
	}

	public OriginZoneFragment(int sourceMode, int[] flags) {
		super(7);
		this.sourceMode = sourceMode;
		this.flags = flags;
	}
}

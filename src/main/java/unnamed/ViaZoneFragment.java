/*
 * Zone picker for type 9, which reads the ticket's zoneFlag.
 */
package unnamed;

public class ViaZoneFragment extends ZoneFilterFragment {
	public ViaZoneFragment() {
		super(9);
	}
}

package unnamed;

import de.norlalin.htd.android.lib.R;

/**
 * Map marker per bike provider of the service stations.
 */
public enum StationType {
	NEXTBIKE("nextbike", R.drawable.map_overlay_nextbike),
	/**
	 * No provider, so forProvider never returns this type; it is only reached by name.
	 */
	NEXTBIKE_NO_BIKE(null, R.drawable.map_overlay_no_bike);

	private final String provider;
	private final int markerRes;

	StationType(String provider, int markerRes) {
		this.provider = provider;
		this.markerRes = markerRes;
	}

	public int getMarkerRes() {
		return markerRes;
	}

	/**
	 * The type for a provider name, ignoring case; null for an unknown provider.
	 */
	public static StationType forProvider(String provider) {
		for (StationType t : values()) {
			// A null argument matches nothing, because equalsIgnoreCase(null) is false.
			if (t.provider != null && t.provider.equalsIgnoreCase(provider)) {
				return t;
			}
		}
		return null;
	}
}

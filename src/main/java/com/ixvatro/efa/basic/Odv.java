package com.ixvatro.efa.basic;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Efa-Odvs (Object-Data-Value) entsprechen Haltestellen, Adressen, POIs...
 */
public class Odv implements Serializable {
	
	private String area = null;
	private String additionalName = null;
	private AdditionalStopInformation additionalStopInformation = new AdditionalStopInformation();
	
	// All ODV properties, that are specific for the EFA-URL, are saved as key-value-pairs in this map.
	private final HashMap<String, String> attributes = new HashMap<String, String>();

	// the available MOTs for this Odv
	private final ArrayList<Integer> availableMots = new ArrayList<Integer>();

	// When this Odv stands for a geographic position (TYPE=coord), this well-defined coordinates are stored here.
	protected double coordX = -1;

	// When this Odv stands for a geographic position (TYPE=coord), this well-defined coordinates are stored here.
	protected double coordY = -1;

	// a description for this Odv, that will be shown in search results
	private String description = null;

	// the diva-platform for this stop
	private String divaPlatform = null;

	// the icon of this Odv; not serialized
	private transient Bitmap icon = null;

	// a unique identifier for this Odv
	private String id = "";

	// indoor instructions for this Odv
	private final ArrayList<TurnInstruction> indoorInstruction = new ArrayList<TurnInstruction>();

	// specifies wether this Odv should be shown in the results view
	private boolean isVisible = true;

	// The URLs for real-time information etc.
	private List<Link> links = new ArrayList<Link>();

	// the MOT, that is typical for this Odv
	private int majorMot = -1;

	// e.g. "WGS84[DD.ddddd]", "DLT84_MOF", "GK_Cassini"
	private String mapName = null;

	// whenever a search for ODVs returns more than one result, the quality of the corresponding match can be given here
	private int matchQuality = 0;

	// the name of the ODV, e.g. "StachusPassage" or "Tauzziehlstraße" or "Bornthal, Bahnhofstraße"
	private String name = null;

	// the international Omc-Code for this Odv's city
	private int omc = -1;

	// the place-ID for this Odv's city
	private int placeID = -1;

	// the place-name for this Odv's city, e.g. "Nürnberg"
	private String placeName = null;

	private long plannedTime = -1;

	// a separate field for platform information
	private String platform = null;

	// a string representation of the platform information, e.g. "Gleis 2" in case of a train station
	private String platformString = null;

	// set when this Odv is an element from a selection problem / locator-area-search
	private int poolIndex = -1;

	private long realTime = -1;

	// a list of the lines, that serve this ODV
	private ArrayList<Line> servingLines = new ArrayList<Line>();

	// a unique identifier across the current MDV-System
	private String statelessID = null;

	// the tags of this ODV
	private final ArrayList<String> tags = new ArrayList<String>();

	// tariff zones for this ODV
	private final ArrayList<String> tariffZones = new ArrayList<String>();

	// specifies the type of this Odv
	private String type = TYPE_ODV_COORD;

	/**
	 * New Odvs start as type "coord" with the default map and coordinates -1/-1, which
	 * hasValidCoordinates treats as unset.
	 */
	public Odv() {
		mapName = DEFAULT_MAP_TYPE;
	}

	public Odv(double x, double y) {
		mapName = DEFAULT_MAP_TYPE;
		setCoords(x, y);
	}

	/**
	 * This constructor uses the given map name as is; it may be null, and distanceTo calls equals
	 * on this Odv's map name.
	 */
	public Odv(String mapName) {
		this.mapName = mapName;
	}

	/**
	 * Adds the specified MOT to the list of available MOTs for this Odv.
	 *
	 * @param mot
	 */
	public void addAvailableMot(int mot) {
		availableMots.add(mot);
	}

	/**
	 * adds a line, that is served by this ODV (e.g. transfer from train to bus)
	 *
	 * @param line
	 */
	public void addServingLine(Line line) {
		this.servingLines.add(line);
	}

	/**
	 * Adds the specified tag to the list of tags for this object. There are predefined tags, e.g.
	 * TAG_DESTINATION, TAG_ORIGIN and TAG_VIA.
	 *
	 * @param tag
	 */
	public void addTag(String tag) {
		tags.add(tag);
	}

	/**
	 * adds a tariff-zone to this ODV
	 *
	 * @param tz
	 */
	public void addTariffZone(String tz) {
		tariffZones.add(tz);
	}

	/**
	 * Creates a clone of this Odv.
	 *
	 * @return The duplicate of this Odv.
	 */
	public Odv copy() {
		// The collections are copied into new lists and maps, but their elements are shared with
		// the original. The icon Bitmap reference is shared too.
		final Odv result = new Odv();
		result.additionalName = additionalName;
		result.attributes.putAll(getAttributes());
		result.availableMots.addAll(getAvailableMots());
		result.coordX = coordX;
		result.coordY = coordY;
		result.description = description;
		result.icon = icon;
		result.id = id;
		result.indoorInstruction.addAll(indoorInstruction);
		result.isVisible = isVisible;
		// getLinks() returns the live list, so this fills the new Odv's own list.
		result.getLinks().addAll(getLinks());
		result.majorMot = majorMot;
		result.mapName = mapName;
		result.matchQuality = matchQuality;
		result.name = name;
		result.omc = omc;
		result.placeID = placeID;
		result.placeName = placeName;
		result.poolIndex = poolIndex;
		result.plannedTime = plannedTime;
		result.platformString = platformString;
		result.realTime = realTime;
		result.statelessID = statelessID;
		result.servingLines.addAll(servingLines);
		result.tags.addAll(tags);
		result.tariffZones.addAll(tariffZones);
		result.platform = platform;
		result.divaPlatform = divaPlatform;
		result.area = area;
		result.additionalStopInformation = additionalStopInformation;
		result.type = type;
		return result;
	}

	/**
	 * copies all properties that are important for the abstract view from the specified other ODV to this ODV
	 * 
	 * @param other
	 */
	public void copyPropertiesOf(Odv other) {
		additionalName = other.additionalName;
		// Attributes, indoor instructions and tags are cleared before copying, so they end up
		// equal to the other Odv's. Links are only appended, so existing links stay and duplicates
		// can build up.
		attributes.clear();
		attributes.putAll(other.getAttributes());
		
		coordX = other.coordX;
		coordY = other.coordY;
		description = other.description;
		icon = other.icon;
		id = other.id;
		indoorInstruction.clear();
		indoorInstruction.addAll(other.indoorInstruction);
		isVisible = other.isVisible;
		getLinks().addAll(other.getLinks());
		majorMot = other.majorMot;
		mapName = other.mapName;
		matchQuality = other.matchQuality;
		name = other.name;
		omc = other.omc;
		placeID = other.placeID;
		placeName = other.placeName;
		poolIndex = other.poolIndex;
		plannedTime = other.plannedTime;
		realTime = other.realTime;
		statelessID = other.statelessID;
		tags.clear();
		tags.addAll(other.tags);
		type = other.type;
	}

	/*
	 * @return false
	 */
	public boolean descriptionIsInteractive() {
		return false;
	}

	public int distanceTo(double coordX, double coordY) {
		final double dx = this.getCoordX() - coordX;
		final double dy = this.getCoordY() - coordY;
		// This is a straight-line distance with no map-name or validity check, truncated to int;
		// for example, dx 3.9 and dy 0 give 3.
		final int dist = (int) Math.sqrt(dx * dx + dy * dy);
		return dist;
	}

	/**
	 * calculates direct distance to the specified other Odv
	 * returns -1 if the two ODVs are not in the same map, or do
	 * not have valid coordinates
	 *
	 * @param other
	 *            the other Odv
	 * @return the distance in meters or -1
	 */
	public int distanceTo(Odv other) {
		// Both maps must match and both Odvs need valid coordinates; otherwise the result is -1.
		// The distance is plain Euclidean in map units, so it reads as meters only in a metric map
		// system; for example, dx 300 and dy 400 give 500.
		if (this.getMapName().equals(other.getMapName()) && this.hasValidCoordinates() && other.hasValidCoordinates()) {
			final double dx = this.getCoordX() - other.getCoordX();
			final double dy = this.getCoordY() - other.getCoordY();
			return (int) Math.sqrt(dx * dx + dy * dy);
		}
		return -1;
	}

	/**
	 * calculates direct distance to the specified other Odv, split into kilometers and remaining meters
	 *
	 * @param other
	 *            the other Odv
	 * @return array of integers {Km, M}
	 */

	public int[] distanceToKmAM(Odv other) {
		// A -1 from distanceTo yields {0, -1}, because Java integer division truncates toward zero
		// and the remainder keeps the sign of the dividend. For example, 2345 gives {2, 345}.
		final int dist = this.distanceTo(other);
		final int km = dist / 1000;
		final int m = dist % 1000;
		return new int[] { km, m };
	}

	@Override
	public boolean equals(Object other) {
		// Equality ignores names. It compares type, ID, coordinates, omc, placeID, poolIndex, map
		// name, place name and stateless ID, following the rules of equalsIgnoreName.
		return other instanceof Odv && equalsIgnoreName((Odv) other);
	}

	/**
	 * checks that the other Odv has the same type as this Odv and additional
	 * ID, SpecialID and coordinates special checks for stops, POIs and crossings
	 *
	 * @param other
	 *            - the other ODV
	 * @return true if the two ODVs seem to be the same
	 */
	public boolean equalsForEFA(Odv other) {
		// The type-specific matches all require the same type: stops and POIs by ID, addresses and
		// streets by ID, placeID and omc, and locations by coordinates. An equal non-null
		// stateless ID, or equal coordinates for coord, singlehouse and current-position types,
		// matches regardless of type.
		final boolean sameType = this.getType().equals(other.getType());

		return sameType
				&& (((this.getType().equals(TYPE_ODV_STOP) || this.getType().equals(TYPE_ODV_ANY_STOP)
						|| this.getType().equals(TYPE_ODV_POI) || this.getType().equals(TYPE_ODV_ANY_POI)
						|| this.getType().equals(TYPE_ODV_POI_AREA) || this.getType().equals(TYPE_ODV_POI_POINT)) && this
						.getID().equals(other.getID()))
						|| ((this.getType().equals(TYPE_ODV_ADDRESS) || this.getType().equals(TYPE_ODV_STREET)) && this
								.getID().equals(other.getID()) && this.getPlaceID() == other.getPlaceID() && this.getOmc() == other
								.getOmc()) || (this.getType().equals(TYPE_ODV_LOCATION) && this.getCoordX() == other.getCoordX() && this
							.getCoordY() == other.getCoordY()))
				|| (this.getStatelessID() != null && other.getStatelessID() != null && this.getStatelessID().equals(other.getStatelessID())) || ((this
						.getType().equals(TYPE_ODV_COORD) || this.getType().equals(TYPE_ODV_SINGLEHOUSE) || this.getType().equals(
						TYPE_ODV_CURRENT_POSITION))
						&& this.getCoordX() == other.getCoordX() && this.getCoordY() == other.getCoordY());
	}

	/**
	 * checks that the other Odv has the same type, ID and coordinates
	 *
	 * @param other
	 *            - the other ODV
	 * @return true if the two ODVs seem to be the same, with the exception of the different names
	 */
	public boolean equalsIgnoreName(Odv other) {
		// A null ID on either side counts as a match. Map name and place name must be null on both
		// sides or equal. The stateless ID is checked only when this Odv has one.
		return other != null
				&& this.getType().equals(other.getType())
				&& (this.getID() == null || other.getID() == null || this.getID().equals(other.getID()))
				&& this.getCoordX() == other.getCoordX()
				&& this.getCoordY() == other.getCoordY()
				&& this.getOmc() == other.getOmc()
				&& this.getPlaceID() == other.getPlaceID()
				&& this.getPoolIndex() == other.getPoolIndex()
				&& (this.getMapName() != null || other.getMapName() == null)
				&& (this.getMapName() == null || other.getMapName() != null)
				&& (this.getMapName() == null || this.getMapName().equals(other.getMapName()))
				&& (this.getPlaceName() != null || other.getPlaceName() == null)
				&& (this.getPlaceName() == null || other.getPlaceName() != null)
				&& (this.getPlaceName() == null || this.getPlaceName().equals(other.getPlaceName()))
				&& (this.getStatelessID() == null || this.getStatelessID().equals(other.getStatelessID()));
	}

	public String getAdditionalName() {
		return additionalName;
	}

	public AdditionalStopInformation getAdditionalStopInformation() {
		return additionalStopInformation;
	}

	public String getArea() {
		return area;
	}

	/**
	 * Returns all attributes of this ODV as key value pairs in a hash map.
	 *
	 * @return the map with the key-value-pairs
	 */
	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public ArrayList<Integer> getAvailableMots() {
		return this.availableMots;
	}

	/**
	 * gets the x or longitude coordinate
	 * 
	 * @return longitude
	 */
	public double getCoordX() {
		return this.coordX;
	}

	/**
	 * gets the y or latitude coordinate
	 * 
	 * @return latitude
	 */
	public double getCoordY() {
		return this.coordY;
	}

	/**
	 * @return the descriptionString
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * gets the diva-platform ID for this stop (when it is a stop)
	 * 
	 * @return either null or the ID as a String
	 */
	public String getDivaPlatform() {
		return divaPlatform;
	}

	/**
	 * Every Odv has two (single line) names, that can have the form "<name>(, <place>)?(<separator><platform-string>)?"
	 * (it is possible, that only one part is missing) How the name is generated, is configurable via the FULL_NAME_PATTERN!
	 *
	 * @return the name of this Odv, maybe including the place and / or platform-string information
	 */
	public String getFullName() {
		String usedFullNameSeparator = FULL_NAME_SEPARATOR;
		String usedFullNamePlatformSeparator = FULL_NAME_PLATFORM_SEPARATOR;
		String fullNamePattern = FULL_NAME_PATTERN;

		// The checks read the configured FULL_NAME_PATTERN, while the replacements work on a local
		// copy. Each missing part clears the shared separator, so an empty name or an empty place
		// drops ", " entirely.
		if (FULL_NAME_PATTERN.contains("<name>")) {
			if (this.getNameWithoutPlatform() == null || this.getNameWithoutPlatform().length() <= 0) {
				// remove the <name>-part and the separator that is connected
				// together with the name
				fullNamePattern = fullNamePattern.replace("<name>", "");
				usedFullNameSeparator = "";
			} else {
				// put in the name
				fullNamePattern = fullNamePattern.replace("<name>", this.getNameWithoutPlatform());
			}
		}

		if (FULL_NAME_PATTERN.contains("<place>")) {
			// This compares getName(), which already carries the platform string, so a stop with a
			// platform never matches its place name here.
			final boolean nameEqualsPlace = this.getName() != null && this.getName().equals(this.getPlaceName());

			if (this.getType().equals(TYPE_ODV_POSTCODE) || this.getPlaceName() == null
					|| this.getPlaceName().length() <= 0 || nameEqualsPlace) {
				// remove the <place>-part and the separator that is connected
				// together with the place
				fullNamePattern = fullNamePattern.replace("<place>", "");
				usedFullNameSeparator = "";
			} else {
				// check, if there are parts of the name, that equals the place-name
				boolean showPlaceName = true;
				if (this.getName() != null) {
					// The name is split on single spaces, and an exact token equal to the place
					// name suppresses the place. For example, "Bahnhof Regensburg" with place
					// "Regensburg" renders without a repeated place. A multi-word place never
					// matches a single token.
					final String nameParts[] = this.getName().split(" ");
					for (final String element : nameParts) {
						if (element.equals(this.getPlaceName())) {
							// don't show the place-name, because we already
							// have a full-name like "Rudolphplatz, Regensburg"
							showPlaceName = false;
						}
					}
				}

				if (showPlaceName) {
					// put in the place
					fullNamePattern = fullNamePattern.replace("<place>", this.getPlaceName());
				} else {
					// remove the <place>-part and the separator that is
					// connected together with the place
					fullNamePattern = fullNamePattern.replace("<place>", "");
					usedFullNameSeparator = "";
				}
			}
		}

		if (FULL_NAME_PATTERN.contains("<platform>")) {
			if (this.getPlatformString() == null || this.getPlatformString().length() <= 0) {
				// remove the <platform>-part and the separator that is
				// connected together with the platform-string
				fullNamePattern = fullNamePattern.replace("<platform>", "");
				// Only the platform separator is cleared here; the name/place separator is
				// unaffected.
				usedFullNamePlatformSeparator = "";
			} else {
				// put in the platform-string
				fullNamePattern = fullNamePattern.replace("<platform>", this.getPlatformString());
			}
		}

		// everything's set, return it
		return fullNamePattern.replace("<separator>", usedFullNameSeparator).replace("<platformseparator>",
				usedFullNamePlatformSeparator);
	}

	/**
	 * this is the same sort of getter like getFullName, but it uses FULL_NAME_PATTERN_WITHOUT_PLATFORM,
	 * so that the string is built from name, place and place-separator.
	 *
	 * @return the name of this Odv without the platform-specific part
	 */
	public String getFullNameWithoutPlatform() {
		String usedFullNameSeparator = FULL_NAME_SEPARATOR;
		String fullNamePattern = FULL_NAME_PATTERN_WITHOUT_PLATFORM;

		// The guards test FULL_NAME_PATTERN, but the replacements apply to
		// FULL_NAME_PATTERN_WITHOUT_PLATFORM. The two patterns must therefore share their <name>
		// and <place> tokens.
		if (FULL_NAME_PATTERN.contains("<name>")) {
			if (this.getNameWithoutPlatform() == null || this.getNameWithoutPlatform().length() <= 0) {
				// remove the <name>-part and the separator that is connected
				// together with the name
				fullNamePattern = fullNamePattern.replace("<name>", "");
				usedFullNameSeparator = "";
			} else {
				// put in the name
				fullNamePattern = fullNamePattern.replace("<name>", this.getNameWithoutPlatform());
			}
		}

		if (FULL_NAME_PATTERN.contains("<place>")) {
			if (this.getType().equals(TYPE_ODV_POSTCODE) || this.getPlaceName() == null
					|| this.getPlaceName().length() <= 0
					|| (this.getNameWithoutPlatform() != null && this.getNameWithoutPlatform().equals(this.getPlaceName()))) {
				// remove the <place>-part and the separator that is connected
				// together with the place
				fullNamePattern = fullNamePattern.replace("<place>", "");
				usedFullNameSeparator = "";
			} else {
				// check, if there are parts of the name, that equals the place-name
				boolean showPlaceName = true;
				if (this.getNameWithoutPlatform() != null) {
					final String nameParts[] = this.getNameWithoutPlatform().split(" ");
					for (final String element : nameParts) {
						if (element.equals(this.getPlaceName())) {
							// don't show the place-name, because we already have a full-name like "Rudolphplatz, Regensburg"
							showPlaceName = false;
						}
					}
				}

				if (showPlaceName) {
					// put in the place
					fullNamePattern = fullNamePattern.replace("<place>", this.getPlaceName());
				} else {
					// remove the <place>-part and the separator that is connected together with the place
					fullNamePattern = fullNamePattern.replace("<place>", "");
					usedFullNameSeparator = "";
				}
			}
		}

		// everything's set, return it
		return fullNamePattern.replace("<separator>", usedFullNameSeparator);
	}

	/**
	 * This is the same sort of getter like getFullName, but it uses a given full-name-pattern and separator instead of the configured ones.
	 *
	 * @param patternToUse
	 *            - the pattern to use, e.g. &lt;place&gt;&lt;separator&gt;&lt;name&gt;
	 * @param separatorToUse
	 *            - the string, that separates name and place
	 * @return the Odv's name, according to the given pattern
	 */
	public String getFullNameWithPattern(String patternToUse, String separatorToUse) {

		String usedFullNameSeparator = separatorToUse;
		String fullNamePattern = patternToUse;

		if (patternToUse.contains("<name>")) {
			if (this.getNameWithoutPlatform() == null || this.getNameWithoutPlatform().length() <= 0) {
				// remove the <name>-part and the separator that is connected
				// together with the name
				fullNamePattern = fullNamePattern.replace("<name>", "");
				usedFullNameSeparator = "";
			} else {
				// put in the name
				fullNamePattern = fullNamePattern.replace("<name>", this.getNameWithoutPlatform());
			}
		}

		// Unlike the other full-name getters, this one does no token-by-token place check; it only
		// compares the name and the place name as whole strings.
		if (patternToUse.contains("<place>")) {
			if (this.getType().equals(TYPE_ODV_POSTCODE) || this.getPlaceName() == null
					|| this.getPlaceName().length() <= 0
					|| (this.getName() != null && this.getName().equals(this.getPlaceName()))) {
				// remove the <place>-part and the separator that is connected
				// together with the place
				fullNamePattern = fullNamePattern.replace("<place>", "");
				usedFullNameSeparator = "";
			} else {
				// put in the place
				fullNamePattern = fullNamePattern.replace("<place>", this.getPlaceName());
			}
		}

		// everything's set, return it
		return fullNamePattern.replace("<separator>", usedFullNameSeparator);
	}

	/**
	 * @return Bitmap-Icon of this ODV
	 */
	public Bitmap getIcon() {
		return icon;
	}

	public String getID() {
		return this.id;
	}

	/** gets a list of indoor instructions to get from the origin of this Odv (the entry point, where the stairs / lifts start) to the destination of this Odv */
	public ArrayList<TurnInstruction> getIndoorInstruction() {
		return indoorInstruction;
	}

	/**
	 * Returns the list of links for this ODV, e.g. DivaLink, RealTimeLink, ... Be aware, that the list returned is the source, so if you want to change
	 * it, do not set a new list via the setLinks method, but modify the given list.
	 *
	 * @return the list, that holds all the links
	 */
	public List<Link> getLinks() {
		return links;
	}
	
	/**
	 * @return MOT-code
	 */
	public int getMajorMot() {
		return majorMot;
	}

	/**
	 * @return mapName - the MDV-coordinate system
	 */
	public String getMapName() {
		return mapName;
	}

	/**
	 * whenever a search for ODVs returns more than one result, the quality of the corresponding match can be given here
	 *
	 * @return
	 */
	public int getMatchQuality() {
		return matchQuality;
	}

	/**
	 * @return the name of this Odv, followed by the platform-string if one is set
	 */
	public String getName() {
		// The platform string is appended after a single space. A null name with a platform set
		// yields "null Gleis 2", because Java string concatenation writes null as "null".
		return platformString != null ? name + " " + platformString : name;
	}

	/**
	 * This method ignores the platform-information completely and returns the pure name of this Odv.
	 *
	 * @return the name of this Odv without platform-information
	 */
	public String getNameWithoutPlatform() {
		return name;
	}

	/**
	 * @return international Omc-Code for this Odv's city
	 */
	public int getOmc() {
		return omc;
	}

	/**
	 * Returns a parameter string, that can be used in an EFA-Api-Call. How this string will be constructed depends on the type of the ODV, and
	 * the given encoding. It may be one of the following strings (but with replaced ID/name/coords):
	 *
	 * for stops: <br/>
	 * name_[usage]=ID&type_[usage]=stop <br/>
	 * for singlehouse/address/coords: <br/>
	 * name_[usage]=X%3AY%3Amap_name%3A...&type_[usage]=coord <br/>
	 *
	 * @param usage
	 *            can e.g. be dm (departure monitor) or tr (trip)
	 * @param encoding
	 *            the charset used for URL-encoding
	 * @return usable parameter string
	 */
	public String getParameterString(final String usage, final String encoding) {
		// With no type there is nothing to select a branch on, so an empty string is returned and
		// the problem is logged.
		if (this.type == null) {
			Log.e("Odv", "Could not generate parameter string, because the type is not set!");
			return "";
		}

		final StringBuffer result = new StringBuffer();
		// A stateless ID takes precedence over every type-specific branch and is always sent as
		// type "any", unless IGNORE_STATELESS_ID is set.
		if (!IGNORE_STATELESS_ID && this.statelessID != null && this.statelessID.length() > 0) {
			// If the named charset is rejected, encoding falls back to the single-argument
			// URLEncoder.encode, which uses the platform default charset.
			try {
				result.append("name_" + usage + "=" + URLEncoder.encode(this.statelessID, encoding));
			} catch (final Exception e) {
				result.append("name_" + usage + "=" + URLEncoder.encode(this.statelessID));
			}
			result.append("&");
			result.append("type_" + usage + "=any");
		} else if (this.type.equals(TYPE_ODV_ANY)) {
			try {
				result.append("name_" + usage + "=" + URLEncoder.encode(this.name, encoding));
			} catch (final Exception e) {
				result.append("name_" + usage + "=" + URLEncoder.encode(this.name));
			}
			result.append("&");
			result.append("type_" + usage + "=any");
		} else if (this.type.equals(TYPE_ODV_CONTACT)) {
			if (placeName != null) {
				try {
					result.append("name_" + usage + "=" + URLEncoder.encode(placeName, encoding));
				} catch (final Exception e) {
					result.append("name_" + usage + "=" + URLEncoder.encode(placeName));
				}
				result.append("&");
			}
			result.append("type_" + usage + "=any");
		} else if (this.type.equals(TYPE_ODV_LOCATOR)) {
			result.append("name_" + usage + "=" + this.getID());
			result.append("&");
			result.append("type_" + usage + "=locator");
			result.append("&");
			result.append("poolIndex_" + usage + "=" + this.poolIndex);
		} else if (this.type.equals(TYPE_ODV_LOCATION)) {
			// "%3A" is the URL-encoded ':' separator. For example, omc 9162000 and placeID 5 give
			// place_dm=placeID%3A9162000%3A5.
			result.append("place_" + usage + "=placeID%3A" + this.getOmc() + "%3A" + this.getPlaceID());
			result.append("&");
			result.append("type_" + usage + "=place");
		} else if (this.type.equals(TYPE_ODV_STREET)) {
			// The empty field between the two separators gives "streetID:<id>::<omc>" once
			// decoded.
			result.append("name_" + usage + "=streetID%3A" + this.getID() + "%3A%3A" + this.getOmc());
			result.append("&");
			result.append("type_" + usage + "=address");
		} else if (this.type.equals(TYPE_ODV_STOP) || this.type.equals(TYPE_ODV_ANY_STOP)) {
			result.append("name_" + usage + "=" + this.getID());
			result.append("&");
			result.append("type_" + usage + "=stop");
		} else if (this.type.equals(TYPE_ODV_BUS_POINT)) {
			result.append("name_" + usage + "=" + this.getID());
			result.append("&");
			result.append("type_" + usage + "=stop");
		} else if ((this.type.equals(TYPE_ODV_POI) || this.type.equals(TYPE_ODV_ANY_POI)) && this.omc != -1) {
			// ein POI mit Ortsangabe wird als poiID behandelt
			result.append("name_" + usage + "=" + this.getID());
			result.append("&");
			result.append("type_" + usage + "=poiID");
			result.append("&");
			result.append("placeInfo_" + usage + "=" + this.omc + "%3A" + this.placeID);
		} else if (this.type.equals(TYPE_ODV_CROSSING) || this.type.equals(TYPE_ODV_POSTCODE)) {
			// Crossings and postcodes send their coordinates, map name and URL-encoded name joined
			// by ':'. For example, x 11.5, y 48.1 and the default map give
			// 11.5%3A48.1%3AWGS84[DD.ddddd]%3A, followed by the name. The map name itself is not
			// encoded.
			result.append("name_" + usage + "=" + this.getCoordX() + "%3A" + this.getCoordY() + "%3A" + this.mapName + "%3A");
			try {
				result.append(URLEncoder.encode(this.name, encoding));
			} catch (final Exception e) {
				result.append(URLEncoder.encode(this.name));
			}
			result.append("&");
			result.append("type_" + usage + "=coord");
		} else if (this.type.equals(TYPE_ODV_ADDRESS) || this.type.equals(TYPE_ODV_BUILDINGNAME)
				|| this.type.equals(TYPE_ODV_SINGLEHOUSE)) {
			result.append("name_" + usage + "=" + this.getCoordX() + "%3A" + this.getCoordY() + "%3A" + this.mapName + "%3A");
			try {
				// Addresses prefix the name with "STRNAME_"; setName strips this prefix again when
				// a name is read back in.
				result.append(URLEncoder.encode("STRNAME_" + this.name, encoding));
			} catch (final Exception e) {
				result.append(URLEncoder.encode("STRNAME_" + this.name));
			}
			result.append("&");
			result.append("type_" + usage + "=coord");
		} else {
			// Every other type, including the default "coord", sends bare coordinates with an
			// empty name field after the trailing separator.
			result.append("name_" + usage + "=" + this.getCoordX() + "%3A" + this.getCoordY() + "%3A" + this.mapName + "%3A");
			result.append("&");
			result.append("type_" + usage + "=coord");
		}
		return result.toString();
	}

	/**
	 * @return the place-ID for this Odv's city
	 */
	public int getPlaceID() {
		return placeID;
	}

	/**
	 * @return the place-name for this Odv's city, e.g. "Nürnberg"
	 */
	public String getPlaceName() {
		return placeName;
	}

	public long getPlannedTime() {
		return plannedTime;
	}

	/**
	 * @return a separate field for platform information, e.g "2"
	 */
	public String getPlatform() {
		return platform;
	}

	/**
	 * @return a string representation of the platform information, e.g. "Gleis 2" in case of a train station
	 */
	public String getPlatformString() {
		return platformString;
	}

	/**
	 * @return the index in the list of possible locations (set when this Odv is an element from a selection problem / locator-area-search)
	 */
	public int getPoolIndex() {
		return poolIndex;
	}

	public long getRealTime() {
		return realTime;
	}

	/**
	 * @return the servingLines
	 */
	public ArrayList<Line> getServingLines() {
		return servingLines;
	}

	/**
	 * @return - EFA-specific stateless ID of this Odv (may be null)
	 */
	public String getStatelessID() {
		return statelessID;
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public ArrayList<String> getTariffZones() {
		return tariffZones;
	}

	/**
	 * @return - the Odv's type, e.g. TYPE_ODV_STOP
	 */
	public String getType() {
		return type;
	}

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier scheme. Each double is folded through its 64-bit pattern as
		// (bits ^ bits>>>32) cast to int.
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(coordX);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(coordY);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((mapName == null) ? 0 : mapName.hashCode());
		result = prime * result + omc;
		result = prime * result + placeID;
		result = prime * result + ((placeName == null) ? 0 : placeName.hashCode());
		result = prime * result + poolIndex;
		result = prime * result + ((type != null) ? type.hashCode() : 0);
		return result;
	}

	/**
	 * checks, if this Odv has a link of the specified type
	 *
	 * @param linkType
	 * @return boolean
	 */
	public boolean hasLinkOfType(String linkType) {
		for (final Link l : links) {
			// Link types are compared ignoring case; a link with a null type throws a
			// NullPointerException here.
			if (l.getType().equalsIgnoreCase(linkType))
				return true;
		}
		return false;
	}

	/**
	 * checks, if this Odv has a tag
	 *
	 * @param tag
	 * @return true if this Odv's tags-list contains the specified tag
	 */
	public boolean hasTag(String tag) {
		return tags.contains(tag);
	}

	/**
	 * @return true if neither x nor y is set to -1 or 0
	 */
	public boolean hasValidCoordinates() {
		// Both -1 (the initial value) and 0 count as unset, so a real coordinate of exactly 0 on
		// either axis is treated as invalid.
		return this.getCoordX() != -1 && this.getCoordY() != -1 && this.getCoordX() != 0 && this.getCoordY() != 0;
	}

	/**
	 * @return isVisible
	 */
	public boolean isVisible() {
		return isVisible;
	}

	/**
	 * @param additionalName
	 */
	public void setAdditionalName(String additionalName) {
		this.additionalName = additionalName;
	}

	/**
	 * @param additionalStopInformation
	 */
	public void setAdditionalStopInformation(AdditionalStopInformation additionalStopInformation) {
		this.additionalStopInformation = additionalStopInformation;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public void setAsLocation(String locationName, int omc, int placeID) {
		this.type = TYPE_ODV_LOCATION;
		this.name = locationName;
		this.omc = omc;
		this.placeID = placeID;
	}

	public void setAsLocator(String locatorName, String locatorID, int locatorPoolIndex) {
		this.type = TYPE_ODV_LOCATOR;
		this.name = locatorName;
		this.id = locatorID;
		this.poolIndex = locatorPoolIndex;
	}

	public void setAsPoi(final String name, final String ID, final int omc, final int placeID) {
		this.type = TYPE_ODV_POI;
		this.name = name;
		this.id = ID;
		this.omc = omc;
		this.placeID = placeID;
	}

	public void setAsStop(final String stopName, final String stopID) {
		this.type = TYPE_ODV_STOP;
		this.name = stopName;
		this.id = stopID;
	}

	public void setCoords(final double coordX, final double coordY) {
		this.coordX = coordX;
		this.coordY = coordY;
	}

	public void setCoordX(double coordX) {
		this.coordX = coordX;
	}

	public void setCoordY(double coordY) {
		this.coordY = coordY;
	}

	/**
	 * @param description
	 *            the String-based description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * sets the diva-platform ID for this stop (when it is a stop)
	 *
	 * @param divaPlatform
	 *            the diva-platform-id to set, or null
	 */
	public void setDivaPlatform(String divaPlatform) {
		this.divaPlatform = divaPlatform;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public void setID(String id) {
		this.id = id;
	}

	/**
	 * Sets the specified list of links as the new links-list for this stop. Please regard to get methods javadoc!
	 *
	 * @param links
	 */
	public void setLinks(List<Link> links) {
		// This replaces the list reference; callers still holding the old list from getLinks()
		// will no longer see changes.
		this.links = links;
	}

	/**
	 * @param majorMot
	 *            the MOT-code
	 */
	public void setMajorMot(int majorMot) {
		this.majorMot = majorMot;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	/**
	 * whenever a search for ODVs returns more than one result, the quality of the corresponding match can be given here
	 *
	 * @param matchQuality
	 *            the matchQuality to set
	 */
	public void setMatchQuality(int matchQuality) {
		this.matchQuality = matchQuality;
	}

	/**
	 * sets the name for this Odv and removes the STRNAME prefix
	 *
	 * @param name
	 */
	public void setName(String name) {
		if (name == null) {
			this.name = null;
		} else {
			// Every "STRNAME_" occurrence is removed. replaceAll treats the argument as a regex,
			// which here contains no special characters.
			this.name = name.replaceAll("STRNAME_", "");
		}
	}

	/**
	 * @param omc
	 *            the Omc-Code of the city, if this Odv is a POI or a whole area of a place (e.g. the park Altstadtpark).
	 */
	public void setOmc(int omc) {
		this.omc = omc;
	}

	/**
	 * @param placeID
	 *            the placeID to set (or -1)
	 */
	public void setPlaceID(int placeID) {
		this.placeID = placeID;
	}

	/**
	 * @param placeName
	 *            the place-name to set (e.g. "Nürnberg", or null)
	 */
	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public void setPlannedTime(long plannedTime) {
		this.plannedTime = plannedTime;
	}

	/**
	 * sets the platform information of this Odv, e.g. the platform-number, if this Odv is a stop
	 *
	 * @param platform
	 *            the platform to set
	 */
	public void setPlatform(String platform) {
		this.platform = platform;
	}

	/**
	 * Sets a string representation of the platform information, e.g. "Gleis 2" in case of a train station.
	 * This will be shown in the odv's name
	 *
	 * @param platformString
	 *            the platformInfo to set
	 */
	public void setPlatformString(String platformString) {
		this.platformString = platformString;
	}

	/**
	 * @param poolIndex
	 *            the index in the list of possible locations (set when this Odv is an element from a selection problem / locator-area-search)
	 */
	public void setPoolIndex(int poolIndex) {
		this.poolIndex = poolIndex;
	}

	public void setRealTime(long realTime) {
		this.realTime = realTime;
	}

	/**
	 * sets the servingLines of this Odv, e.g. for a stop
	 * 
	 * @param servingLines
	 *            the servingLines to set
	 */
	public void setServingLines(ArrayList<Line> servingLines) {
		// The list is shallow-cloned, so later changes to the caller's list do not affect this
		// Odv; the Line elements are shared. Passing null throws a NullPointerException.
		this.servingLines = (ArrayList<Line>) servingLines.clone();
	}

	/**
	 * sets the stateless ID for this Odv
	 *
	 * @param statelessID
	 *            the stateless ID to set (or null)
	 */
	public void setStatelessID(String statelessID) {
		this.statelessID = statelessID;
	}

	/**
	 * @param type
	 *            the Odv's type, e.g. TYPE_ODV_STOP
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @param isVisible
	 *            the isVisible to set
	 */
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	@Override
	public String toString() {
		// The string is built straight from the fields, so the platform string is left out and
		// null values print as "null".
		return "'" + name + "' (" + type + ":" + id + ") at " + coordX + "," + coordY;
	}

	/**
	 * Contains additional departure and arrival times, area and diva-platform of a stop.
	 */
	public class AdditionalStopInformation implements Serializable {
		public long departurePlannedTime = -1;
		public long departureRealTime = -1;

		public long arrivalPlannedTime = -1;
		public long arrivalRealTime = -1;

		public String area = "";
		public String divaPlatform = "";

	}

	// Die folgenden Konstanten dienen der Unterscheidung der
	// unterschiedlichen ODV-Typen

	public static final String TAG_CONTEXT_MENU_PIVOT = "TAG_CONTEXT_MENU_PIVOT";
	public static final String TAG_DESTINATION = "TAG_DESTINATION";
	public static final String TAG_DONT_SAVE_IN_PROFILE = "DONT_SAVE_IN_PROFILE";

	public static final String TAG_INTERCHANGE_POINT = "TAG_INTERCHANGE_POINT";

	public static final String TAG_ORIGIN = "TAG_ORIGIN";

	public static final String TAG_PARKING = "TAG_PARKING";

	public static final String TAG_VIA = "TAG_VIA";

	/** this is the type of a location (a postcode or a city) */
	public static final String TYPE_ODV_LOCATION = "loc";

	/**
	 * The default map-name, that will be used for initializing each Odv. Try to use this for identifying the coordinate system, e.g. "WGS84[DD.ddddd]" ...
	 */
	public static String DEFAULT_MAP_TYPE = "WGS84[DD.ddddd]";

	/** The query-encoding for this server-odv */
	public static String ENCODING = "ISO_8859_1";

	/**
	 * the format of the full-name of this Odv; it can be a combination of the names <name>, <place>, <platform>-string
	 * with <separator>, <platformseparator> as separators
	 */
	public static String FULL_NAME_PATTERN = "<name><separator><place><platformseparator><platform>";
	/**
	 * the format of the full-name of this Odv WITHOUT any platform-information; it can be a combination of the names <name>, <place>, with <separator> as separators
	 */
	public static String FULL_NAME_PATTERN_WITHOUT_PLATFORM = "<name><separator><place>";
	/**
	 * the string, that separates name and place information in a full name
	 */
	public static String FULL_NAME_SEPARATOR = ", ";

	/**
	 * the string, that separates the place-name from the platform-string
	 */
	public static String FULL_NAME_PLATFORM_SEPARATOR = " ";

	/**
	 * If this is true, the stateless ID is ignored when building the parameter string, although it might be set
	 */
	public static boolean IGNORE_STATELESS_ID = false;

	/**
	 * Specifies the type of a stop in a stopList or in a DepartureBoard.
	 */
	public static String TYPE_HEADER = "header";

	/** this is the type of an ODV, that features an address like "Stachusplatz" */
	public static String TYPE_ODV_ADDRESS = "address";

	/**
	 * this is the type of an ODV, that features all kinds of names, like "Stachusplatz" or "Moskau"
	 */
	public static String TYPE_ODV_ANY = "any";

	/**
	 * this is the type of an ODV, that features all kinds of POI names, like "Stachusplatz", "Altstadtschrottplatz" ...
	 */
	public static String TYPE_ODV_ANY_POI = "any_poi";

	/** this is the type of an ODV, that features all kinds of stop names incl. transfer points, sight names, ... */
	public static String TYPE_ODV_ANY_STOP = "any_stop";

	/**
	 * this is the type of an ODV, that features a buildingname like "Rathaus Nürnberg"
	 */
	public static String TYPE_ODV_BUILDINGNAME = "buildingname";

	/**
	 * this is the type of an ODV, that features a bus point
	 */
	public static String TYPE_ODV_BUS_POINT = "bus_point";

	/**
	 * this is the type of an ODV, that features a contact from the address book
	 */
	public static String TYPE_ODV_CONTACT = "contact";

	/**
	 * this is the type of an ODV, that stands for a mere coordinate pair, but which has no name / description
	 */
	public static String TYPE_ODV_COORD = "coord";

	/**
	 * this is the type of an ODV, that features a crossing within a city, like "Stachusplatz / Geschwister-Scholl-Platz"
	 */
	public static String TYPE_ODV_CROSSING = "crossing";

	/**
	 * this is the type of an ODV, that stands for the current gps position
	 */
	public static String TYPE_ODV_CURRENT_POSITION = "current_position";

	/** this is the type of an ODV, that features some location pattern, but no specific locations */
	public static String TYPE_ODV_LOCATOR = "locator";

	/**
	 * this is the type of an ODV, that features a POI like "StachusPassage"
	 */
	public static String TYPE_ODV_POI = "poi";

	/**
	 * this is the type of an ODV, that features a POI-area like "Altstadtpark"
	 */
	public static String TYPE_ODV_POI_AREA = "poi_area";

	/**
	 * this is the type of an ODV, that features a POI-point like "Schwanthalerstr."
	 */
	public static String TYPE_ODV_POI_POINT = "poi_point";

	/**
	 * this is the type of an ODV, that features a postcode / a zipcode
	 */
	public static String TYPE_ODV_POSTCODE = "postcode";

	/**
	 * this is the type of an ODV, that features a single house (street and house number)
	 */
	public static String TYPE_ODV_SINGLEHOUSE = "singlehouse";

	/**
	 * this is the type of an ODV, that features a stop within a city, like "Stachusplatz"
	 */
	public static String TYPE_ODV_STOP = "stop";

	/**
	 * this is the type of an ODV, that features an address like "Stachusplatz"
	 */
	public static String TYPE_ODV_STREET = "street";

}

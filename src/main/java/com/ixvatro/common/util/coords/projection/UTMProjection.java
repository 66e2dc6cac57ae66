/*
 * Converts between geographic coordinates and UTM grid values. It picks a zone, sets the inherited
 * transverse Mercator central meridian and false northing for that zone and hemisphere, and leaves
 * the projection math to the superclass. Going forward, the zone comes from longitude, then the
 * Norway and Svalbard exceptions, then an optional preset zone; the grid result is range-checked
 * afterwards. Going in reverse, the zone comes from the preset or from the easting's millions
 * digit and the hemisphere from the field, and the resulting latitude is checked. Both directions
 * change shared projection parameters right before the superclass call, so calls on one instance
 * must not overlap.
 */
package com.ixvatro.common.util.coords.projection;

import com.ixvatro.common.util.coords.CoordinateOutOfRangeException;
import com.ixvatro.common.util.coords.GeographicalCoordinate;
import com.ixvatro.common.util.coords.GeographicalCoordinateDecimal;
import com.ixvatro.common.util.coords.ellipsoid.Ellipsoid;

public class UTMProjection extends TransverseMercatorProjection {

	
	/**
	 * Constants defining the min/max latitude of projections (in degrees and radians)
	 */
	private static double minLatitude = -80.5;			
	private static double maxLatitude = 84.5; 		
	/**
	 * The radian bounds are derived once when the class loads, for example 84.5 × π/180 ≈ 1.4748
	 * rad.
	 */
	private static double minRadLatitude = minLatitude * Math.PI/180.0;
	private static double maxRadLatitude = maxLatitude * Math.PI/180.0;
	

	/**
	 * Constants defining the min/max easting/northing values of the UTM projection
	 */
	private static double minEeasting = -500000.0;    
	private static double maxEasting = 1500000.0;
	private static double minNorthing = 0.0;
	/**
	 * One northing range serves both hemispheres because southern points are shifted up by a
	 * 10,000,000 m false northing.
	 */
	private static double maxNorthing = 10000000.0;


	
	/**
	 * The UTM projection belonging to the south hemisphere has another false northing. 
	 */
	private UTMHemisphereType hemisphere = UTMHemisphereType.UNKNOWN_HEMISPHERE; 
	
	/**
	 * UTM zone of the projection.
	 */
	private short utmZone = 0;
	
	
	/**
	 * Zone 0 and the unknown hemisphere mean nothing is preset, so the reverse conversion fails on
	 * the hemisphere check.
	 */
	public UTMProjection() {
		super();
	}
	
	
	public UTMProjection(Ellipsoid ellipsoid) {
		// The values 500,000 and 0.9996 are the standard UTM false easting and scale factor, and
		// they are the same for every zone.
		super(ellipsoid, 0.0, 0.0, 500000.0, 0.0, 0.9996);
	}
	
	
	/**
	 * A preset zone makes forward conversions snap to it when it lies within one zone of the
	 * computed one. Reverse conversions use the preset zone instead of reading it from the
	 * easting. The hemisphere is read only by the reverse path.
	 */
	public UTMProjection(Ellipsoid ellipsoid, short utmZone, UTMHemisphereType hemisphere) {
		super(ellipsoid, 0.0, 0.0, 500000.0, 0.0, 0.9996);
		this.utmZone = utmZone;
		this.hemisphere = hemisphere;
	}

	
	
	@Override
	public ProjectionCoordinate convertGeographical2Projection(GeographicalCoordinateDecimal geographicalCoord) {
		
		UTMCoordinate utmCoord = convertGeographical2UTM(geographicalCoord);
		if (utmCoord == null) {
			return null;
		}
		
		// Zone and hemisphere are dropped, so the X value is the bare easting and Y is the
		// northing.
		return new ProjectionCoordinate(utmCoord.getEastValue(), utmCoord.getNorthValue(), utmCoord.getHeight());
	}



	/**
	 * Converts decimal geographical latitude & longitude to UTM projection
	 * @param geographicalCoord input coordinate
	 */
	public UTMCoordinate convertGeographical2UTM(GeographicalCoordinate geographicalCoord) throws IllegalArgumentException {
		
		UTMCoordinate utmCoord = new UTMCoordinate();

		double radLatitude = geographicalCoord.getRadLatitude();
		// Latitude is checked in radians before any projection state is changed.
		if ( radLatitude < minRadLatitude || radLatitude > maxRadLatitude ) {
			throw new CoordinateOutOfRangeException(Double.toString(geographicalCoord.getRadLatitude()), Double.toString(minRadLatitude), Double.toString(maxRadLatitude)); 
		}
		
		double radLongitude = geographicalCoord.getRadLongitude(); 
		if (radLongitude < -3.141592653589793 || radLongitude > 6.283185307179586) {
			throw new CoordinateOutOfRangeException(Double.toString(geographicalCoord.getRadLongitude()), Double.toString(-3.141592653589793), Double.toString(6.283185307179586)); 
		}
		
		// radLongitude muss auf jeden Fall positiv sein 
		if (radLongitude < 0) {
			radLongitude = radLongitude + 6.283185307279586;
		}
		
		// The cast truncates toward zero, so 63.9° gives 63 and -0.5° gives 0. These whole degrees
		// feed only the regional exceptions below.
		long degLatitude = (long)(geographicalCoord.getRadLatitude() * 180.0 / Math.PI);
		long degLongitude = (long)(geographicalCoord.getRadLongitude() * 180.0 / Math.PI);

		short utmZone;

		if (radLongitude < Math.PI) {
			// For longitude 9°, 31 + floor(9/6) gives zone 32. The 1e-10 offset puts an exact
			// boundary such as 12° into the lower zone, 32 rather than 33.
			utmZone =(short) (31 + Math.floor(((radLongitude - 1e-10) * 180.0 / Math.PI) / 6.0));
		} 
		else {
			// A shifted western longitude of 270° gives floor(270/6) − 29 = 16.
			utmZone = (short) (Math.floor(((radLongitude - 1e-10) * 180.0 / Math.PI) /6.0) - 29);
		}

		if(utmZone > 60) {
			utmZone = 1;
		}

		// Special zones for Norway and Svalbard.
		// Norway
		if ( degLatitude > 55 && degLatitude < 64 && degLongitude > -1 && degLongitude < 3 ) {
			// With truncated degrees, the Norway band covers latitudes 56–63. Longitudes 0–2 map
			// to zone 31 and longitudes 3–11 to zone 32.
			utmZone = 31;
		}

		if (degLatitude > 55 && degLatitude < 64 && degLongitude > 2 && degLongitude < 12) {
			utmZone = 32;
		}

		// Svalbard
		if (degLatitude > 71 && degLongitude > -1 && degLongitude < 9) {
			utmZone = 31;
		}
		
		if (degLatitude > 71 && degLongitude > 8 && degLongitude < 21) {
			utmZone = 33;
		}
		
		if (degLatitude > 71 && degLongitude > 20 && degLongitude < 33) {
			utmZone = 35;
		}
		
		if (degLatitude > 71 && degLongitude > 32 && degLongitude < 42) {
			utmZone = 37;
		}

		
		// use predefined utm zone if set.
		if (this.utmZone > 0) {
			if (utmZone == 1 && this.utmZone == 60) {
				utmZone =  this.utmZone;
			} 
			else if (utmZone == 60 && this.utmZone == 1) {
				utmZone =  this.utmZone;
			}
			else if ( (utmZone - 1) <= this.utmZone && this.utmZone <= (utmZone + 1) ) {
				utmZone =  this.utmZone;
			}
			else {
				throw new IllegalArgumentException("UTM zone override failed.");
			}
		}

		if (utmZone >= 31) {
			// The central meridian is zone × 6 − 183 degrees, so zone 32 gives 9° and zone 1 gives
			// −177°.
			this.setRadCentralMeridianLongitude((utmZone * 6 - 183) * Math.PI / 180.0);
		} 
		else {
			this.setRadCentralMeridianLongitude((utmZone * 6 - 183) * Math.PI / 180.0);
		}

		utmCoord.setUtmZone(utmZone);

		if ( radLatitude < 0 ) {
			// These setters change inherited state that the following superclass conversion reads.
			this.setFalseNorthing(10000000.0);
			utmCoord.setHemisphere(UTMHemisphereType.SOUTH_HEMISPHERE);
		} else {
			this.setFalseNorthing(0.0);
			utmCoord.setHemisphere(UTMHemisphereType.NORTH_HEMISPHERE);
		}
		
		// Mercator calculation 
		MercatorCoordinate tmCoord = this.convertGeographical2TransverseMercator(geographicalCoord);
		
		// The result is checked only after projecting, so a rejected point still leaves this
		// instance's meridian and false northing changed.
		if (tmCoord.getEastValue() < minEeasting || tmCoord.getEastValue() > maxEasting) {
			throw new CoordinateOutOfRangeException(Double.toString(tmCoord.getEastValue()), Double.toString(minEeasting), Double.toString(maxEasting));
		}
		
		if (tmCoord.getNorthValue() < minNorthing || tmCoord.getNorthValue() > maxNorthing) {
			throw new CoordinateOutOfRangeException(Double.toString(tmCoord.getNorthValue()), Double.toString(minNorthing), Double.toString(maxNorthing));
		}		
		utmCoord.setNorthValue(tmCoord.getNorthValue());
		utmCoord.setEastValue(tmCoord.getEastValue());
		utmCoord.setHeight(tmCoord.getHeight());
		
		return utmCoord;
	}



	@Override
	public GeographicalCoordinateDecimal convertProjection2Geographical(ProjectionCoordinate projectionCoord) {
		
		short utmZone = this.utmZone;
		double easting = projectionCoord.getXValue();
		if ( utmZone == 0 ) {
			 // When no zone was preset, the zone is read from the millions digit of the easting,
			 // so 32500000 gives zone 32. The zone prefix is then removed from the easting.
			 utmZone = (short)(easting / 1000000.0);
			 easting = easting - utmZone * 1000000.0;
		}
		
		// Only the field supplies the hemisphere. Instances built without it are rejected by the
		// hemisphere check in convertUTM2Geographical.
		UTMHemisphereType utmHemisphere = this.hemisphere;
		
		// The argument order is hemisphere, northing, zone, easting, height.
		UTMCoordinate utmCoord = new UTMCoordinate(utmHemisphere,projectionCoord.getYValue(),utmZone,easting,projectionCoord.getHeight());
		
		return convertUTM2Geographical(utmCoord);
	}
	

	/**
	 * Converts UTM coordinates to decimal geographical latitude & longitude
	 * @param utmCoord input coordinate
	 */
	public GeographicalCoordinateDecimal convertUTM2Geographical(UTMCoordinate utmCoord) throws IllegalArgumentException {
	
		if (utmCoord.getUtmZone() < 1 || utmCoord.getUtmZone() > 60) {
			throw new IllegalArgumentException("utmZone out of range [1-60]");
		}
		
		if (utmCoord.getHemisphere() != UTMHemisphereType.SOUTH_HEMISPHERE && 
			utmCoord.getHemisphere() != UTMHemisphereType.NORTH_HEMISPHERE) {
			throw new IllegalArgumentException("undefined hemisphere");
		}
		
		// check if input easting is valid
		if (utmCoord.getEastValue() < minEeasting || utmCoord.getEastValue() > maxEasting) {
			throw new CoordinateOutOfRangeException(Double.toString(utmCoord.getEastValue()), Double.toString(minEeasting), Double.toString(maxEasting));
		}
		
		// check if input northing is valid
		if (utmCoord.getNorthValue() <  minNorthing || utmCoord.getNorthValue() > maxNorthing) {
			throw new CoordinateOutOfRangeException(Double.toString(utmCoord.getNorthValue()), Double.toString(minNorthing), Double.toString(maxNorthing));
		}		
		
		if (utmCoord.getUtmZone() >= 31) {
			this.setRadCentralMeridianLongitude((utmCoord.getUtmZone() * 6 - 183) * Math.PI / 180.0);
		} 
		else {
			this.setRadCentralMeridianLongitude((utmCoord.getUtmZone() * 6 - 183) * Math.PI / 180.0);
		}

		// Resetting to 0 first stops a false northing left over from an earlier southern call from
		// affecting a northern one.
		this.setFalseNorthing(0.0);	
		if (utmCoord.getHemisphere() == UTMHemisphereType.SOUTH_HEMISPHERE) {
			this.setFalseNorthing(10000000.0);
		}
		
		// MercatorCoordinate takes the northing before the easting.
		MercatorCoordinate tmCoord = new MercatorCoordinate(utmCoord.getNorthValue(), utmCoord.getEastValue(), utmCoord.getHeight());
		GeographicalCoordinateDecimal geographicalCoord = this.convertTransverseMercator2Geographical(tmCoord);

		
		// check that result is in calculation range
		if ( geographicalCoord.getRadLatitude() < minRadLatitude || geographicalCoord.getRadLatitude() > maxRadLatitude ) {
			throw new CoordinateOutOfRangeException(Double.toString(geographicalCoord.getRadLatitude()), Double.toString(minRadLatitude), Double.toString(maxRadLatitude)); 
		} 
		
		return geographicalCoord;
	}
	
}

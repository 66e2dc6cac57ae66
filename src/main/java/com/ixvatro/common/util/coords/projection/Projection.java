/*
 * Abstract base for map projections, with a factory that turns a case-insensitive name into a
 * configured projection for a given ellipsoid. createProjection upper-cases and trims the name,
 * then tests prefixes in a fixed order. It builds a Mercator, transverse Mercator, Gauss-Krüger or
 * UTM instance, and unknown names throw IllegalArgumentException. Subclasses supply the two
 * conversions between geographic and projected coordinates.
 */
package com.ixvatro.common.util.coords.projection;

import com.ixvatro.common.util.coords.GeographicalCoordinateDecimal;
import com.ixvatro.common.util.coords.GeographicalCoordinateDegMinSec;
import com.ixvatro.common.util.coords.GeographicalCoordinateDegMinSecValue;
import com.ixvatro.common.util.coords.ellipsoid.Ellipsoid;

/**
 * This class represents a given Projection
 */
public abstract class Projection {

	public static Projection createProjection(Ellipsoid ellipsoid, String projectionStr) {

		Projection projection = null;
		// A null name throws NullPointerException here.
		projectionStr = projectionStr.toUpperCase().trim();
		if (projectionStr.startsWith("GEOGRAPHICAL")) {
			// Geographical names yield null, so callers must treat a null result as no projection.
			projection = null;
		} else if (projectionStr.startsWith("EPSG3857")) {

			projection = new MercatorProjection(ellipsoid);
		} else if (projectionStr.startsWith("OEBMN")) {

			GeographicalCoordinateDegMinSec centralMeridianCoord;
			if (projectionStr.contains("OEBMNM28")) {
				// The three variants differ only in central meridian (10, 13 or 16 degrees 20
				// minutes east) and in the 150000, 450000 or 750000 argument. All three share
				// -5000000 in the next position.
				centralMeridianCoord = new GeographicalCoordinateDegMinSec(
						new GeographicalCoordinateDegMinSecValue(10, 20, 00.00d),
						new GeographicalCoordinateDegMinSecValue(0, 00, 00.00d),
						00.00d);
				projection = new TransverseMercatorProjection(ellipsoid,
						centralMeridianCoord.getRadLongitude(),
						centralMeridianCoord.getRadLatitude(), 150000d,
						-5000000.0d, 1.0d);
			} else if (projectionStr.contains("OEBMNM31")) {
				centralMeridianCoord = new GeographicalCoordinateDegMinSec(
						new GeographicalCoordinateDegMinSecValue(13, 20, 00.00d),
						new GeographicalCoordinateDegMinSecValue(0, 00, 00.00d),
						00.00d);
				projection = new TransverseMercatorProjection(ellipsoid,
						centralMeridianCoord.getRadLongitude(),
						centralMeridianCoord.getRadLatitude(), 450000d,
						-5000000.0d, 1.0d);
			} else if (projectionStr.contains("OEBMNM34")) {
				centralMeridianCoord = new GeographicalCoordinateDegMinSec(
						new GeographicalCoordinateDegMinSecValue(16, 20, 00.00d),
						new GeographicalCoordinateDegMinSecValue(0, 00, 00.00d),
						00.00d);
				projection = new TransverseMercatorProjection(ellipsoid,
						centralMeridianCoord.getRadLongitude(),
						centralMeridianCoord.getRadLatitude(), 750000d,
						-5000000.0d, 1.0d);
			} else {
				throw new IllegalArgumentException("unknown projection [\'"
						+ projectionStr + "\']");
			}

		} else if (projectionStr.startsWith("ITM")) {

			projection = new TransverseMercatorProjection(ellipsoid,
					-0.13962634015954636d, 0.9337511498169663d, 600000.0d,
					750000.0d, 0.99982d);

		} else if (projectionStr.startsWith("OSGB")) {

			projection = new TransverseMercatorProjection(ellipsoid,
					-0.03490658503988659d, 0.8552113334772214d, 400000.0d,
					-100000.0d, 0.9996012717d);

		} else if (projectionStr.startsWith("GAKR")) {
			short gkZone = 0;
			if (projectionStr.length() > 4) {
				// Digits after the prefix fix the zone, so "gakr3" gives zone 3. Plain "GAKR"
				// keeps 0, so the zone follows each coordinate. Non-numeric text makes
				// Short.decode throw NumberFormatException.
				gkZone = Short.decode(projectionStr.substring(4));
			}
			
			projection = new GaussKruegerProjection(ellipsoid, gkZone);

		} else if (projectionStr.startsWith("UTM")) {

			short utmZone = 0;
			UTMHemisphereType utmHemisphere = UTMHemisphereType.UNKNOWN_HEMISPHERE;
				// An N anywhere in the name selects the northern hemisphere, and the zone is the
				// text between the prefix and the first N, so "UTM32N" gives zone 32 north. Only
				// names without N are checked for S.
				if (projectionStr.lastIndexOf('N') >= 0) {
					utmZone = Short.decode(projectionStr.substring(3, projectionStr.indexOf('N', 3)));
					utmHemisphere = UTMHemisphereType.NORTH_HEMISPHERE;
				} else if (projectionStr.lastIndexOf('S') >= 0) {
					utmZone = Short.decode(projectionStr.substring(3, projectionStr.indexOf('S', 3)));
					utmHemisphere = UTMHemisphereType.SOUTH_HEMISPHERE;

				} else
						throw new IllegalArgumentException("unknown projection [\'"+ projectionStr+ "\']");
			projection = new UTMProjection(ellipsoid, utmZone, utmHemisphere);

		} else if (projectionStr.equals("DMLT")) {
			// Reached only when the name equals DMLT exactly, not by prefix.
			projection = new TransverseMercatorProjection(ellipsoid,
					0.9657488527701956d, 0d, 500000d, 0d, 1d);
		} else {
			throw new IllegalArgumentException("unknown projection [\'"
					+ projectionStr + "\']");
		}
		return projection;
	}

	public abstract ProjectionCoordinate convertGeographical2Projection(
			GeographicalCoordinateDecimal geographicalCoord);

	public abstract GeographicalCoordinateDecimal convertProjection2Geographical(
			ProjectionCoordinate projectionCoord);

}

/*
 * Implements an ellipsoidal Mercator projection in both directions for the instance's ellipsoid.
 * The forward path scales longitude by the equatorial radius and derives northing from an
 * eccentricity-corrected latitude term. The inverse path recovers latitude by fixed-point
 * iteration. Both paths compute eccentricity from the polar and equatorial radii and throw
 * IllegalArgumentException for results outside the limit constants.
 */
package com.ixvatro.common.util.coords.projection;

import com.ixvatro.common.util.coords.GeographicalCoordinateDecimal;
import com.ixvatro.common.util.coords.ellipsoid.Ellipsoid;

/**
 * This class represents Mercator projection
 */
public class MercatorProjection extends Projection {

	/**
	 * Easting limit in metres. Longitude 180 degrees on a 6378137 m radius gives about 20037508,
	 * just inside it.
	 */
	static final double MAX_EASTING = 20100000.0d;
	/**
	 * Latitudes beyond these degree limits are clamped on the forward path and rejected on the
	 * inverse path.
	 */
	static final double MAX_LAT = 89.5d;
	static final double MAX_NORTHING = 35000000.0d;
	static final double MIN_EASTING = -20100000.0d;
	static final double MIN_LAT = -89.5d;
	static final double MIN_NORTHING = -35000000.0d;
	private Ellipsoid ellipsoid;

	/**
	 * @param ellipsoid
	 */
	protected MercatorProjection(Ellipsoid ellipsoid) {
		this.setEllipsoid(ellipsoid);
	}

	private MercatorCoordinate convertGeographical2MercatorCoordinate(
			GeographicalCoordinateDecimal geographicalCoord) {
		MercatorCoordinate coordinate = new MercatorCoordinate();
		double radLongitude = geographicalCoord.getRadLongitude();
		// Easting is a times the longitude in radians, with no central meridian offset.
		coordinate.setEastValue(ellipsoid.getEquatorialRadiusA()
				* radLongitude);
		double radLatitude = geographicalCoord.getRadLatitude();
		// Inputs past the latitude limits are replaced by a fixed radian value, since the northing
		// grows without bound toward the poles.
		if (geographicalCoord.getLatitude() < MIN_LAT) {
			radLatitude = -1.562069680534925;
		}
		if (geographicalCoord.getLatitude() > MAX_LAT) {
			radLatitude = 1.562069680534925;
		}
		double ratio = ellipsoid.getPolarRadiusB()
				/ ellipsoid.getEquatorialRadiusA();
		// Eccentricity is e = sqrt(1 - (b/a)^2). For a = b it is 0, and the correction factor
		// below becomes 1.
		double eccent = Math.sqrt(1.0 - ratio * ratio);
		double com1 = 0.5 * eccent;
		double con = eccent * Math.sin(radLatitude);
		con = Math.pow((1.0 - con) / (1.0 + con), com1);
		// At the equator sin is 0, the factor is 1 and ts = tan(pi/4) = 1, so the northing is -a *
		// ln 1 = 0.
		double ts = Math.tan(0.5 * (Math.PI / 2.0 - radLatitude)) / con;
		coordinate.setNorthValue(0.0
				- ellipsoid.getEquatorialRadiusA()
				* Math.log(ts));
		if (coordinate.getEastValue() < MIN_EASTING
				|| coordinate.getEastValue() > MAX_EASTING)
			throw new IllegalArgumentException(
					"East value out of range [-20100000 - 20100000]");
		if (coordinate.getNorthValue() < MIN_NORTHING
				|| coordinate.getNorthValue() > MAX_NORTHING)
			throw new IllegalArgumentException(
					"North value out of range [-35000000 - 35000000]");
		return coordinate;
	}

	@Override
	public ProjectionCoordinate convertGeographical2Projection(
			GeographicalCoordinateDecimal geographicalCoord) {

		MercatorCoordinate coordinate = convertGeographical2MercatorCoordinate(geographicalCoord);

		return (coordinate == null) ? null
				: new ProjectionCoordinate(coordinate.getEastValue(),
						coordinate.getNorthValue(), coordinate.getHeight());
	}

	private GeographicalCoordinateDecimal convertMercator2GeographicalCoordinate(
			MercatorCoordinate mercatorCoord) {
		GeographicalCoordinateDecimal geographicalCoord = new GeographicalCoordinateDecimal();
		double radLongitude = mercatorCoord.getEastValue()
				/ ellipsoid.getEquatorialRadiusA();
		geographicalCoord.setLongitude(180.0 * radLongitude
				/ Math.PI);
		double ts = Math.exp(-mercatorCoord.getNorthValue()
				/ ellipsoid.getEquatorialRadiusA());
		// The spherical inverse is the starting latitude. The loop reapplies the eccentricity
		// factor at each estimate until a step is at most 1e-9 radians or 15 steps have run, and
		// it keeps whatever estimate it reached.
		double phi = Math.PI / 2.0 - 2.0 * Math.atan(ts);
		double dphi = 1.0d;
		int i = 0;
		double ratio = ellipsoid.getPolarRadiusB()
				/ ellipsoid.getEquatorialRadiusA();
		double eccent = Math.sqrt(1.0 - ratio * ratio);
		double com1 = 0.5 * eccent;
		for (; Math.abs(dphi) > 1e-9 && i < 15; i++) {
			double con = eccent * Math.sin(phi);
			dphi = Math.PI / 2.0 - 2.0
					* Math.atan(ts * Math.pow((1.0 - con) / (1.0 + con), com1))
					- phi;
			phi += dphi;
		}
		geographicalCoord.setLatitude(180.0 * phi / Math.PI);
		if (geographicalCoord.getLatitude() < MIN_LAT
				|| geographicalCoord.getLatitude() > MAX_LAT)
			throw new IllegalArgumentException(
					"North value out of range [-35000000 - 35000000]");
		return geographicalCoord;
	}

	@Override
	public GeographicalCoordinateDecimal convertProjection2Geographical(
			ProjectionCoordinate projectionCoord) {
		// Y is read as northing and X as easting, the order convertGeographical2Projection writes.
		MercatorCoordinate mercatorCoord = new MercatorCoordinate(
				projectionCoord.getYValue(), projectionCoord.getXValue(),
				projectionCoord.getHeight());

		return convertMercator2GeographicalCoordinate(mercatorCoord);
	}

	/**
	 * @return the ellipsoid
	 */
	public Ellipsoid getEllipsoid() {

		return ellipsoid;
	}

	/**
	 * @param ellipsoid
	 *            the ellipsoid to set
	 */
	public void setEllipsoid(Ellipsoid ellipsoid) {
		this.ellipsoid = ellipsoid;
	}

}

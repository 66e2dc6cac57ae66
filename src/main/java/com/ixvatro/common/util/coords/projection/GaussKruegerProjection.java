/*
 * Specialises the transverse Mercator projection to 3-degree Gauss-Krüger zones numbered 0 to 120.
 * Each conversion picks a zone: the fixed one given at construction, or, when that is 0, one
 * derived from the input coordinate. It then rewrites the inherited central meridian and false
 * easting before delegating to the transverse Mercator routines. The instance's state therefore
 * changes with every call.
 */
package com.ixvatro.common.util.coords.projection;

import com.ixvatro.common.util.coords.GeographicalCoordinate;
import com.ixvatro.common.util.coords.GeographicalCoordinateDecimal;
import com.ixvatro.common.util.coords.ellipsoid.Ellipsoid;

public class GaussKruegerProjection extends TransverseMercatorProjection {
	/**
	 * Zone 0 means the zone is chosen per coordinate rather than fixed.
	 */
	private short gkZone = 0;

	public GaussKruegerProjection() {
	}

	public GaussKruegerProjection(Ellipsoid ellipsoid, short gkZone)
			throws IllegalArgumentException {
		// For zones 0 to 60 the central meridian is the zone times 3 degrees; zones above 60 count
		// from -180 degrees. The false easting is the zone in millions plus 500000, so zone 3
		// gives 9 degrees and 3500000.
		super(ellipsoid, (gkZone >= 0 && gkZone <= 60) ? (gkZone * 3.0 * Math.PI / 180.0) : ((-180.0 + (gkZone - 60) * 3.0) * Math.PI / 180.0), 0, 1000000.0 * ((double) gkZone + 0.5), 0.0, 1.0);
		if (gkZone < 0 || gkZone > 120)
			throw new IllegalArgumentException(
					"gkZone is out of range [0-120]");
		this.gkZone = gkZone;
	}

	public GeographicalCoordinateDecimal convertGaussKrueger2Geographical(
			GaussKruegerCoordinate gkCoord) {
		short gkZone = this.gkZone;
		if (gkZone == 0) {
			// The zone is the millions part of the easting: 3512345.0 gives floor(3.512345) = 3.
			gkZone = (short) Math.floor(gkCoord.getRightValue() / 1000000.0);
		}

		if (gkZone < 0 || gkZone > 120)
			throw new IllegalArgumentException(
					"gkZone is out of range [0-120]");

		if (gkZone > 60)
			this.setRadCentralMeridianLongitude((-180.0 + (gkZone - 60) * 3.0) * Math.PI / 180.0);
		else
			this.setRadCentralMeridianLongitude((gkZone * 3.0 * Math.PI / 180.0));

		this.setFalseEasting(1000000.0 * ((double) gkZone + 0.5));

		MercatorCoordinate tmCoord = new MercatorCoordinate(
				gkCoord.getHeightValue(), gkCoord.getRightValue(),
				gkCoord.getHeight());
		return convertTransverseMercator2Geographical(tmCoord);
	}

	public GaussKruegerCoordinate convertGeographical2GaussKrueger(
			GeographicalCoordinate geographicalCoord)
			throws IllegalArgumentException {
		short gkZone = this.gkZone;
		if (gkZone == 0) {
			// Longitudes from 1.5 degrees east truncate (lon + 1.5) / 3, so 10 degrees gives zone
			// 3. Smaller longitudes add 120: -10 degrees gives 117.17, so zone 117, with central
			// meridian -180 + 57 * 3 = -9 degrees.
			if (((geographicalCoord.getRadLongitude() * 180 / Math.PI) >= 1.5))
					gkZone = (short) ((((geographicalCoord.getRadLongitude() * 180 / Math.PI) + 1.5) / 3.0));
			else
				gkZone = (short)((120.0 + (((geographicalCoord.getRadLongitude() * 180 / Math.PI) + 1.5) / 3.0)));
		}

		if (gkZone < 0 || gkZone > 120)
			throw new IllegalArgumentException(
					"gkZone is out of range [0-120]");

		if (gkZone > 60)
			this.setRadCentralMeridianLongitude((-180.0 + (gkZone - 60) * 3.0) * Math.PI / 180.0);
		else
			this.setRadCentralMeridianLongitude((gkZone * 3.0 * Math.PI / 180.0));

		this.setFalseEasting(1000000.0 * ((double) gkZone + 0.5));

		MercatorCoordinate tmCoord = this
				.convertGeographical2TransverseMercator(geographicalCoord);

		return new GaussKruegerCoordinate(tmCoord.getNorthValue(),
				tmCoord.getEastValue(), tmCoord.getHeight());
	}

	@Override
	public ProjectionCoordinate convertGeographical2Projection(
			GeographicalCoordinateDecimal geographicalCoord) {

		GaussKruegerCoordinate gkCoord = convertGeographical2GaussKrueger(geographicalCoord);

		// Right value becomes X and height value Y, the inverse of the mapping in
		// convertProjection2Geographical.
		return (gkCoord == null) ? null : new ProjectionCoordinate(
				gkCoord.getRightValue(), gkCoord.getHeightValue(),
				gkCoord.getHeight());
	}

	@Override
	public GeographicalCoordinateDecimal convertProjection2Geographical(
			ProjectionCoordinate projectionCoord) {

		GaussKruegerCoordinate gkCoord = new GaussKruegerCoordinate(
				projectionCoord.getYValue(), projectionCoord.getXValue(),
				projectionCoord.getHeight());

		return convertGaussKrueger2Geographical(gkCoord);
	}

}

/*
 * Checks the coordinate code against fixed numbers: a WGS84-to-MRCV transform and back, a sign
 * case of degrees, minutes and seconds, and the inverse and direct geodesic solutions on the
 * WGS_1984 ellipsoid. The solutions return their results through one-element arrays used as out
 * parameters.
 */
package com.ixvatro.common.util.coords;

import static org.junit.Assert.assertEquals;

import com.ixvatro.common.util.coords.ellipsoid.Ellipsoid;
import com.ixvatro.common.util.coords.ellipsoid.EllipsoidParameterHelper;
import com.ixvatro.common.util.coords.transformation.Coordinate;
import com.ixvatro.common.util.coords.transformation.CoordinateTransformer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GPS positions (WGS84 degrees) into the map system MRCV, as GlobalDataManager transforms them. */
@RunWith(RobolectricTestRunner.class)
public class CoordinateTransformerTest {

    @Test
    public void wgs84ToMrcvAndBack() {
        CoordinateTransformer toMap = new CoordinateTransformer("WGS84[DD.ddddd]", "MRCV");
        // Longitude goes first as x and latitude second as y, in decimal degrees; each result is
        // checked to within 0.5 m.
        Coordinate map = toMap.transformCoordinate(new Coordinate(15.442, 47.06));
        // spherical Mercator metres, north counted down from 12000000
        assertEquals(1718995.58, map.getX(), 0.5);
        assertEquals(6048126.90, map.getY(), 0.5);

        // Transforming back must recover the input to within 1e-6 degrees, about a tenth of a
        // metre.
        Coordinate back = new CoordinateTransformer("MRCV", "WGS84[DD.ddddd]").transformCoordinate(map);
        assertEquals(15.442, back.getX(), 1e-6);
        assertEquals(47.06, back.getY(), 1e-6);
    }

    @Test
    public void aLongitudeJustWestOfGreenwichStaysWestInDegreesMinutesAndSeconds() {
        GeographicalCoordinateDegMinSec coord = new GeographicalCoordinateDegMinSec();
        // −0.5° has a whole-degree part of 0, which cannot carry a sign, so the sign has to
        // survive elsewhere for the round trip to give −0.5°.
        coord.setRadLongitude(Math.toRadians(-0.5));
        assertEquals(-0.5, Math.toDegrees(coord.getRadLongitude()), 1e-9);
    }

    @Test
    public void theInverseSolutionGivesTheDistanceAndAzimuthsBetweenTwoPoints() {
        Ellipsoid wgs84 = new Ellipsoid(EllipsoidParameterHelper.getEllpipsoidParameter("WGS_1984"));
        // Each array holds one result: the azimuth at the first point, the azimuth at the second
        // point and the distance in metres.
        double[] azimuth1 = {0}, azimuth2 = {0}, distance = {0};
        wgs84.computeInverseSolution(new GeographicalCoordinateDecimal(15.442, 47.06), azimuth1,
                new GeographicalCoordinateDecimal(15.55, 47.12), azimuth2, distance);
        assertEquals(10570.60, distance[0], 0.01);
        assertEquals(50.8344, azimuth1[0], 1e-4);
        // The azimuth at the second point looks back toward the first, so it lies near 50.83 +
        // 180. At 230.91 it differs by about 0.08°, which is how far the geodesic turns along the
        // way.
        assertEquals(230.9135, azimuth2[0], 1e-4);
    }

    @Test
    public void theInverseSolutionGivesTheDistanceAlongAMeridian() {
        Ellipsoid wgs84 = new Ellipsoid(EllipsoidParameterHelper.getEllpipsoidParameter("WGS_1984"));
        double[] azimuth1 = {0}, azimuth2 = {0}, distance = {0};
        wgs84.computeInverseSolution(new GeographicalCoordinateDecimal(15.442, 47.06), azimuth1,
                new GeographicalCoordinateDecimal(15.442, 46.96), azimuth2, distance);
        assertEquals(11117.10, distance[0], 0.01);
        // Going 0.1° due south gives an azimuth of 180 at the start and 0, due north, looking back
        // from the end.
        assertEquals(180.0, azimuth1[0], 1e-9);
        assertEquals(0.0, azimuth2[0], 1e-9);
    }

    @Test
    public void theInverseSolutionGivesTheDistanceBetweenAntipodalPointsOnTheEquator() {
        // The geodesic runs over a pole: twice the meridian quadrant of 10001965.7293 m.
        Ellipsoid wgs84 = new Ellipsoid(EllipsoidParameterHelper.getEllpipsoidParameter("WGS_1984"));
        double[] azimuth1 = {0}, azimuth2 = {0}, distance = {0};
        wgs84.computeInverseSolution(new GeographicalCoordinateDecimal(0.0, 0.0), azimuth1,
                new GeographicalCoordinateDecimal(180.0, 0.0), azimuth2, distance);
        assertEquals(20003931.46, distance[0], 0.01);
    }

    @Test
    public void theDirectSolutionGivesTheBackAzimuthAtTheReachedPoint() {
        Ellipsoid wgs84 = new Ellipsoid(EllipsoidParameterHelper.getEllpipsoidParameter("WGS_1984"));
        GeographicalCoordinateDecimal reached = new GeographicalCoordinateDecimal();
        double[] azimuth2 = {0};
        // Feeding back the inverse test's azimuth and distance at full precision must land on its
        // second point to within 1e-7° and give the same back azimuth.
        wgs84.computeDirectSolution(new GeographicalCoordinateDecimal(15.442, 47.06), 50.83438791721378, reached, azimuth2, 10570.601611968292);
        assertEquals(15.55, reached.getLongitude(), 1e-7);
        assertEquals(47.12, reached.getLatitude(), 1e-7);
        assertEquals(230.9135, azimuth2[0], 1e-4);
    }
}

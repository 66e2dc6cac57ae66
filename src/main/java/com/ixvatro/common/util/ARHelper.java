package com.ixvatro.common.util;

public class ARHelper
{
    private static final double DEG_TO_RAD = Math.PI / 180;

    /**
     * calculates the horizontal offset of a point that is at a certain relative position to the visible area.
     * @param fieldOfView the horizontal field of view (in dgrees)
     * @param viewWidth the width of the visible area (in pixels)
     * @param angle the angle between the center of the visible area, and the point (in degrees)
     * **/
    public static int getPixelOffset(float fieldOfView,int viewWidth, float angle)
    {
        double FoV = fieldOfView * DEG_TO_RAD;
        double gamma = angle * DEG_TO_RAD;

        // Pinhole model: half the width over tan of half the field of view gives the focal length
        // in pixels, e.g. 90 degrees over 800 px gives 400.
        double focalLength = viewWidth / (2 * Math.tan(FoV/2));
        // Cast truncates toward zero; negative angles give negative offsets, and angles near 90
        // degrees overflow int.
        return (int) (focalLength * Math.tan(gamma));
    }
}

/*
 * Holds an Earth-centred X, Y, Z position in metres, with plain getters and setters.
 */
package com.ixvatro.common.util.coords;

/**
 * Earth-centred cartesian coordinates (X, Y, Z) in metres.
 */
public class GeocentricCoordinate {

    /**
     * All three axes start at 0 and the setters take any value without checks.
     */
    private double x;
    private double y;
    private double z;

    public GeocentricCoordinate() {
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }
}

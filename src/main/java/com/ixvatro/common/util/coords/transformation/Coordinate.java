package com.ixvatro.common.util.coords.transformation;

/**
 * A coordinate in a named coordinate definition: x (easting or longitude), y (northing or
 * latitude) and z (height).
 */
public class Coordinate {

    private double x;
    private double y;
    private double z;

    public Coordinate() {
    }

    /**
     * z stays 0 here.
     */
    public Coordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Coordinate(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copies all three values; since they are primitives, the copy is independent of other.
     */
    public Coordinate(Coordinate other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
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

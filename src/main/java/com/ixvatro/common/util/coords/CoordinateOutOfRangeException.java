package com.ixvatro.common.util.coords;

/**
 * Thrown when a coordinate value lies outside the range a projection or transformation accepts.
 * Unchecked, as the transformation methods do not declare it everywhere.
 */
public class CoordinateOutOfRangeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Values come in as strings, so the caller picks the format: ("95", "-90", "90") reads
     * "coordinate value 95 out of range [-90, 90]".
     */
    public CoordinateOutOfRangeException(String value, String min, String max) {
        super("coordinate value " + value + " out of range [" + min + ", " + max + "]");
    }
}

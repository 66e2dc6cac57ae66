package com.ixvatro.common.gpx.exception;

/**
 * A GPX file that cannot be imported. Codes: 1 track outside the bounding box, 2 not parsable,
 * 3 too many track points.
 */
public class GPXException extends Exception {

	private static final long serialVersionUID = 1L;

	public GPXException(int code, String message) {
		// The code is kept only in the message, as "GPX error 2: ...".
		super("GPX error " + code + ": " + message);
	}
}

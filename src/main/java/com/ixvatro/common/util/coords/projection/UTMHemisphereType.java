/*
 * Names a UTM coordinate's hemisphere, or marks it unknown.
 */
package com.ixvatro.common.util.coords.projection;

public enum UTMHemisphereType {
	NORTH_HEMISPHERE,
	SOUTH_HEMISPHERE,
	UNKNOWN_HEMISPHERE;
}

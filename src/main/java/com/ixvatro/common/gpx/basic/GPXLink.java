/*
 * Holds a link's URL and display text as public fields.
 */
package com.ixvatro.common.gpx.basic;

public class GPXLink {
	public String url;
	public String text;
}

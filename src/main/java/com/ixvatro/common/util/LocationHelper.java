package com.ixvatro.common.util;

import java.text.DecimalFormat;

/**
 * Support for handling locations.
 * 
 */
public class LocationHelper {

	/**
	 * Returns a String representation of the given distance in meters.
	 */
	public static String distance2String(double distance)
	{
		// Distances above 1000 m use one decimal in km, so 1234 gives "1.2km" and exactly 1000
		// gives "1000m". Metres are truncated, not rounded.
		String result = "";
		
		if(distance > 1000)
		{
			DecimalFormat df = new DecimalFormat("#.#");
			result = new StringBuilder().append(df.format(0.001 * distance)).append("km").toString();
		}
		else
		{
			result = new StringBuilder().append((int) distance).append("m").toString();
		}
		
		return result;
	}
}

/*
 * Builds, once when the class loads, a static map from ellipsoid names to EllipsoidParameter
 * objects and serves lookups from it. The static block calls init, which takes the name-to-text
 * table from getParameters, parses each "{semiMajorAxis, inverseFlattening}" string into two
 * doubles and stores the result. getEllpipsoidParameter only reads that map.
 */
package com.ixvatro.common.util.coords.ellipsoid;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class EllipsoidParameterHelper {

	private static HashMap<String, EllipsoidParameter> ellipsoidParameterMap = new HashMap<String, EllipsoidParameter>();

	static {

		init();

	}

	/**
	 * Gets specific ellipsoid parameters
	 * 
	 * @param ellipsoidString - String identifying the ellipsoid
	 * @return EllipsoidParameter object
	 */
	public static EllipsoidParameter getEllpipsoidParameter(String ellipsoidString) {

		EllipsoidParameter ellipsoidParameter = null;

		// Unknown names, null included, yield null rather than an exception.
		if (ellipsoidParameterMap.containsKey(ellipsoidString))
			ellipsoidParameter = ellipsoidParameterMap.get(ellipsoidString);

		return ellipsoidParameter;
	}

	/**
	 * Reads out all these constants and puts them into a hashmap
	 */
	private static void init() {

		try {

			/*
			 * Get the parameter strings of all known ellipsoids
			 */
			HashMap<String, String> kvp = getParameters();

			// The map is emptied first, so a repeated call leaves only the entries from
			// getParameters.
			if (!ellipsoidParameterMap.isEmpty()) {

				ellipsoidParameterMap.clear();

			}

			Set<Entry<String, String>> set = kvp.entrySet();
			Iterator<Entry<String, String>> i = set.iterator();

			/*
			 * Iterate through this HashMapSet.
			 */
			while (i.hasNext()) {

				double semiMajorAxis, divF;
				Map.Entry<String, String> me = i
						.next();

				String ellipsoidName = me.getKey();

				String values = me.getValue();
				int subStringStart = values.indexOf('{');
				// Parsing assumes exactly one character between the comma and the second number.
				// For "{6378137.0, 298.257223563}" the first number is cut between '{' and ','.
				// The start then moves onto the space, and the second cut begins one past it,
				// which skips that space.
				int subStringEnd = values.indexOf(',', subStringStart + 1);

				semiMajorAxis = Double.parseDouble(values.substring(
						subStringStart + 1, subStringEnd));
				subStringStart = subStringEnd + 1;
				subStringEnd = values.indexOf('}', subStringStart + 1);

				String divFString = values.substring(subStringStart + 1,
						subStringEnd);

				// The literal MAX_VALUE is mapped to Double.MAX_VALUE instead of being parsed, as
				// the WGS_1984_TO_EPSG3757 entry uses.
				if (divFString.equals("MAX_VALUE"))
					divF = Double.MAX_VALUE;
				else
					divF = Double.parseDouble(divFString);

				EllipsoidParameter parameter = new EllipsoidParameter(
						semiMajorAxis, divF);

				ellipsoidParameterMap.put(ellipsoidName, parameter);

			}
		}

		catch (IllegalArgumentException e) {

			// A NumberFormatException from parseDouble lands here because it extends
			// IllegalArgumentException; entries stored before the failure stay in the map.
			Log.e("CoordTrans", "Importing ellipsoid parameters failed.");
		} catch (Exception e) {

			/*
			 * FALLBACK Log an error in case something went wrong
			 */
			Log.e("CoordTrans", "Could not load ellpisoid parameters!");
		}

	}

	private static HashMap<String, String> getParameters() {

		HashMap<String, String> kvpInfo = new HashMap<String, String>();

		kvpInfo.put("AIRY_1830_GREAT_BRITAIN",
				"{6377563.396, 299.3249753}");
		kvpInfo.put("BESSEL_1841",
				"{6377397.155, 299.15281285}");
		kvpInfo.put("GRS_80", "{6378137.0, 298.257222101}");
		kvpInfo.put("WGS_1984", "{6378137.0, 298.257223563}");

		kvpInfo.put("WGS_1984_TO_EPSG3757", "{6378137.0, MAX_VALUE}");

		return kvpInfo;

	}
}

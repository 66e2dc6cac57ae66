/*
 * Builds a fixed table of coordinate definitions keyed by name when the class is loaded. It does
 * this by parsing a hard-coded string for each name into an MdvCoordinateDefinition. Callers then
 * look definitions up by name, and an unknown name yields null.
 */
package com.ixvatro.common.util.coords.definition;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MdvCoordinateDefinitionHelper {

	
	/**
	 * This map is shared by all callers and is filled only by init.
	 */
	private static HashMap<String, MdvCoordinateDefinition> mdvCoordinateDefinitionMap = new HashMap<String, MdvCoordinateDefinition>();

	
	static {
		
		// Because init runs during class initialization, the map is already filled before any
		// lookup can reach it.
		init();

	}
	
	public static MdvCoordinateDefinition getMDVCoordinateDefinition(String key) {
		
		MdvCoordinateDefinition mdvCoordinateDefinition = null;
		
		// A missing key returns null instead of throwing, so callers must check the result.
		if(mdvCoordinateDefinitionMap.containsKey(key)) {
			mdvCoordinateDefinition = mdvCoordinateDefinitionMap.get(key);
		}
		

		return mdvCoordinateDefinition;
	}
	
	private static void init() {
		
		try {

			 HashMap<String,String> coordinateDefinitions = getCoordinateDefinitions();
			 
			 
			 // The map is cleared first so that running init again cannot leave entries from an
			 // earlier fill.
			 if (!mdvCoordinateDefinitionMap.isEmpty())
				 mdvCoordinateDefinitionMap.clear();
			 
			 
			 for (Map.Entry<String,String> entry : coordinateDefinitions.entrySet()){
				 
				 String key = entry.getKey();
		         String values = entry.getValue();
		         
		         int tempValueStart = 0;
		         int tempValueEnd = 0;
		        
		         // The string is parsed by position, for example "{WGS_1984, NONE, ...}". Here '{'
		         // is at index 0 and the first comma is at index 9, so substring(1, 9) gives
		         // "WGS_1984".
		         tempValueStart = values.indexOf('{');
		         tempValueEnd = values.indexOf(',', tempValueStart+1);
		         String ellipsoid = values.substring(tempValueStart+1, tempValueEnd);
		         
		         // The start moves one past the comma, and the substring starts one further on to
		         // skip the space. Each comma must therefore be followed by exactly one space, or
		         // the first character of the next field is lost. For the example, the start is
		         // 10, the next comma is at 15, and substring(11, 15) gives "NONE".
		         tempValueStart = tempValueEnd+1;
		         tempValueEnd = values.indexOf(',', tempValueStart+1);
		         String transformation= values.substring(tempValueStart+1, tempValueEnd);
		         
		         tempValueStart = tempValueEnd+1;
		         tempValueEnd = values.indexOf(',', tempValueStart+1);
		         String projection= values.substring(tempValueStart+1, tempValueEnd);
		         
		         tempValueStart = tempValueEnd+1;
		         tempValueEnd = values.indexOf(',', tempValueStart+1);
		         // Double.parseDouble throws NumberFormatException on a malformed number. That
		         // exception is an IllegalArgumentException, so it reaches the first catch below.
		         double xOffset= Double.parseDouble(values.substring(tempValueStart+1, tempValueEnd));
		         
		         tempValueStart = tempValueEnd+1;
		         tempValueEnd = values.indexOf(',', tempValueStart+1);
		         double yOffset= Double.parseDouble(values.substring(tempValueStart+1, tempValueEnd));
		         
		         tempValueStart = tempValueEnd+1;
		         tempValueEnd = values.indexOf(',', tempValueStart+1);
		         double xFactor= Double.parseDouble(values.substring(tempValueStart+1, tempValueEnd));
		         
		         tempValueStart = tempValueEnd+1;
		         // The last field ends at '}' instead of at a comma.
		         tempValueEnd = values.indexOf('}', tempValueStart+1);
		         double yFactor= Double.parseDouble(values.substring(tempValueStart+1, tempValueEnd));
		         
		         MdvCoordinateDefinition mdvCoordinateDefinition = new MdvCoordinateDefinition(
		        		 ellipsoid, transformation, projection, xOffset, yOffset,
		        		 xFactor, yFactor);
		         
		         // Each definition is put as soon as it is parsed, so entries parsed before a
		         // failure stay in the map.
		         mdvCoordinateDefinitionMap.put(key, mdvCoordinateDefinition);
		         
			 }

		}
		catch (IllegalArgumentException iae) {
			// Parsing stops at the first bad entry. Because HashMap iteration order is not fixed,
			// which entries were already added is not fixed either.
			Log.e("CoordTrans", "Importing mdv coordinate definitions failed.");
		}
		catch (Exception e) {
			// A missing comma or brace makes indexOf return -1. The substring call then throws
			// StringIndexOutOfBoundsException, which is not an IllegalArgumentException, so it
			// lands here.
			Log.e("CoordTrans", "Could not load mdv coordinate definitions!");
		}

	}
	
	/**
	 * Returns a new map of raw definition strings, keyed by the same names that lookups use.
	 */
	private static HashMap<String,String> getCoordinateDefinitions() {
		
		HashMap<String,String> KvpInfo = new HashMap<String,String>();
	       
		 /*
		  * For each site add a line in following format:
		  * 		<siteName, {ellipsoid, transformation, projection, xOffset, yOffset, xFactor, yFactor}>
		  */
		 KvpInfo.put("WGS_1984"         , "{WGS_1984, NONE, GEOGRAPHICAL, 0.0, 0.0, 1000000.0, 1000000.0}");
		 KvpInfo.put("WGS84[DD.ddddd]"  , "{WGS_1984, NONE, GEOGRAPHICAL, 0.0, 0.0, 1.0, 1.0}");
		 KvpInfo.put("MRCV"             , "{WGS_1984_TO_EPSG3757, NONE, EPSG3857, 0.0, -12000000.0, 1.0, -1.0}");
		 KvpInfo.put("GIP1"             , "{BESSEL_1841, WGS84_TO_BESSEL_1841_AUSTRIA_MGI_1, OEBMNM34, 0.0, -6000000.0, 1.0, -1.0}");
		 KvpInfo.put("VVTT"             , "{BESSEL_1841, WGS84_TO_BESSEL_1841_AUSTRIA_MGI_1, OEBMNM28, 0.0, -1000000.0, 1.0, -1.0}");
		 KvpInfo.put("STVH"             , "{BESSEL_1841, WGS84_TO_BESSEL_1841_AUSTRIA_MGI_1, OEBMNM34, 0.0, -1000000.0, 1.0, -1.0}");
		 KvpInfo.put("GDAV"             , "{WGS_1984, NONE, UTM55S, 4000000.0, -10000000.0, 1.0, -1.0}");
		 KvpInfo.put("MVTT"             , "{BESSEL_1841, BESSEL_1841_TO_WGS84_GERMANY_2, GAKR4, 0.0, -6160000.0, 1.0, -1.0}");
		 KvpInfo.put("NBWT"             , "{BESSEL_1841, BESSEL_1841_TO_WGS84_GERMANY_2, GAKR3, 0.0, -6160000.0, 1.0, -1.0}");
		 KvpInfo.put("NAV2"             , "{BESSEL_1841, BESSEL_1841_TO_WGS84_GERMANY_2, GAKR2, 0.0, -6160000.0, 1.0, -1.0}");
		 KvpInfo.put("NAV3"             , "{BESSEL_1841, BESSEL_1841_TO_WGS84_GERMANY_2, GAKR3, 0.0, -6160000.0, 1.0, -1.0}");
		 KvpInfo.put("NAV4"             , "{BESSEL_1841, BESSEL_1841_TO_WGS84_GERMANY_2, GAKR4, 0.0, -6160000.0, 1.0, -1.0}");
		 KvpInfo.put("NAV5"             , "{BESSEL_1841, BESSEL_1841_TO_WGS84_GERMANY_2, GAKR5, 0.0, -6160000.0, 1.0, -1.0}");
		 KvpInfo.put("TFLV"             , "{AIRY_1830_GREAT_BRITAIN, WGS84_TO_OSGB36_GREAT_BRITAIN_1, OSGB, 0.0, -1000000.0, 1.0, -1.0}");
		 KvpInfo.put("ITMR"             , "{GRS_80, NONE, ITM, 0.0, -1000000.0, 1.0, -1.0}");
		 KvpInfo.put("CCGV"             , "{WGS_1984, NONE, UTM16N, 0.0, -5000000.0, 1.0, -1.0}");
		 KvpInfo.put("MTCV"             , "{WGS_1984, NONE, UTM10N, 0.0, -5000000.0, 1.0, -1.0}");
		 KvpInfo.put("DMGV"             , "{WGS_1984, NONE, DMLT, 0.0, -4000000.0, 1.0, -1.0}");
		 
		// Only init calls this method, and it parses each value in the format shown above.
		return KvpInfo;
	}
	
}

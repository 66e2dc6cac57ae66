/*
 * Loads named Helmert parameter sets once, in the static initializer, from the resource bundle
 * "res.raw.helmert_transformation_parameters". Each property value is parsed into a
 * HelmertTransformationParameter and stored under its property key in a static map.
 * getHelmertTransformationParameter then only looks keys up, so a load failure leaves the map
 * partly filled or empty and lookups return null. Errors are logged, never thrown.
 */
package com.ixvatro.common.util.coords.transformation.helmert;

import android.util.Log;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class HelmertTransformationParameterHelper
{
	
        // helmert transformation parameters by key
	private static HashMap<String,HelmertTransformationParameter> helmertTransformationParameterMap;
	
        // property resource bundle to read helmert transformation parameters
	private static PropertyResourceBundle bundle;
        
        
	static 
	{
                // The map must exist before init runs, because init clears and fills it.
                helmertTransformationParameterMap = new HashMap<String,HelmertTransformationParameter>();
                HelmertTransformationParameterHelper.init();
	}
	
	/**
	 * Returns null for an unknown key and for keys that failed to load.
	 */
	public static HelmertTransformationParameter getHelmertTransformationParameter( String key )
	{
		HelmertTransformationParameter ellipsoidParameter = null;
		
		if( HelmertTransformationParameterHelper.helmertTransformationParameterMap.containsKey( key ) )
		{
			ellipsoidParameter = HelmertTransformationParameterHelper.helmertTransformationParameterMap.get( key );
		}
		
		return ellipsoidParameter;
	}
	
	/**
	 * Creates the map of helmert transformation parameters based on the property file.
	 */
	private static void init()
	{
		
		try 
		{
			
                        // A missing bundle, or one that is not a PropertyResourceBundle, throws
                        // here and ends in the second catch block, leaving the map empty.
                        HelmertTransformationParameterHelper.bundle = (PropertyResourceBundle)ResourceBundle.getBundle( "res.raw.helmert_transformation_parameters" );
			
			// Clearing means a repeated load replaces the entries instead of merging with them.
			if( !HelmertTransformationParameterHelper.helmertTransformationParameterMap.isEmpty() )
				HelmertTransformationParameterHelper.helmertTransformationParameterMap.clear();
			
			// iterate through all parameter sets
			
			for( Enumeration<String> keys = HelmertTransformationParameterHelper.bundle.getKeys(); keys.hasMoreElements();) 
			{
				
                                String key = keys.nextElement();
                                String values = HelmertTransformationParameterHelper.bundle.getString( key );
				
                                // Values must look like "{2, 1.0, 2.0, 3.0, 0.1, 0.2, 0.3, 4.5}".
                                // For the type, '{' is at 0 and the first comma at 2, so
                                // substring(1, 2) gives "2".
                                int subStringStart = values.indexOf( '{' );
                                int subStringEnd = values.indexOf( ',', subStringStart + 1 );
				
                                // Integer.parseInt accepts no spaces, so the type must sit
                                // directly between '{' and the first comma.
                                int type = Integer.parseInt( values.substring( subStringStart + 1, subStringEnd ) );
				
                                // The start moves to the character after the comma, and the
                                // substring starts one position later, so exactly one character,
                                // such as the space in ", ", is skipped before each number.
                                subStringStart = subStringEnd + 1;
                                subStringEnd = values.indexOf( ',', subStringStart + 1 );
				
                                double dX = Double.parseDouble( values.substring( subStringStart + 1, subStringEnd ) );
				
                                subStringStart = subStringEnd + 1;
                                subStringEnd = values.indexOf( ',', subStringStart + 1 );
				
                                double dY = Double.parseDouble( values.substring( subStringStart + 1, subStringEnd ) );
				
                                subStringStart = subStringEnd + 1;
                                subStringEnd = values.indexOf( ',', subStringStart + 1 );
				
                                double dZ = Double.parseDouble( values.substring( subStringStart + 1, subStringEnd ) );
				
                                subStringStart = subStringEnd + 1;
                                subStringEnd = values.indexOf( ',', subStringStart + 1 );
				
                                double rotX = Double.parseDouble( values.substring( subStringStart + 1, subStringEnd ) );
				
                                subStringStart = subStringEnd + 1;
                                subStringEnd = values.indexOf( ',', subStringStart + 1 );
				
                                double rotY = Double.parseDouble( values.substring( subStringStart + 1, subStringEnd ) );
				
                                subStringStart = subStringEnd + 1;
                                subStringEnd = values.indexOf(',', subStringStart + 1 );
				
                                double rotZ = Double.parseDouble( values.substring( subStringStart + 1, subStringEnd ) );
				
                                subStringStart = subStringEnd + 1;
                                // The scale, the eighth value, ends at the closing brace instead
                                // of a comma.
                                subStringEnd = values.indexOf('}', subStringStart + 1 );
				
                                double scale = Double.parseDouble( values.substring( subStringStart + 1, subStringEnd ) );
				
				HelmertTransformationParameter helmertTransformationParameter = new HelmertTransformationParameter( type, dX, dY, dZ, rotX, rotY, rotZ, scale );
				
                                HelmertTransformationParameterHelper.helmertTransformationParameterMap.put( key, helmertTransformationParameter );
				
			}
			
		} 
		catch ( IllegalArgumentException e ) 
		{
			// NumberFormatException is an IllegalArgumentException, so an unreadable number ends
			// here. Entries parsed before it stay in the map, and the remaining keys are skipped.
			Log.e( "CoordTrans", "Importing ellipsoid parameters failed." );
		} 
		catch ( Exception e ) 
		{
			// A missing delimiter makes indexOf return −1 and substring throw
			// StringIndexOutOfBoundsException, which ends here along with bundle loading failures.
			Log.e( "CoordTrans", "Could not load ellpisoid parameters!" );
		}
		
	}

}

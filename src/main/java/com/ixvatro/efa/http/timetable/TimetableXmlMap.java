/*
 * Loads the bundled "timetables.xml" asset once into a map from timetable number to URL and shares
 * it as a lazily created singleton. The first getInstance call creates the instance and parses the
 * asset with a TimetableXmlParser.
 */
package com.ixvatro.efa.http.timetable;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xml.sax.SAXException;

public class TimetableXmlMap
{
	private static TimetableXmlMap instance = null;

	private final HashMap<String, String> timetableMap = new HashMap<String, String>();

	private Context context;

	public static TimetableXmlMap getInstance( Context context )
	{
		// Only the first call's context is kept; contexts passed later are ignored.
		if ( instance == null )
		{
			instance = new TimetableXmlMap( context );
		}
		return instance;
	}

	private TimetableXmlMap()
	{

	}

	private TimetableXmlMap( Context context )
	{
		this.context = context;
		init();
	}

	public HashMap<String, String> getTimetableMap()
	{
		return timetableMap;
	}

	/**
	 * Calling this again parses the file anew, and the parser clears the map first. On an error,
	 * the trace is printed and the map keeps what was parsed up to that point.
	 */
	public void init()
	{
		AssetManager assets = context.getAssets();
		try
		{
			InputStream ims = assets.open( "timetables.xml" );
			TimetableXmlParser parser = new TimetableXmlParser( timetableMap );

			Xml.parse( ims, Xml.Encoding.UTF_8, parser );
		}
		catch ( SAXException e )
		{
			e.printStackTrace();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
	}
}

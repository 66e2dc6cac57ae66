/*
 * A SAX handler that fills a shared map from timetable elements, keyed by each element's "number"
 * attribute with its "url" attribute as the value. The map is cleared when a document starts, so
 * each parse replaces its contents. Only start tags carry data. After abort(), every callback does
 * nothing, including the clearing.
 */
package com.ixvatro.efa.http.timetable;

import android.util.Log;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class TimetableXmlParser extends DefaultHandler
{
	private boolean active = true;

	private Object currentElement;

	private String innerText;

	/**
	 * The caller's map, written in place.
	 */
	private final HashMap<String, String> timetableMap;

	private String currentAttribute;

	public TimetableXmlParser( HashMap<String, String> timetableMap )
	{
		this.timetableMap = timetableMap;
	}

	public void abort()
	{
		this.active = false;
	}

	@Override
	public void characters( char[] ch, int start, int length ) throws SAXException
	{
		if ( this.active )
		{
			super.characters( ch, start, length );
			this.innerText += new String(ch, start, length);
		}
	}

	@Override
	public void endDocument() throws SAXException
	{
		if ( this.active )
		{
			Log.d("Xml Parsing", "Finished Xml parsing for TimetableXML");
			super.endDocument();
		}
	}

	@Override
	public void endElement( String uri, String localName, String qName ) throws SAXException
	{
		if ( this.active )
		{
			super.endElement( uri, localName, qName );

		}
	}

	public boolean isActive()
	{
		return this.active;
	}

	@Override
	public void startDocument() throws SAXException
	{
		if ( this.active )
		{
			super.startDocument();
			// Clearing here means a second parse into the same map leaves no old entries behind.
			this.timetableMap.clear();
			Log.d("Xml Parsing", "Starting Xml parsing for TimetableXML");
		}
	}

	@Override
	public void startElement( String uri, String localName, String name, Attributes attributes ) throws SAXException
	{
		if ( this.active )
		{
			super.startElement( uri, localName, name, attributes );
			this.innerText = "";

			this.currentElement = localName;
			
			// A missing attribute gives a null key or value, which HashMap accepts; a repeated
			// number replaces the earlier URL.
			if(this.currentElement.equals("timetable"))
				this.timetableMap.put(attributes.getValue("number"), attributes.getValue("url"));
		}
	}
}

/*
 * Scans a timetable answer with SAX for the text of a "ur" element whose direct parent is "dl" and
 * keeps it as the file URL. A list of open element names tracks nesting, and the text buffer is
 * cleared at every start tag. abort() turns every callback into a no-op, and TimetableRequest
 * checks isActive() afterwards to decide whether to report a result.
 */
package com.ixvatro.efa.http.timetable;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TimetableResponseHandler extends DefaultHandler
{
	/**
	 * Cleared at each start tag, so at the end of a leaf element it holds only that element's
	 * text.
	 */
	private String innerText;

	private String fileURL;

	private boolean active = true;

	/**
	 * The path of open elements: added at each start tag and removed at its end tag, so the last
	 * entry is the innermost open element.
	 */
	private final List<String> xPath = new LinkedList<String>();
	

	@Override
	public void characters( char[] ch, int start, int length ) throws SAXException
	{
		if ( this.active )
		{
			super.characters( ch, start, length );
			this.innerText += new String( ch, start, length );
		}
	}

	@Override
	public void endDocument() throws SAXException
	{
		if ( this.active )
		{
			super.endDocument();
		}
	}

	@Override
	public void endElement( String uri, String localName, String qName ) throws SAXException
	{
		if ( this.active )
		{
			super.endElement( uri, localName, qName );
			String current = this.xPath.get( this.xPath.size() - 1 );
			String caller = null;

			if ( this.xPath.size() > 1 )
			{
				caller = this.xPath.get( this.xPath.size() - 2 );
			}



			// If several elements match, the last one wins.
			if ( current.equals( "ur" ) && caller.equals( "dl" ) )
			{
				this.fileURL = this.innerText;
			}
			// Popping only after the check keeps the parent visible at index size - 2.
			this.xPath.remove( this.xPath.size() - 1 );

		}
	}

	@Override
	public void startElement( String uri, String localName, String name, Attributes attributes ) throws SAXException
	{
		if ( this.active )
		{
			super.startElement( uri, localName, name, attributes );
			this.innerText = "";
			this.xPath.add( localName );
			
			String caller = null;

			if ( this.xPath.size() > 1 )
			{
				caller = this.xPath.get( this.xPath.size() - 2 );
			}
		}
	}

	public void abort()
	{
		this.active = false;
	}

	public boolean isActive()
	{
		return this.active;
	}

	public String getFileURL()
	{
		return fileURL;
	}
}

/*
 * SAX handler that reads an elevation answer into an ElevationData. It tracks the current element
 * path as a slash-joined string of local names, gathers name/value pairs under /efa/dl/attrs/attr
 * into a map, and takes the image URL from /efa/dl/ur. When the document ends it passes the map to
 * fillFromAttributes and empties the map.
 */
package com.ixvatro.efa.http.elevation;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ElevationRequestResponseHandler extends DefaultHandler
{
	private HashMap<String, String> attributes = new HashMap<String, String>();
	private String xPath = "";

	private final ElevationData elevationData;

	private String currentText;	//Text outside of an xml-tag. [currently unused]
	private String innerText;	//Text inside of an xml-tag
	
	private String attributeName;
	
	private boolean inDataSection;
	
	public ElevationRequestResponseHandler(ElevationData elevationData)
	{
		this.elevationData = elevationData;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		super.characters(ch, start, length);
		
		// Text can arrive in several chunks, so it is appended; startElement resets it, which
		// leaves an element's text complete only for elements without child elements.
		innerText += new String(ch, start, length);
		
	}

	@Override
	public void endDocument() throws SAXException
	{
		super.endDocument();
		elevationData.fillFromAttributes(attributes);
		attributes.clear();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);
			
		// Each value is stored under the name read just before it, so within an attr the n element
		// must come before its v element.
		if (xPath.equals("/efa/dl/attrs/attr/n")) 
		{
			this.attributeName = innerText;		
		}
		else if (xPath.equals("/efa/dl/attrs/attr/v")) 
		{
			
			attributes.put(attributeName, innerText);
		}
		else if (xPath.equals("/efa/dl/ur"))
		{
		    elevationData.setElevationUrl(innerText);
		}		
		
		final StringBuilder sb = new StringBuilder(xPath);
		// Drops the last path segment, so /efa/dl/ur turns back into /efa/dl.
		sb.delete(xPath.lastIndexOf("/"), xPath.length());
		xPath = sb.toString();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		
		xPath += "/" + localName;
		innerText = "";
	}
	
	
}

/*
 * SAX handler that turns the line-list XML into Line objects appended to the caller's list. It
 * keeps the names of the open elements in xPath. startElement clears the collected text and opens
 * a new Line for each li directly under lns. endElement copies the collected text into that Line
 * by element name, adds the Line to the list when its li closes, then pops the path. innerText
 * holds only the text received since the most recent start tag.
 */
package com.ixvatro.efa.http.rop;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ROPResponseHandler extends DefaultHandler {

	private boolean active = true;
	private ArrayList<Line> linesArray = null;
	/**
	 * Stack of open element local names, root first; the last entry is the element being closed.
	 */
	private final List<String> xPath = new LinkedList<String>();
	private String innerText;
	private Line currentLine = null;

	public ROPResponseHandler(ArrayList<Line> linesArray) {
		this.linesArray = linesArray;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (!active) 
			return;
		super.characters(ch, start, length);
		innerText += new String(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		if (!active) 
			return;
		super.endDocument();
	}
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (!active) 
			return;
		super.endElement(uri, localName, qName);
		// The current element is the last path entry; parentTag is its parent, or null at the root.
		String s = xPath.get(xPath.size() - 1);
		String parentTag = null;
		if (xPath.size() > 1) {
			parentTag = xPath.get(xPath.size() - 2);
		}
		if ((s.equals("li")) && (parentTag.equals("lns")))
		{
			linesArray.add(currentLine);
		}
		else if (s.equals("nu"))
		{
			currentLine.setNumber(innerText);
		}
		else if (s.equals("routeDesc"))
		{
			currentLine.setDescription(innerText);
		}
		else if ((s.equals("dct")) && (parentTag.equals("li")))
		{
			currentLine.setDestination(innerText);
		}
		else if (s.equals("stateless"))
		{
			currentLine.setFromEfaID(innerText);
		}
		else if (s.equals("spTr"))
		{
			currentLine.setLineVersion(innerText);
		}
		else if (s.equals("co"))
		{
			//this is a special USAGE
			if (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT ||
				AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT)
				currentLine.setMotType(Integer.parseInt(innerText));
		} else if (s.equals("motType")) 
		{			
			// Exactly one source sets the transport type: co when either ForceUsingTypeAsMOT flag
			// is on, motType otherwise; Integer.parseInt throws NumberFormatException on
			// non-numeric text.
			if (!AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT &&
					!AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT)
				currentLine.setMotType(Integer.parseInt(innerText));
		}

		// Popping keeps xPath matching the open elements, so parentTag stays correct for the next
		// element.
		xPath.remove(xPath.size() - 1);
		
	}
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (!active) 
			return;
		super.startElement(uri, localName, qName, attributes);
		// Reset per start tag so text from earlier elements does not leak into this one's value.
		innerText = "";
		xPath.add(localName);
		String s = null;
		if (xPath.size() > 1) {
			s = xPath.get(xPath.size() - 2);
		}
		// A new Line starts only for li directly under lns, matching the check that adds it to the
		// list on close.
		if (localName.equals("li") && s.equals("lns")) {
			currentLine = new Line();
		}
	}


}

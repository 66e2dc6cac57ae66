/*
 * SAX handler that turns a stop-finder XML response into Odv objects appended to a list supplied
 * by the caller. It tracks the open element path as a slash-joined string: startElement appends a
 * segment and clears the text buffer, characters collects text, and endElement acts on the full
 * path and then drops its last segment. An Odv is created when a /efa/sf/p element opens and is
 * filled from its children. When that element closes, the Odv is added to the list and passed to
 * the listener if its name is not blank. Once abort() is called, every callback returns at once.
 */
package com.ixvatro.efa.http.point;

import android.util.Log;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses stopFinderResponses and stores the resulting Odvs in the ArrayList
 * possibleMatches
 * 
 *
 */
public class StopFinderResponseHandler extends DefaultHandler
{
	private long begin;
	private Odv currentOdv = null;
	private LiveUpdateListener listener = null;
	private StopFinderRequest liveUpdateSource = null;
	private ArrayList<Odv> possibleMatches = null;
	/**
	 * Set only by abort() and never reset, so one abort silences this handler for the rest of its
	 * life.
	 */
	private boolean isAborting = false;

	/**
	 * Path of the currently open elements built from local names, for example "/efa/sf/p/r/id"; it
	 * is empty outside the root.
	 */
	private String xPath = "";
	/**
	 * Holds only the text since the most recent start tag, so it is reliable for leaf elements
	 * only.
	 */
	private String innerText;
	
	/**
	 * Taken from the last /efa/pas/pa/n element and read when the following v element closes,
	 * which assumes n comes before v.
	 */
	private String currentParameterName;

	/**
	 * Constructs a handler to parse StopFinderResponses and to store the
	 * resulting Odvs in the ArrayList possibleMatches
	 * 
	 * @param matches
	 */
	public StopFinderResponseHandler(ArrayList<Odv> matches, LiveUpdateListener liveListener, StopFinderRequest liveSource)
	{
		super();
		possibleMatches = matches;
		listener = liveListener;
		liveUpdateSource = liveSource;
	}

	public void abort()
	{
		isAborting = true;
	}

	/**
	 * Attends the inner text of xml an appends characters to innerText
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		if (isAborting)
			return;

		super.characters(ch, start, length);
		// Appends rather than assigns because a parser may deliver one text node through several
		// calls.
		innerText += new String(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException
	{
		if (isAborting)
			return;

		Log.d("Xml Parsing", "Finished Xml parsing for STOP_FINDER");
		// Only for diagnostic use:
		printResponseStats();
		super.endDocument();
	}

	/**
	 * Attends </tags> of xml and stores inner text in attributes of current Odv
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		if (isAborting)
			return;

		super.endElement(uri, localName, qName);

		if (xPath.equals("/efa/now"))
		{
			try
			{
				// Replaces the date-time "T" separator with a space so the text fits the pattern
				// below; the result is the device clock minus the server clock in milliseconds, so
				// it is positive when the device runs ahead.
				String b = innerText.replace(
						"T", " ");

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date serverDate = sdf.parse(b);

				long differenceMS = System.currentTimeMillis() - serverDate.getTime();

				GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", differenceMS);

			}
			catch (ParseException e)
			{
				// A time that cannot be parsed is recorded as no offset rather than left unset.
				GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0);
				e.printStackTrace();
			}
		}

		if (xPath.equals("/efa/pas/pa/n"))
		{
			currentParameterName = innerText;
		}

		if (xPath.equals("/efa/pas/pa/v"))
		{
			if(currentParameterName.equals("sessionID"))
			{
				MDVLogger.d("STOPFINDER_REQUEST" , "STOPFINDER_REQUEST SessionID="+innerText);
			}
			else if(currentParameterName.equals("requestID"))
			{
				// requestID is not logged
			}
			else if(currentParameterName.equals("serverID"))
			{
				MDVLogger.d("STOPFINDER_REQUEST" , "STOPFINDER_REQUEST ServerID="+innerText);
			}
		}

		if (currentOdv != null)
		{
			if (xPath.equals("/efa/sf/p/n"))
			{
				if(innerText!=null)
				{
					String xint = I18n.get("CROSSING_SEPARATOR");
					// replaceAll takes a regex, so the dollar signs are escaped; each placeholder
					// such as $N$ becomes its localized text.
					innerText = innerText.replaceAll("\\$XINT\\$", xint);

					String n = I18n.get("NORTH");
					innerText = innerText.replaceAll("\\$N\\$", n);

					String e = I18n.get("EAST");
					innerText = innerText.replaceAll("\\$E\\$", e);

					String s = I18n.get("SOUTH");
					innerText = innerText.replaceAll("\\$S\\$", s);

					String w = I18n.get("WEST");
					innerText = innerText.replaceAll("\\$W\\$", w);
				}
				
				// A name containing this marker anywhere is replaced as a whole by the localized
				// unknown-point label.
				if(innerText.contains("$UNKNOWN_POINT$"))
				{
					currentOdv.setName(I18n.get("UnknownPoint"));
				}
				else
				{
					currentOdv.setName(innerText);
				}
				
			}

			if (xPath.equals("/efa/sf/p/ty"))
			{
				currentOdv.setType(innerText);
			}

			if (xPath.equals("/efa/sf/p/ms"))
			{
				// Keeps only the first comma-separated value, so "5,2" yields 5.
				String[] b = innerText.split(",");
				currentOdv.setMajorMot(Integer.parseInt(b[0]));
			}

			if (xPath.equals("/efa/sf/p/r/stateless"))
			{
				currentOdv.setStatelessID(innerText);
			}

			if (xPath.equals("/efa/sf/p/r/id"))
			{
				currentOdv.setID(innerText);
			}

			if (xPath.equals("/efa/sf/p/r/omc"))
			{
				currentOdv.setOmc(Integer.parseInt(innerText));
			}

			if (xPath.equals("/efa/sf/p/r/pid"))
			{
				currentOdv.setPlaceID(Integer.parseInt(innerText));
			}

			if (xPath.equals("/efa/sf/p/r/pc"))
			{
				currentOdv.setPlaceName(innerText);
			}

			if (xPath.equals("/efa/sf/p/ds"))
			{
				currentOdv.getAttributes().put("RoutedDistance", innerText);
			}

			if (xPath.equals("/efa/sf/p/r/c"))
			{
				// Coordinates are set only when there are exactly two parts, so "12.5,48.1" gives
				// x 12.5 and y 48.1, and any other shape leaves them unchanged.
				String[] b = innerText.split(",");
				if (b.length == 2)
				{
					currentOdv.setCoordX(Float.parseFloat(b[0]));
					currentOdv.setCoordY(Float.parseFloat(b[1]));
				};
			}
			else if (xPath.equals("/efa/sf/p/qal"))
			{
				currentOdv.setMatchQuality(Integer.parseInt(innerText));
			}

			if (xPath.equals("/efa/sf/p"))
			{
				// An unknown-point name falls back to a non-empty place name when that place name
				// is not itself the unknown label.
				if(currentOdv.getName().equals(I18n.get("UnknownPoint")) && currentOdv.getPlaceName()!=null && currentOdv.getPlaceName().length()>0 && !currentOdv.getPlaceName().equals(I18n.get("UnknownPoint")))
				{
					currentOdv.setName(currentOdv.getPlaceName());
				}
				
				// Spaces and commas are removed only for this check, so a full name like " , "
				// counts as empty and the point is skipped.
				String temp = currentOdv.getFullName().replaceAll(" ", "");
				temp = temp.replaceAll(",", "");
				if (temp.length()>0 )
				{
					possibleMatches.add(currentOdv);

					if (listener != null)
					{
						try
						{
							listener.onContentUpdate(liveUpdateSource, currentOdv);
							// Cleared only after the listener succeeds; with no listener the Odv
							// stays referenced until the next point opens.
							currentOdv = null;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}

		// Drops the last segment, so "/efa/sf/p/n" becomes "/efa/sf/p".
		StringBuilder sb = new StringBuilder(xPath);
		sb.delete(xPath.lastIndexOf("/"), xPath.length());
		xPath = sb.toString();
	}

	public LiveUpdateListener getListener()
	{
		return listener;
	}

	/**
	 * Prints some possibleMatches statistics to Logcat
	 */
	protected void printResponseStats()
	{
		int matchQuality;
		int meanMQ = 0;
		int maxMQ = 0;
		// With an empty list the log shows minimum Integer.MAX_VALUE, maximum 0 and mean 0.
		int minMQ = Integer.MAX_VALUE;
		for (Odv o : possibleMatches)
		{
			matchQuality = o.getMatchQuality();
			meanMQ += matchQuality;
			if (o.getMatchQuality() > maxMQ)
				maxMQ = o.getMatchQuality();
			if (o.getMatchQuality() < minMQ)
				minMQ = o.getMatchQuality();
		}
		if (possibleMatches.size() > 0)
			meanMQ /= possibleMatches.size();

		Log.v("STOP_FINDER", "Match quality (min, max, avg): " + minMQ + "-" + maxMQ + " (" + meanMQ + ")");
	}

	public void setListener(LiveUpdateListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void startDocument() throws SAXException
	{
		if (isAborting)
			return;

		super.startDocument();
		// Empties the caller's list, so it holds only the points from this response.
		possibleMatches.clear();

		Log.d("Xml Parsing", "Starting Xml parsing for STOP_FINDER");
	}

	/**
	 * Attends <tags> of xml, can create a new Odv object.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException
	{
		if (isAborting)
			return;

		super.startElement(uri, localName, qName, attributes);

		innerText = "";
		xPath += "/" + localName;

		if (xPath.equals("/efa/sf/p"))
		{
			// Any unfinished Odv from an earlier point is discarded here.
			currentOdv = new Odv();
			begin = System.currentTimeMillis();
		}
	}
}

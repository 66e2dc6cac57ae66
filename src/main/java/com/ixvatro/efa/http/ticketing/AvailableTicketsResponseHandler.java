/*
 * Reads an available-tickets XML answer with SAX, builds Ticket objects into a list the caller
 * supplies, and gathers areas, places, users, titles and a version string. startElement clears the
 * text buffer, sets the flag for the section that opens, and creates a Ticket for each ticket
 * element or a new list for each area. endElement takes the text gathered since the last start
 * tag. Based on the element name and the open-section flags, it stores that text on the current
 * ticket, wraps it in a TicketOption, or adds it to one of the collections. The handler keeps
 * state between callbacks, so each instance serves one document.
 */
package com.ixvatro.efa.http.ticketing;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.TicketOption;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AvailableTicketsResponseHandler extends DefaultHandler
{

	/**
	 * The caller's list, filled in place; each ticket is added at its start tag, before any of its
	 * fields are set.
	 */
	List<Ticket> tickets;

	String version = null;

	Ticket currentTicket = null;

	List<String> currentArea = null;

	/**
	 * Maps each area name to its places in document order; a repeated name replaces the earlier
	 * list but keeps its first position.
	 */
	Map<String, List<String>> areas = new LinkedHashMap<String, List<String>>();

	List<String> places = new ArrayList<String>();

	List<String> users = new ArrayList<String>();

	List<String> titles = new ArrayList<String>();

	// Variables used in parsing:

	private boolean inTicketsList;

	private boolean inAreasList;

	private boolean inPlacesList;

	private boolean inUsersList;

	private boolean inTitlesList;

	/**
	 * Reset at every start tag, so at an end tag it holds only the text after the last opening
	 * tag, e.g. "7" for <id>7</id>.
	 */
	protected StringBuffer currentBuffer = new StringBuffer();

	private static final String TAG_TICKETS = "tickets";

	private static final String TAG_USER = "user";

	private static final String TAG_ID = "id";

	private static final String TAG_KEY = "key";

	private static final String TAG_NAME = "name";

	private static final String TAG_AREAS = "areas";

	private static final String TAG_FARE = "fare";

	private static final String TAG_CURRENCY = "currency";

	private static final String TAG_TICKET = "ticket";

	private static final String TAG_AREA = "area";

	private static final String TAG_PLACES = "places";

	private static final String TAG_PLACE = "place";

	private static final String TAG_USERS = "users";

	private static final String TAG_FROM = "from";

	private static final String TAG_TO = "to";

	private static final String TAG_VIA = "via";

	private static final String TAG_VALID_FROM = "validFrom";

	private static final String TAG_VALID_TO = "validTo";

	private static final String TAG_VERSION = "version";

	private static final String TAG_TITLE = "title";

	private static final String TAG_TITLES = "titles";

	private static final String TAG_ORGID = "orgId";

	public AvailableTicketsResponseHandler(List<Ticket> tickets)
	{
		this.tickets = tickets;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		currentBuffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);

		// The first matching branch wins, so ticket fields are tested before area ones: a name
		// element closing while both the tickets and areas flags are set becomes the ticket name.
		if (localName.equals(TAG_TICKETS))
		{
			inTicketsList = false;
		}

		else if (localName.equals(TAG_ID) && inTicketsList)
		{
			currentTicket.setUid(currentBuffer.toString());
		}
		else if (localName.equals(TAG_NAME) && inTicketsList)
		{
			currentTicket.setName(currentBuffer.toString());
		}
		else if (localName.equals(TAG_FARE) && inTicketsList)
		{
			// The text must be a number Float can read, e.g. "2.50" gives 2.5; other text raises
			// NumberFormatException out of the parser.
			currentTicket.setFare(Float.valueOf(currentBuffer.toString()));
		}
		else if (localName.equals(TAG_CURRENCY) && inTicketsList)
		{
			currentTicket.setCurrencyCode(currentBuffer.toString());
		}
		else if (localName.equals(TAG_AREA) && inTicketsList)
		{
			currentTicket.setTariffArea(currentBuffer.toString());
		}
		else if (localName.equals(TAG_FROM) && inTicketsList)
		{
			// Each from, to and via element adds its own option, so two from elements give a
			// ticket two origin options.
			TicketOption to = new TicketOption(currentTicket, currentBuffer.toString());
			to.initAsOrigin(-1);
			currentTicket.addTicketOption(to);
		}
		else if (localName.equals(TAG_USER) && inTicketsList)
		{
			currentTicket.setOwnerType(currentBuffer.toString());
		}
		else if (localName.equals(TAG_TO) && inTicketsList)
		{
			TicketOption to = new TicketOption(currentTicket, currentBuffer.toString());
			to.initAsDestination(-1);
			currentTicket.addTicketOption(to);
		}
		else if (localName.equals(TAG_VIA) && inTicketsList)
		{
			TicketOption to = new TicketOption(currentTicket, currentBuffer.toString());
			to.initAsVia(-1);
			currentTicket.addTicketOption(to);
		}
		else if (localName.equals(TAG_VALID_FROM) && inTicketsList)
		{
			TicketOption to = new TicketOption(currentTicket, currentBuffer.toString());
			to.initAsValidDateFrom(-1);
			currentTicket.addTicketOption(to);
			// A validFrom of "dateTime", in any letter case, adds a second option for the time
			// after the date option.
			if (currentBuffer.toString().equalsIgnoreCase("dateTime"))
			{
				TicketOption timeOption = new TicketOption(currentTicket, currentBuffer.toString());
				timeOption.initAsValidTimeFrom(R.string.time);
				currentTicket.addTicketOption(timeOption);
			}
		}
		else if (localName.equals(TAG_VALID_TO) && inTicketsList)
		{
			TicketOption to = new TicketOption(currentTicket, currentBuffer.toString());
			to.initAsValidTimeTo(-1);
			currentTicket.addTicketOption(to);
		}
		else if (localName.equals(TAG_ORGID) && inTicketsList)
		{
			currentTicket.setOrgId(currentBuffer.toString());
		}
		else if (localName.equals(TAG_VERSION))
		{
			this.version = currentBuffer.toString();
		}
		else if (localName.equals(TAG_AREAS))
		{
			inAreasList = false;
		}
		else if (localName.equals(TAG_NAME) && inAreasList)
		{
			// At this point, the current area is complete!
			areas.put(currentBuffer.toString(), currentArea);
		}
		else if (localName.equals(TAG_PLACES) && !inAreasList)
		{
			inPlacesList = false;
		}
		else if (localName.equals(TAG_PLACE) && inAreasList)
		{
			// Good. Add the place to the area.
			currentArea.add(currentBuffer.toString());
		}
		else if (localName.equals(TAG_PLACE) && inPlacesList)
		{
			places.add(currentBuffer.toString());
		}
		else if (localName.equals(TAG_USERS))
		{
			inUsersList = false;
		}
		else if (localName.equals(TAG_USER) && inUsersList)
		{
			users.add(currentBuffer.toString());
		}
		else if (localName.equals(TAG_TITLES))
		{
			inTitlesList = false;
		}
		else if (localName.equals(TAG_TITLE))
		{
			titles.add(currentBuffer.toString());
		}
		else if (localName.equals(TAG_KEY))
		{
			currentTicket.setKey(currentBuffer.toString());
		}
	}

	public Map<String, List<String>> getAreas()
	{
		return areas;
	}

	public List<String> getPlaces()
	{
		return places;
	}

	public List<String> getTitles()
	{
		return titles;
	}

	public List<String> getUsers()
	{
		return users;
	}

	public String getVersion()
	{
		return version;
	}

	public void setAreas(Map<String, List<String>> areas)
	{
		this.areas = areas;
	}

	public void setPlaces(List<String> places)
	{
		this.places = places;
	}

	public void setUsers(List<String> users)
	{
		this.users = users;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);

		currentBuffer = new StringBuffer();

		if (localName.equals(TAG_TICKETS))
		{
			inTicketsList = true;
		}
		else if (localName.equals(TAG_TICKET))
		{
			currentTicket = new Ticket();
			tickets.add(currentTicket);
		}
		else if (localName.equals(TAG_AREAS))
		{
			inAreasList = true;
		}
		else if (localName.equals(TAG_AREA))
		{
			// A fresh list for each area keeps its places apart from those of the previous area.
			currentArea = new ArrayList<String>();
		}
		else if (localName.equals(TAG_PLACES))
		{
			inPlacesList = true;
		}
		else if (localName.equals(TAG_USERS))
		{
			inUsersList = true;
		}
		else if (localName.equals(TAG_TITLES))
		{
			inTitlesList = true;
		}
	}
}

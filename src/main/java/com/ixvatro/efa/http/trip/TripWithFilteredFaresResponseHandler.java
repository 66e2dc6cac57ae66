/*
 * Collects fare tickets from an XML trip response, fed as SAX events, into a list the caller
 * supplies. startElement pushes each element's local name onto xPath, clears innerText, and opens
 * a new Trip on "tp" or a fresh adult and child Ticket pair on "tc". characters gathers text, and
 * endElement uses the top two xPath entries to route that text into the current ticket pair before
 * popping the stack. When a "tc" closes, tickets with a fare above zero are added to the list.
 * After abort() every callback returns at once and leaves all state unchanged.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.content.MeansOfTransport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TripWithFilteredFaresResponseHandler extends DefaultHandler {
	/**
	 * Caller-owned result list. Adult tickets whose name holds the configured single-ticket
	 * identifier go in at index 0; all other tickets are appended in document order.
	 */
	private final ArrayList<Ticket> tickets;
	private boolean active = true;

	private Trip currentTrip = null;
	private final TurnInstruction currentTurnInstruction = null;
	private String currentParameterName;
	private final HashMap<String, String> genericAttributes = null;
	private final LiveUpdateListener liveListener = null;
	private String currentAttributeKey;
	private Ticket currentTicketAdult;
	private Ticket currentTicketChild;
	private String serverID;
	private String sessionID;
	private String requestID;
	private HttpRequest request;
	private PartialTrip currentPartialTrip;
	/**
	 * Maps a partial trip index to the adult tickets that cover it. It is cleared at each "tp"
	 * start, so it only ever holds entries for the current trip.
	 */
	private final HashMap<Integer, ArrayList<Ticket>> partialTripTickets = new HashMap<>();
	private final TurnInstruction previousTurnInstruction = null;
	private PartialTrip interchangeFootwalk;
	private Link currentLink;
	private Odv currentPoint;
	private Odv currentPassedStop;
	/**
	 * Text gathered since the most recent startElement. A parent's text that comes before a child
	 * element is lost when the child starts.
	 */
	private String innerText;
	/**
	 * Stack of the local names of open elements. It must stay in step with the nesting, because
	 * endElement reads its last two entries as the closing tag and its parent.
	 */
	private final List<String> xPath = new LinkedList<>();
	private Note currentNote;
	private String currentDateString;
	private String currentTimeString;
	private String nextDepDateString;
	private String nextDepTimeString;
	private String currentRTDateString;
	private String currentRTTimeString;

	public TripWithFilteredFaresResponseHandler(ArrayList<Ticket> tickets) {
		this.tickets = tickets;
	}

	public TripWithFilteredFaresResponseHandler(ArrayList<Ticket> tickets, HttpRequest request) {
		this(tickets);
		this.request = request;
	}


	/**
	 * Later callbacks return without touching state, so the ticket list keeps only what was added
	 * before this call.
	 */
	public void abort() {
		this.active = false;
	}


	@Override
	public void characters(char[] chars, int start, int length) throws SAXException {
		if (!active) return;
		super.characters(chars, start, length);

		// SAX may deliver one text node in several chunks, so each chunk is appended rather than
		// assigned.
		this.innerText += new String(chars, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		if (!active) return;
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (!active) return;
		super.endElement(uri, localName, qName);

		String tag = xPath.get(xPath.size()-1);
		String parentTag = null;
		if (xPath.size() > 1) parentTag = xPath.get(xPath.size()-2);

		if (tag.equals("n") && parentTag.equals("tc")) {
			String name 		= Ticket.getTranslatedName(innerText);
			String nameChild 	= Ticket.getTranslatedNameChild(innerText);

			// The taxi suffix goes only on the adult key, and only when the config flag is set and
			// the current partial trip has mot 105. Without a current partial trip no suffix is
			// added.
			String taxiKey = "";
			if (AppConfig.getInstance().Ticket_SpecificNamingForTaxi) {
				if (currentPartialTrip != null && currentPartialTrip.getMot() == MeansOfTransport.TAXI)
					taxiKey += ".Taxi";
			}

			currentTicketAdult.setName(name);
			// The adult key is the raw text plus any taxi suffix, while the child key always ends
			// in ".Child", so the two tickets of a pair never share a key.
			currentTicketAdult.setKey(innerText+taxiKey);

			currentTicketChild.setName(nameChild);
			currentTicketChild.setKey(innerText+".Child");
		} else if (tag.equals("fa") && parentTag.equals("tc")) {
			// Empty text leaves the fare unchanged. Unparsable text sets -1, which keeps the adult
			// ticket out of the list when "tc" closes.
			if (innerText.trim().length() > 0) {
				try {
					float fare = Float.parseFloat(innerText.trim());
					currentTicketAdult.setFare(fare);
				} catch (NumberFormatException e) {
					currentTicketAdult.setFare(-1);
				}
			}
		} else if (tag.equals("net") && parentTag.equals("tc")) {
			String net=innerText.trim();
			currentTicketAdult.setTrafficNetworkId(net);
			currentTicketChild.setTrafficNetworkId(net);
		} else if (tag.equals("pe") && parentTag.equals("tc")) {
			String person=innerText.trim();
			currentTicketAdult.setPerson(person);
			currentTicketChild.setPerson(person);
		} else if (tag.equals("fc") && parentTag.equals("tc")) {
			if (innerText.trim().length() > 0) {
				try {
					float fare = Float.parseFloat(innerText.trim());
					currentTicketChild.setFare(fare);
				} catch (NumberFormatException e) {
					currentTicketChild.setFare(-1);
				}
			}
		} else if (tag.equals("ua") && parentTag.equals("tc")) {
			// Blank unit text clears the adult units to null rather than keeping an earlier value.
			if (innerText.trim().length() > 0) {
				try {
					String units = innerText.trim();
					currentTicketAdult.setUnits(units);
				} catch (NumberFormatException e) {
					currentTicketAdult.setUnits(null);
				}
			} else {
                currentTicketAdult.setUnits(null);
            }
		} else if (tag.equals("uc") && parentTag.equals("tc")) {
			if (innerText.trim().length() > 0) {
				try {
					String units = innerText.trim();
					currentTicketChild.setUnits(units);
				} catch (NumberFormatException e) {
					currentTicketAdult.setUnits(null);
				}
			} else {
                currentTicketChild.setUnits(null);
            }
		} else if (tag.equals("un") && parentTag.equals("tc")) {
				currentTicketAdult.setUnitName(innerText);
				currentTicketChild.setUnitName(innerText);
		} else if (tag.equals("id") && parentTag.equals("tc")) {
			currentTicketAdult.setUid(innerText);
		} else if (tag.equals("ida") && parentTag.equals("tc")) {
			currentTicketAdult.setUid(innerText);
		} else if (tag.equals("idc") && parentTag.equals("tc")) {
			currentTicketChild.setUid(innerText);
		} else if (tag.equals("cat") && parentTag.equals("tc")) {
			currentTicketAdult.setCategory(innerText);
			currentTicketChild.setCategory(innerText);

		} else if (tag.equals("z") && parentTag.equals("zs")) {
			currentTrip.getTariffZones().add(innerText);

		} else if ((tag.equals("ix") || tag.equals("fromPR")) && parentTag.equals("tc")) {
			try {
				Integer firstIndex = new Integer(innerText);
				if (AppConfig.getInstance().Ticketing_UseVirtualTicketsOnAllPartialTrips) {
					for (int i=firstIndex; i<currentTrip.getPartialTripCount(); i++) {
						ArrayList<Ticket> tickets;
						if (!partialTripTickets.containsKey(i)) {
							tickets = new ArrayList<>();
							partialTripTickets.put(i, tickets);
						} else tickets = partialTripTickets.get(i);

						if (tickets.contains(currentTicketAdult)) break;
						tickets.add(currentTicketAdult);
					}
				}
			} catch (Exception e) { }
		} else if (tag.equals("toPR") && parentTag.equals("tc")) {
			try {
				if (AppConfig.getInstance().Ticketing_UseVirtualTicketsOnAllPartialTrips) {
					new Integer(innerText);
				}
			} catch (Exception e) { }

		} else if (localName.equals("tc")) {
			// Only positive fares are listed, so a missing, zero or unparsable fare drops the
			// ticket.
			if (currentTicketAdult.getFare()>0) {
                if (AppConfig.getInstance().Ticket_SingleTicketIdentifier!=null && currentTicketAdult.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)) {
                    tickets.add(0, currentTicketAdult);
                } else {
                    tickets.add(currentTicketAdult);
                }
			}

			if (currentTicketChild.getFare()>0) {
				tickets.add(currentTicketChild);
			}
		}


		// The pop comes after routing, so the closing tag and its parent are still on the stack
		// while they are compared.
		xPath.remove(xPath.size()-1);
	}


	public String getRequestID() {
		return this.requestID;
	}


	public String getServerID() {
		return this.serverID;
	}


	public String getSessionID() {
		return this.sessionID;
	}


	public boolean isActive() {
		return this.active;
	}


	@Override
	public void startDocument() throws SAXException {

		if (!active) return;
		super.startDocument();
	}


	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		if (!active) return;
		super.startElement(uri, localName, qName, attributes);

		// Reset here so each element's text starts empty.
		innerText = "";
		xPath.add(localName);
		String parentName = null;
		if (xPath.size() > 1) parentName = xPath.get(xPath.size() - 2);

		if (localName.equals("tp")) {
			currentTrip = new Trip();
			partialTripTickets.clear();
		} else if (localName.equals("tc")) {
			// New objects for each "tc", because the list keeps references to earlier tickets and
			// reusing them would overwrite listed entries.
			currentTicketAdult = new Ticket();
			currentTicketChild = new Ticket();
		}
	}
}

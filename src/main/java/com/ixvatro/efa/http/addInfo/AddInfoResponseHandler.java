/*
 * Turns an XML additional-info response, fed in by a SAX parser, into Note objects added to the
 * list passed to the constructor. startElement extends a slash-joined path of local names, clears
 * the collected text and creates a fresh note, line, stop or link at their container elements.
 * characters collects text, and endElement uses the full path to copy that text into the object in
 * progress, attach finished lines, stops and links to their note, and add a finished note to the
 * list. It also records the server clock offset and the session parameters. Once abort is called,
 * every later callback does nothing.
 */
package com.ixvatro.efa.http.addInfo;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AddInfoResponseHandler extends DefaultHandler {
	/**
	 * Reset to "" at each start tag, so when a leaf element ends it holds exactly that element's
	 * text.
	 */
	private String innerText;
	/**
	 * Starts as "" and gains "/name" at each start tag, which endElement removes again; for
	 * example, inside efa and then now it reads "/efa/now".
	 */
	private String xPath;
	private String requestID, serverID, sessionID;
	private ArrayList<Note> results;
	private Note currentNote;
	private Line currentLine;
	private Odv currentStop;
	private Link currentNoteLink;
	private String currentDateString;
	private String currentTimeString;
	private Object currentParameterName;
	private boolean active = true;
	private LiveUpdateListener liveListener = null;

	public AddInfoResponseHandler(ArrayList<Note> result) {
		super();
		xPath = "";
		results = null;
		// Keeps a reference to the caller's list, so notes appear there directly; AddInfoRequest
		// passes its own notes list here.
		results = result;
	}

	public void abort() {
		// Notes already added to the list stay there; only later callbacks are skipped.
		active = false;
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		if (active) {
			super.characters(ch, start, length);
			// A parser may deliver one text run in several calls, so the text is appended rather
			// than assigned.
			innerText += (new String(ch, start, length));
		}
	}

	@Override
	public void endDocument() throws SAXException {
		if (active) {
			super.endDocument();
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (active) {
			super.endElement(uri, localName, name);

			// The "T" between date and time is turned into a space to fit the pattern; the stored
			// value is local minus server time in milliseconds, so a local clock 1500 ms ahead
			// stores 1500, and unparsable text stores 0.
			if (xPath.equals("/efa/now")) {
				try {
					String tmpDate = innerText.replace("T", " ");
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date theDate = dateFormat.parse(tmpDate);

					long deltaMills = System.currentTimeMillis() - theDate.getTime();
					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", deltaMills);
				} catch (ParseException p) {
					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0);
					p.printStackTrace();
				}
			} else if (xPath.equals("/efa/pas/pa/n")) {
				currentParameterName = innerText;
            } else if (xPath.equals("/efa/pas/pa/v")) {
				// Each pa pair gives a name in n and then its value in v; only sessionID,
				// requestID and serverID are kept.
				if (currentParameterName.equals("sessionID")) {
					sessionID = innerText;
					MDVLogger.d("ADDINFO_REQUEST", "ADDINFO_REQUEST SessionID=" + sessionID);
				} else if (currentParameterName.equals("requestID")) {
					requestID = innerText;
				} else if (currentParameterName.equals("serverID")) {
					serverID = innerText;
					MDVLogger.d("ADDINFO_REQUEST", "ADDINFO_REQUEST ServerID=" + serverID);
				}
			} else if (xPath.equals("/efa/addInfo/ns/no")) {
				// This is where we fill the gathered info into a list item.
				// Notes without header and text are ignored.
				if (currentNote.getHeader().length() > 0 || currentNote.getText().length() > 0) {
					// A note is kept if either its header or its text is non-empty; a skipped note
					// stays in currentNote until the next no element replaces it.
					results.add(currentNote);
					if (liveListener != null) {
						try {
							// Each kept note is pushed to the live listener as soon as it is
							// complete, and a listener exception is only printed so parsing
							// continues.
							liveListener.onContentUpdate(null, currentNote);
						} catch (Exception e) {
							e.printStackTrace();
						}
						currentNote = null;
					}
					currentNote = null;
				}
			} else if (xPath.equals("/efa/addInfo/ns/no/lns/li")) {
				// Save the line currently under construction into the note.
				// Fill in the name of the line, if necessary.
				String lineName = currentLine.getName();
				// When the line has no name, the translation of "Mot_" plus its MOT type is used
				// if that key exists; type 5 looks up "Mot_5".
				if ((lineName == null || lineName.length() == 0) && I18n.has("Mot_" + currentLine.getMotType())) {
					lineName = I18n.get("Mot_" + currentLine.getMotType());
					currentLine.setName(lineName);
				}
				currentNote.addConcernedLine(currentLine);
			} else if (xPath.equals("/efa/addInfo/ns/no/stops/s")) {
				// Save the stop into the notice.
				currentNote.addConcernedStop(currentStop);
			} else if (xPath.equals("/efa/addInfo/ns/no/he")) {
				// Set the notice header. Replace encoded entities.
				String theText = innerText.replaceAll("&lt;", "<");
				theText = theText.replaceAll("&gt;", ">");
				currentNote.setHeader(theText);
			} else if (xPath.equals("/efa/addInfo/ns/no/tx")) {
				// Set the notice text, decoding entities and stripping CDATA
				// markers.
				String theText = innerText.replaceAll("&lt;","<");
				theText = theText.replaceAll("&gt;",">");
				// CDATA markers can appear literally after entity decoding, so they are stripped
				// only after the &lt; and &gt; replacement.
				theText = theText.replaceAll("<!\\[CDATA\\[","");
				theText = theText.replaceAll("\\]\\]>", "");
				currentNote.setText(theText.trim());
			} else if (xPath.equals("/efa/addInfo/ns/no/sj")) {
			    currentNote.setSubject(innerText);
            } else if (xPath.equals("/efa/addInfo/ns/no/hr")) {
			    // Text from each hr element is appended to the note's current reference link
			    // instead of replacing it.
			    currentNote.setReferenceLink(currentNote.getReferenceLink()+innerText);
            } else if (xPath.equals("/efa/addInfo/ns/no/apc")) {
				currentNote.setAppearance(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/pri")) {
				currentNote.setPriority(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/sid")) {
				// The provider id is used as a translation key.
				String theText = I18n.get(innerText);
				currentNote.setProvider(theText);
			} else if (xPath.equals("/efa/addInfo/ns/no/ty")) {
				currentNote.setType(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/sty")) {
				currentNote.setSubType(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/specialTrafficLocation")) {
				// Only the part before the first ":" and then before the first "_" is kept as the
				// name; "Main_12:x" gives "Main".
				String[] theLines = innerText.split(":");
				Odv location = new Odv();
				location.setName(theLines[0].split("_")[0]);
				currentNote.setLocation(location);
			} else if (xPath.equals("/efa/addInfo/ns/no/stops/s/id")) {
				currentStop.setID(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/stops/s/n")) {
				// The name of the stop may be doubled (e.g.
				// "Muellerstrasse, Muellerstrasse")
				String[] names = innerText.split(",");
				// Only two equal leading parts are collapsed; "Main, Park" keeps the whole text.
				if (names.length > 1 && names[0].trim().equals(names[1].trim())) {
					currentStop.setName(names[0]);
				} else {
					currentStop.setName(innerText);
				}
			} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/n")) {
				// Only used when no name has been set yet.
				if (currentLine.getName() == null)
					currentLine.setName(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/nu")) {
				// nu always overwrites the name while n fills it only when unset, so nu wins
				// whatever the order.
				currentLine.setName(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/co")) {
				// Record the MOT type of the line from its code, depending on
				// the config and the type already set.
				if (currentLine.getMotType() == Integer.MAX_VALUE
						|| !AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT
						|| AppConfig.getInstance().AddInfoRequest_ForceUsingCodeAsMOT
						|| currentLine.getMotType() == -1) {
					// The code sets the MOT type when the type is Integer.MAX_VALUE or -1, when
					// type forcing is off, or when code forcing is on.
					int mot = Integer.parseInt(innerText);
					currentLine.setMotType(mot);
				}
			} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/ty")) {
				// ty applies only under type forcing or while the type is still Integer.MAX_VALUE,
				// so with type forcing it overrides a value taken from co.
				if (AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT
						|| currentLine.getMotType() == Integer.MAX_VALUE) {
					int mot = Integer.parseInt(innerText);
					currentLine.setMotType(mot);
				}
			} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/des")) {
				currentLine.setDirection(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/net")) {
				currentLine.setNet(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/lis/lk") && currentNoteLink != null) {
				// We've added all the fields from this link; save them.
				currentNote.getLinks().add(currentNoteLink);
			} else if (xPath.equals("/efa/addInfo/ns/no/lis/lk/n") && currentNoteLink != null) {
				// Set the label.
				currentNoteLink.setLabel(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/lis/lk/hr") && currentNoteLink != null) {
				// Set the URL.
				currentNoteLink.setUrl(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/created/da")) {
				// Creation and validity share currentDateString, which is never cleared, so a time
				// that has no date just before it is joined with the last date seen.
				currentDateString = innerText;
			} else if (xPath.equals("/efa/addInfo/ns/no/created/t")) {
				currentTimeString = innerText;
				if (currentDateString != null) {
					long stamp = DateTimeHelper.getStamp(currentDateString, currentTimeString);
					currentNote.setCreationTime(stamp);
				}
			} else if (xPath.endsWith("/validity/from/da")) {
				currentDateString = innerText;
			} else if (xPath.endsWith("/validity/from/t")) {
				currentTimeString = innerText;
				if (currentDateString != null) {
					long stamp = DateTimeHelper.getStamp(currentDateString, currentTimeString);
					currentNote.setValidFrom(stamp);
				}
			} else if (xPath.endsWith("/validity/until/da")) {
				currentDateString = innerText;
			} else if (xPath.endsWith("/validity/until/t")) {
				currentTimeString = innerText;
				if (currentDateString != null) {
					long stamp = DateTimeHelper.getStamp(currentDateString, currentTimeString);
					currentNote.setValidUntil(stamp);
				}
            } else if (xPath.equals("/efa/addInfo/ns/no/itIncident/roads/symbol/ty")) {
                currentNote.setMapSymbolType(innerText);
            } else if (xPath.equals("/efa/addInfo/ns/no/itIncident/roads/symbol/c")) {
                // Only text with exactly two comma-separated parts is used; "9.1,48.7" gives X 9.1
                // and Y 48.7 and replaces any location set earlier.
                String[] arr = innerText.split(",");
                if(arr.length == 2) {
                    Odv loc = new Odv();
                    loc.setCoordX(Float.parseFloat(arr[0]));
                    loc.setCoordY(Float.parseFloat(arr[1]));
                    currentNote.setLocation(loc);
                }
            }
			// Edit the xPath
			StringBuilder sbXPath = new StringBuilder(xPath);
			// Remove the last path element
			sbXPath.delete(xPath.lastIndexOf("/"), xPath.length());
			// The path is shortened only after the checks above, so they see the full path of the
			// element that is closing.
			xPath = sbXPath.toString();
		}
	}

	public LiveUpdateListener getLiveListener() {
		return liveListener;
	}

	public boolean isActive() {
		return active;
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (active) {
			super.startElement(uri, localName, name, attributes);
			// The local copy shadows the field; the new path is written back to this.xPath.
			String xPath = this.xPath;
			StringBuilder sbXPath = new StringBuilder(xPath);
			// Add the new element to the path
			sbXPath.append("/").append(localName);
			this.xPath = sbXPath.toString();
			if (this.xPath.equals("/efa/addInfo/ns/no")) // another note
			{
				// Each no element starts a new note, which later elements under it fill in.
				currentNote = new Note();
			} else if (this.xPath.equals("/efa/addInfo/ns/no/lns/li")) {
				// A note associated line.
				currentLine = new Line();
			} else if (this.xPath.equals("/efa/addInfo/ns/no/stops/s")) {
				// A new stop is created for each s element and is added to the note when s ends.
				currentStop = new Odv();
			} else if (this.xPath.equals("/efa/addInfo/ns/no/lis/lk") && currentNote != null) {
				// Initialize a new link; it is associated with the
				// notice currently in progress.
				currentNoteLink = new Link();
			}
			// Clearing here keeps text from earlier elements out of this element's value.
			innerText = "";
		}
	}

}

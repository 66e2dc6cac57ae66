/*
 * Turns an XML departure-monitor response, read through SAX callbacks, into Departure objects
 * appended to a list the caller supplies. startElement appends the element's local name to a
 * slash-separated path, clears the collected text and creates the departure, note, link, passed
 * stop or attribute map that the new path calls for. endElement matches the full path to copy the
 * collected text into those objects, then removes the last path segment. When a dp element closes,
 * matching disruption reports from the shared global store may be attached, and the departure is
 * added to the results and passed to the live listener if one is set. After abort, every callback
 * does nothing for the rest of the parse.
 */
package com.ixvatro.efa.http.departure;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DepartureResponseHandler extends DefaultHandler {
	/**
	 * Once false, each callback returns at once, so the path, text and current objects also stop
	 * changing.
	 */
	private boolean				active 				= true;

	/**
	 * Holds the text of the latest pa/n element so that the following pa/v can be matched against
	 * it.
	 */
	private Object				currentParameterName;
	private Odv					currentPassedStop;
	private Note				currentNote;
	private Link				currentNoteLink;
	private Departure			currentDeparture;
	/**
	 * A timestamp needs both a date and a time from sibling elements, so each date string is kept
	 * here until its time element closes.
	 */
	private String				nextDepTimeString;
	private String				nextDepDateString;
	private String				currentDateString 	= null;
	private String				currentRTDateString = null;
	private String				currentRTTimeString = null;
	private String				currentTimeString 	= null;

	private String				currentAttributeKey;

	private LiveUpdateListener	liveListener 		= null;
	private ArrayList<Departure> results 			= null;
	/**
	 * Reset to an empty string at every start tag, so at an end tag it holds only the text read
	 * since the most recent start tag.
	 */
	private String				innerText;

	/**
	 * Slash-joined local names of the open elements; after <efa><dps><dp> it reads "/efa/dps/dp",
	 * and every dispatch compares against such full paths.
	 */
	private String 				xPath 				= "";
	
	/**
	 * Filled by attr/n and attr/v pairs and created anew at each attrs start, so attributes from
	 * one departure never reach the next.
	 */
	private HashMap<String, String> genericAttributes = null;
	
	/**
	 * Mode-of-transport numbers from the app config, kept as strings and compared with the decimal
	 * text of a departure's mot.
	 */
	private final String[] 		showNotesForMots;

	/**
	 * Entries from the config value split at ";"; each is applied as a regular expression through
	 * replaceAll to the des and from texts.
	 */
	private String[]			towardsTextBlacklist;

	/**
	 * Reads the report list stored globally under "Reports" and adds each report that names a line
	 * whose name and direction equal the departure's line name and towards text. The contains
	 * check keeps a report from being added twice when this runs more than once for the same
	 * departure. Referenced lines lacking a name or direction are skipped; the departure's line
	 * name and towards text are compared with equals, so both need to be set.
	 */
	public static void addReports(Departure dep) {
		@SuppressWarnings("unchecked")
		ArrayList<Report> allReports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");

		if (allReports != null) {
			for (Report report : allReports) {
				if(report.getReferencedLines() != null) {
					for (Line line : report.getReferencedLines()) {
						if(line.getName() != null && line.getDirection() != null) {
							if(dep.getLineName().equals(line.getName())
								&& dep.getTowardsText().equals(line.getDirection())) {
								if(!dep.getReports().contains(report)) {
									dep.getReports().add(report);
								}
								
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The given list is appended to directly while parsing runs. The blacklist stays null when the
	 * "Efa1" config has no value, and destination texts are then kept unchanged.
	 */
	public DepartureResponseHandler(ArrayList<Departure> results) {
		this.results = results;
		this.showNotesForMots = AppConfig.getInstance().Departures_ShowNotesForMots;

		String s = AppConfig.getInstance().EfaConfigs.get("Efa1").DepartureRequest_TowardsText_Blacklist;
		if (s != null) {
			this.towardsTextBlacklist = s.split(";");
		}
	}

	public void abort() {
		this.active = false;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (this.active) {
			super.characters(ch, start, length);

			// A parser may deliver one text node in several chunks, so each chunk is appended
			// rather than assigned.
			innerText += new String(ch, start, length);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		if (this.active) {
			super.endDocument();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (this.active) {

			super.endElement(uri, localName, qName);

			// The server clock is saved as an offset from the device clock: if the device runs 90
			// seconds ahead, diff is 90000. A value that fails to parse stores 0 instead.
			if (xPath.equals("/efa/now")) {
				String tmpDate = null;
				try {
					tmpDate = innerText.replace("T", " ");
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					Date serverDate = dateFormat.parse(tmpDate);
					Date androidDate = new Date();

					// Diff: serverTime = androidTime - diff
					long diff = (androidDate.getTime() - serverDate.getTime());

					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", diff);
				} catch (ParseException e) {
					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0);
					e.printStackTrace();
				}
			} else if (xPath.equals("/efa/pas/pa/n")) {
				currentParameterName = innerText;

			} else if (xPath.equals("/efa/pas/pa/v")) {
                // Session and server ids are only logged; the request id is read but ignored.
                if (currentParameterName.equals("sessionID")) {
                    MDVLogger.d("DM_REQUEST", "DM_REQUEST SessionID="+innerText);

                } else if (currentParameterName.equals("requestID")) {

                } else if (currentParameterName.equals("serverID")) {
                    MDVLogger.d("DM_REQUEST", "DM_REQUEST ServerID="+innerText);

                }

			} else if (xPath.equals("/efa/dps/dp/n")) {
				currentDeparture.getDeparturePoint().setName(innerText);

			} else if (xPath.equals("/efa/dps/dp/attrs")) {
				// collected attributes - put them into current departure 
				if (genericAttributes!=null && genericAttributes.size()>0) {
					currentDeparture.getGenericAttributes().putAll(genericAttributes);
				}
			
			} else if (xPath.equals("/efa/dps/dp/attrs/attr/n")) {
				// name of current attribute 
				currentAttributeKey = innerText;
			
			} else if (xPath.equals("/efa/dps/dp/attrs/attr/v")) {
				// value of current attribute  
				genericAttributes.put(currentAttributeKey, innerText);
				
			} else if (xPath.equals("/efa/dps/dp/r/id")) {
				currentDeparture.getDeparturePoint().setID(innerText);
				currentDeparture.getDeparturePoint().setType(Odv.TYPE_ODV_STOP);

			} else if (xPath.equals("/efa/dps/dp/m/n")) {
				currentDeparture.getLine().setName(innerText);

			} else if (xPath.equals("/efa/dps/dp/m/nu")) {
				// Sets the name as well, so a number read after m/n replaces that name.
				currentDeparture.getLine().setNumber(innerText);
				currentDeparture.getLine().setName(innerText);

			} else if (xPath.equals("/efa/dps/dp/isArrival")) {
				currentDeparture.setArrival(true);

			} else if (xPath.equals("/efa/dps/dp/m/des")) {
				// Each blacklist pattern is removed everywhere it matches in the destination text.
				String towards = innerText;
				if (this.towardsTextBlacklist != null) {
					for (int i = 0; i < this.towardsTextBlacklist.length; i++) {
						towards = towards.replaceAll(this.towardsTextBlacklist[i], "");
					}
				}
				currentDeparture.setTowardsText(towards);
				
			} else if (xPath.equals("/efa/dps/dp/m/from")) {
				String from = innerText;
				if (this.towardsTextBlacklist != null) {
					for (int i = 0; i < this.towardsTextBlacklist.length; i++) {
						from = from.replaceAll(this.towardsTextBlacklist[i], "");
					}
				}
				currentDeparture.setFromText(from);
				
			} else if (xPath.equals("/efa/dps/dp/m/dy")) {
				// A delay of "-9999" marks the departure as cancelled; any other value is ignored
				// here.
				if (innerText.equals("-9999")) {
					currentDeparture.setOutfall(true);
				}
				
			} else if (xPath.equals("/efa/dps/dp/m/dv/branch")) {
				currentDeparture.getLine().setBranch(innerText);
				
			} else if (xPath.equals("/efa/dps/dp/m/dv/dct")) {
				currentDeparture.getLine().setDirection(innerText);
			} else if (xPath.equals("/efa/dps/dp/m/dv/li")) {
				String lineId = innerText;
				// For "21007" the branch becomes "21" and the id "007"; ids of any other length
				// are stored unchanged.
				if (lineId.length() == 5) {
					// five-digit ids: first two digits are the branch, the rest is the line id
					currentDeparture.getLine().setBranch(lineId.substring(0, 2));
					currentDeparture.getLine().setId(lineId.substring(2, lineId.length()));
				} else {
					currentDeparture.getLine().setId(innerText);
				}
				
			} else if (xPath.equals("/efa/dps/dp/m/dv/su")) {
				currentDeparture.getLine().setExtension(innerText);
				
			} else if (xPath.equals("/efa/dps/dp/m/dv/pr")) {
				currentDeparture.getLine().setProject(innerText);
				
			} else if (xPath.equals("/efa/dps/dp/m/dv/ne")) {
				currentDeparture.getLine().setNet(innerText);
				
			} else if (xPath.equals("/efa/dps/dp/m/ty")) {
				// The ty value sets the mot unless the config forces the type to be used as mot.
				if (!AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT) {
					currentDeparture.setMot(Integer.parseInt(innerText));
					currentDeparture.getLine().setMotType(Integer.parseInt(innerText));
				}

			} else if (xPath.equals("/efa/dps/dp/m/co")) {
				// co sets the mot only while it is still negative, so a ty value read earlier
				// takes precedence over it.
				if (currentDeparture.getMot() < 0) {
					currentDeparture.setMot(Integer.parseInt(innerText));
					currentDeparture.getLine().setMotType(Integer.parseInt(innerText));
				}

			} else if (xPath.equals("/efa/dps/dp/c")) {
				// format: x,y
				String[] coord = innerText.split(",");
				// Only text with exactly one comma is used; for "12.5,48.3" x is 12.5 and y is
				// 48.3.
				if (coord.length == 2) {
					currentDeparture.getDeparturePoint().setCoordX(Float.parseFloat(coord[0]));
					currentDeparture.getDeparturePoint().setCoordY(Float.parseFloat(coord[1]));
				}

			} else if (xPath.equals("/efa/dps/dp/r/pl")) {
				if (AppConfig.getInstance().Departures_ShowPlatform) {
					String plattformLabel = I18n.get("Platform");
					// Each "#" becomes the localized platform label plus a space, so "#3" reads as
					// that label followed by " 3".
					if (innerText.contains("#")) {
						String tCurrent = innerText.replace("#", plattformLabel + " ");
						currentDeparture.setPlatform(tCurrent);
					} else {
						currentDeparture.setPlatform(innerText);
					}
				}

			} else if (xPath.equals("/efa/dps/dp/st/da")) {
				currentDateString = innerText;

			} else if (xPath.equals("/efa/dps/dp/st/t")) {
				currentTimeString = innerText;

				// The stamp is computed even without a date, but it is stored as planned time only
				// when a date was read.
				long stamp = DateTimeHelper.getStamp(currentDateString, currentTimeString);

				if (currentDateString != null) {
					currentDeparture.setPlannedDepartureTime(stamp);
				}
				
				// when there is no rt time -> fill with planned
				if (currentDeparture.getRealtimeDepartureTime()==-1) {
					currentDeparture.setRealtimeDepartureTime(stamp);
				}

			} else if (xPath.equals("/efa/dps/dp/st/rda")) {
				currentRTDateString = innerText;

			} else if (xPath.equals("/efa/dps/dp/st/rt")) {
				currentRTTimeString = innerText;

				// Only a date from an "rda" element read earlier in this departure allows a
				// realtime stamp; the date fields are cleared at each new departure.
				if (currentRTDateString != null) {
					long stamp = DateTimeHelper.getStamp(currentRTDateString, currentRTTimeString);
					currentDeparture.setRealtimeDepartureTime(stamp);
				}
				
			} else if (xPath.equals("/efa/dps/dp/realtime")) {
				// Only the exact text "1" counts as monitored.
				boolean rtMonitored = innerText.equals("1");
				currentDeparture.setRealtimeMonitored(rtMonitored);
				
			} else if (xPath.equals("/efa/dps/dp/ns/no/he")) {
				// Escaped angle brackets in the note text are turned back into literal characters.
				String s = innerText.replaceAll("&lt;", "<");
				s = s.replaceAll("&gt;", ">");
				currentNote.setHeader(s);
				
				// in case text is empty
				if (currentNote.getText()==null || currentNote.getText().length()==0) {
					currentNote.setText(s.trim());
				}
				
			} else if (xPath.equals("/efa/dps/dp/ns/no/tx")) {
				String s = innerText.replaceAll("&lt;", "<");
				s = s.replaceAll("&gt;", ">");
				
				currentNote.setText(s.trim());

				// in case header is empty
				if (currentNote.getHeader()==null || currentNote.getHeader().length()==0) {
					currentNote.setHeader(s);
				}

				
			} else if (xPath.equals("/efa/dps/dp/ns/no/hr")) {
				currentNote.setReferenceLink(innerText);
				
			} else if (xPath.equals("/efa/dps/dp/ns/no/apc")) {
				currentNote.setAppearance(innerText);

			} else if (xPath.equals("/efa/dps/dp/ns/no/pri")) {
				currentNote.setPriority(innerText);
				
			} else if (xPath.equals("/efa/dps/dp/ns/no")) {

				// A note with no header moves its text into the header and keeps an empty text
				// instead.
				if (currentNote.getHeader()==null || currentNote.getHeader().length()==0) {
					currentNote.setHeader(currentNote.getText());
					currentNote.setText("");
				}
				
				// The note is kept only if its header is longer than two characters and the
				// departure's mot is in the configured list; it is cleared either way.
				if (currentNote.getHeader()!=null && currentNote.getHeader().length()>2 
					&& showNotesForMot(currentDeparture.getMot())) {
					
					currentDeparture.getNotes().add(currentNote);
				}
				
				currentNote = null;

			} else if (xPath.equals("/efa/dps/dp/ns/no/lis/lk")) {
				// The link created at the lk start tag is added to the note when lk closes, after
				// its label and url have been set.
				if (currentNoteLink!=null) {
					currentNote.getLinks().add(currentNoteLink);
				}
			} else if (xPath.equals("/efa/dps/dp/ns/no/lis/lk/n")) {
				if (currentNoteLink!=null) {
					currentNoteLink.setLabel(innerText);
				}
			} else if (xPath.equals("/efa/dps/dp/ns/no/lis/lk/hr")) {
				if (currentNoteLink!=null) {
					currentNoteLink.setUrl(innerText);
				}
			} else if (xPath.equals("/efa/dps/dp/nx/s")) {
				// format: id;name;date;time[;x:y:mapName...][;delay in minutes]
				String[] tmp = innerText.split(";");
				currentPassedStop.setID(tmp[0]);
				currentPassedStop.setName(tmp[1]);

				long plan = DateTimeHelper.getStamp(tmp[2], tmp[3]);
				currentPassedStop.setPlannedTime(plan);

				if (tmp.length>4) {
					try {
						// x:y:mapName
						String[] t=tmp[4].split(":");
						// Any malformed coordinate part is skipped by the catch, leaving the stop
						// without these values.
						currentPassedStop.setCoordX(Double.parseDouble(t[0]));
						currentPassedStop.setCoordY(Double.parseDouble(t[1]));
				
						currentPassedStop.setMapName(t[2]);
					} catch (Exception e) {
						// no coords - just dont't save them
					}
				}
				if (tmp.length>5) {
					try {
						int diff = Integer.parseInt(tmp[5]);
						// The delay is in minutes: for a field of "3", 3*60*1000 = 180000 ms is
						// added to the planned stamp.
						currentPassedStop.setRealTime(plan + diff*60*1000);
					} catch (Exception e) {
						// no rt time - just dont't save
					}
				}
				// A stop is kept only with an id other than "-1", a planned stamp other than -1
				// and valid coordinates.
				if (	currentPassedStop.getID()==null 
					|| 	currentPassedStop.getID().equals("-1") 
					|| 	plan == -1 				
					|| 	!currentPassedStop.hasValidCoordinates()) {
					
					// invalid - do not add to list
				} else {
					currentDeparture.getNextStops().add(currentPassedStop);
				}
				
				currentPassedStop = null;
				
			} else if (xPath.equals("/efa/dps/dp/nd/dpt/da")) {
				nextDepDateString = innerText;

			} else if (xPath.equals("/efa/dps/dp/nd/dpt/t")) {
				nextDepTimeString = innerText;

				// The window is taken from the planned time, so the st/t element must close before
				// nd does for the check to be meaningful.
				long stamp = DateTimeHelper.getStamp(nextDepDateString, nextDepTimeString);

				if (nextDepDateString != null) {
					if (currentDeparture.getNextRealtimeDepartures() == null) {
						currentDeparture.setNextRealtimeDepartures(new ArrayList<Long>());
					}
					
					long plannedDepartureTime = currentDeparture.getPlannedDepartureTime();
					
					// only keeps next departures within +-60 minutes of the planned departure time
					if (stamp >= (plannedDepartureTime - (1000L * 60L * 60L)) && 
					    stamp <= (plannedDepartureTime + (1000L * 60L * 60L))) {
						
						currentDeparture.getNextRealtimeDepartures().add(stamp);
					}
					
					// The request stamp is set whenever a date was read, even if the stamp fell
					// outside the window.
					currentDeparture.setNextRealtimeDeparturesRequestStamp(DateTimeHelper.now());
				}
			} 
			
			// Runs after the chain above when the departure element itself closes, using the
			// departure built up from its children.
			if (xPath.equals("/efa/dps/dp")) {
				
				long currentStamp = System.currentTimeMillis();
				
				//only add reports if current time is within +-20min of depTime (live update)
				if(currentDeparture.getRealtimeDepartureTime()-1000L*60L*20L < currentStamp 
					&& currentDeparture.getRealtimeDepartureTime()+1000L*60L*20L > currentStamp){
					
					addReports(currentDeparture);
				}
				
				results.add(currentDeparture);
				
				if (liveListener != null) {
					try {
						liveListener.onContentUpdate(null, currentDeparture);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The current departure is cleared only when a listener is set; otherwise the
					// reference stays until the next dp start replaces it.
					currentDeparture = null;
				}
			}
			
			
			// Removes the last segment, turning "/efa/dps/dp/m" into "/efa/dps/dp"; closing the
			// root leaves an empty string.
			StringBuilder sb = new StringBuilder(xPath);
			sb.delete(xPath.lastIndexOf("/"), xPath.length());
			xPath = sb.toString();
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

	/**
	 * Returns true only if some configured entry equals the mot as decimal text, for example "4"
	 * for mot 4; false when no list is configured.
	 */
	protected boolean showNotesForMot(final int mot) {
		if(this.showNotesForMots != null) {
			for (int i = 0; i < showNotesForMots.length; i++) {
				if(showNotesForMots[i].equals(mot+"")) {
					return true;
				}
			}
		} 
		return false;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (this.active) {
			super.startElement(uri, localName, qName, attributes);

			innerText = "";
			// Local names are used, so the paths do not depend on namespace prefixes.
			xPath = xPath + "/" + localName;

			if (xPath.equals("/efa/dps/dp/nx/s")) {
				// new passed stop
				currentPassedStop = new Odv();
				currentPassedStop.setType(Odv.TYPE_ODV_STOP);
			}

			if (xPath.equals("/efa/dps/dp")) {
				// new departure
				currentDeparture = new Departure();
				// Only the planned and realtime date strings are cleared, so a time without a date
				// in this departure cannot reuse the date of the one before.
				currentDateString = null;
				currentRTDateString = null;
			}

			if (xPath.equals("/efa/dps/dp/ns/no")) {
				currentNote = new Note();
			}

			if (xPath.equals("/efa/dps/dp/ns/no/lis/lk")) {
				currentNoteLink = new Link();
			}
			
			if (xPath.equals("/efa/dps/dp/attrs")) {
				// new bunch of attributes
				genericAttributes	= new HashMap<>();
			}
		}
	}
}

/*
 * Builds Trip objects from a streamed SAX trip response, appending each finished trip to a list
 * supplied by the caller and, when a LiveUpdateListener is set, passing it on as soon as its tp
 * element closes. startElement appends each local name to an xPath string and creates the object
 * for the element being opened, such as a trip, leg, point, note, ticket pair, turn instruction,
 * passed stop or attribute map. characters collects the element text, and endElement matches on
 * the xPath suffix to copy that text into the open objects before trimming the last path segment.
 * All of this state lives in shared fields, so one instance serves one parse at a time and relies
 * on the document's nesting order. When a trip closes, leg tickets are mapped onto legs, platform
 * texts are formatted, disruption reports are attached when the trip is near the current time, and
 * the trip is published; abort() turns every later callback into a no-op.
 */
package com.ixvatro.efa.http.trip;

import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.BookingInfo;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.content.MeansOfTransport;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fields hold the object currently being filled for each element kind. startElement creates them
 * and endElement fills, links and releases them, so whether they are set depends on the element
 * nesting of the response.
 */
public class TripResponseHandler extends DefaultHandler {

    /**
     * Cleared only by abort(). Every SAX callback checks it first, so after an abort the rest of
     * the document is skipped and any partly built objects are left as they are.
     */
    private boolean active = true;
    private Trip currentTrip = null;
    private PartialTrip currentPartialTrip;
    private String currentDateString;
    private String currentRTDateString;
    private String currentTimeString;
    private String currentRTTimeString;
    private Odv currentPoint;
    /**
     * Reset to an empty string at every startElement and extended by characters. At endElement it
     * therefore holds the text written since the last element start, which for leaf elements is
     * their whole content.
     */
    private String innerText;
    /**
     * Slash-joined local names of the open elements, e.g. /efa/tp/ls/l after efa, tp, ls and l
     * have been opened. endElement matches on its suffix before dropping the last segment.
     */
    private String xPath;
    private TurnInstruction currentTurnInstruction = null;
    /**
     * Replaced by a fresh map at the start of any element whose path ends in /attrs, then filled
     * from attr/n and attr/v pairs. The handler at the end of attrs either copies the map or keeps
     * the reference.
     */
    private HashMap<String, String> genericAttributes = null;
    private Note currentNote;
    private Link currentNoteLink;
    /**
     * Name from the last pas/pa/n element, read when the matching v element ends to decide which
     * ID the value belongs to.
     */
    private String currentParameterName;
    private String requestID;
    private String serverID;
    private String sessionID;
    private LiveUpdateListener liveListener = null;
    private Ticket currentTicketAdult;
    private Ticket currentTicketChild;
    /**
     * Key from the last attr/n element, paired with the value of the next attr/v element.
     */
    private String currentAttributeKey;
    /**
     * Per-trip map from the leg index given by ix, fromPR or toPR to the distinct tickets for that
     * leg. It is cleared when a tp element starts and turned into leg tickets by
     * adjustPartialTripTickets.
     */
    private final HashMap<Integer,ArrayList<Ticket>> partialTripTickets = new HashMap<Integer,ArrayList<Ticket>>();
    /**
     * Artificial walking leg built from an interchange element inside the current leg. It is reset
     * to null at each leg start and appended after that leg only when it has route points.
     */
    private PartialTrip interchangeFootwalk;
    /**
     * Last turn instruction that was kept; its distance becomes the distanceTo of the next
     * instruction. It is only ever replaced, never cleared, so it carries over into later legs and
     * trips of the same parse.
     */
    private TurnInstruction previousTurnInstruction = null;

    /**
     * Collects the values of one leg's m children until the m element ends, when they are copied
     * to the partial trip and its line. The empty-string defaults mean dv values that never appear
     * are passed on as empty strings rather than null.
     */
    class MotObject{
        String nu;
        String n;
        String co;
        String ty;
        String des;
        String branch = "";
        String li = "";
        String su = "";
        String pr = "";
        String dct = "";
        String ne = "";
    }
    /**
     * Non-null only between the start and end of an m element; the child handlers skip their
     * update while it is null.
     */
    private MotObject currentMotHelperObject;

    /** The list of parsed trips. */
    private final ArrayList<Trip> trips;
    /**
     * Passed stop of the current pss/s element. It is created with the stop type when the element
     * starts and released once its semicolon-separated text has been parsed.
     */
    private Odv currentPassedStop;
    /**
     * Date text of the last nd/dpt/da element, combined with the following t element into a
     * next-departure stamp.
     */
    private String nextDepDateString;
    private String nextDepTimeString;
    /**
     * Passed unchanged to LiveUpdateListener.onContentUpdate with each finished trip; it stays
     * null when the one-argument constructor is used.
     */
    private HttpRequest request;
    /**
     * Link of the current point-level lis/lk element. It is added to the point and cleared when
     * that element ends.
     */
    private Link currentLink;

    /**
     * Instantiates a new trip response handler.
     * @param trips the trips
     */
    public TripResponseHandler(final ArrayList<Trip> trips) {
        // xPath starts empty, so the root element yields a path like /efa. The given list is used
        // directly and receives each trip as its tp element ends.
        this.xPath = "";
        this.trips = trips;
    }

    /**
     * Instantiates a new trip response handler.
     * @param trips the trips
     */
    public TripResponseHandler(final ArrayList<Trip> trips, HttpRequest request) {
        // Delegates the shared setup to the one-argument constructor, then keeps request for the
        // live-update callbacks.
        this(trips);
        this.request = request;
    }

    /**
     * Aborts the observation of the result set.
     */
    public void abort() {
        // Only stops later callbacks. Trips already added to the list stay there, and the state of
        // a half-read trip is not undone.
        this.active = false;
    }

    /**
     * Adds all reports to the current partial trip.
     *
     * @param pt the current partial trip
     */
    public static void addReports(PartialTrip pt) {
        // Reads the shared report list kept in GlobalDataManager under the key Reports. When that
        // list is absent, the leg simply ends up with no reports.
        ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");

        // Clearing first makes the call repeatable: calling it again for the same leg rebuilds the
        // list instead of adding to it.
        pt.getReports().clear();

        if (reports != null)
        {
            // A report is attached when any of its referenced lines has both the leg's line name
            // and, as its direction, the leg's towards text. For example, a line named 5 towards
            // Centre matches only a leg with line name 5 and towards text Centre. Each report is
            // added once even when several of its lines match.
            for (Report report : reports) {
                if (report.getReferencedLines() != null) {
                    for (Line line : report.getReferencedLines()) {
                        if (line.getName() != null && pt.getLineName().equals(line.getName())) {
                            if (line.getDirection() != null && pt.getTowardsText().equals(line.getDirection())) {
                                if (!pt.getReports().contains(report))
                                    pt.getReports().add(report);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a ticket for a specific partial trip.
     *
     * @param ticket the ticket
     * @param partialTripIndex the partial trip index
     */
    protected void addPartialTripTicket(Ticket ticket, int partialTripIndex)
    {
        ArrayList<Ticket> tickets;

        // The list for an index is created on first use, so keys exist only for indices that have
        // received a ticket.
        if (!partialTripTickets.containsKey(partialTripIndex)) {
            tickets = new ArrayList<Ticket>();
            partialTripTickets.put(partialTripIndex, tickets);
        } else {
            tickets = partialTripTickets.get(partialTripIndex);
        }

        // contains compares with Ticket.equals, so the same ticket given again for one index is
        // stored once.
        if (!tickets.contains(ticket)) {
            tickets.add(ticket);
        }
    }

    /**
     * Sort the ticket list to partial trips.
     *
     * @param trip the trip
     */
    protected void adjustPartialTripTickets(Trip trip)
    {
        // Turns each ticket index into a leg position. The index counts only legs that are not
        // artificial interchanges, so the walk below skips those when counting but still advances
        // ptIndex past them.
        int i;

        Iterator<Integer> iter = partialTripTickets.keySet().iterator();
        while (iter.hasNext()) {
            // Worked example with legs A, X (artificial), B and index 1: A raises i to 1 and
            // ptIndex to 1, X raises only ptIndex to 2, and B matches i == 1 and breaks, so the
            // tickets go to B at position 2.
            i = 0;
            Integer index = iter.next();
            ArrayList<Ticket> tickets = partialTripTickets.get(index);
            int ptIndex = 0;

            for (PartialTrip pt : trip.getPartialTrips()) {
                if (!pt.isArtificialInterchange()) {
                    if (i == index.intValue()) {
                        break;
                    }
                    i++;
                }
                // Reaching the last leg without a match means the index lies past the last real
                // leg, and ptIndex -1 then skips these tickets. The match test above runs first,
                // so a match on the last leg itself still counts. With the legs above, index 2
                // ends here.
                if (pt == trip.getPartialTrips().get(trip.getPartialTripCount()-1)) {
                    ptIndex = -1;
                    break;
                }
                ptIndex++;
            }
            if (ptIndex != -1) {
                PartialTrip pt = trip.getPartialTrip(ptIndex);
                for (Ticket oT : tickets) {
                    // Save on a partial trip level only valid tickets
                    if (oT.getFare() >= 0) {
                        pt.getTickets().add(oT);
                    }
                }
            }
        }

        // The customizer builds one trip-level ticket from the whole index map. The trip's own
        // ticket list is cleared even when it returns null, so tickets added at the end of each tc
        // element are replaced. The only caller passes currentTrip as trip, so both refer to the
        // same object.
        Ticket tripTicket = AppConfig.getInstance().Ticketing_Customizer.createTripTicketForTrip(currentTrip, partialTripTickets);
        trip.getTickets().clear();
        if (tripTicket != null) {
            trip.addTicket(tripTicket);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(final char[] chars, final int start, final int length) throws SAXException {
        // Text for one element may arrive in several chunks, which is why it is appended.
        if (this.active) {
            super.characters(chars, start, length);
            this.innerText += new String(chars, start, length);
        }
    }

    /**
     * Determines the platform text in case it's not given as a simple string.
     *
     * @param platform the platform
     * @param mot the means of transport of the partial trip
     * @return the platform text
     */
    protected String determinePlatformText(String platform, int mot) {
        // A null platform gives an empty string, which callers take as a sign to leave the
        // platform unchanged.
        String plattext = "";

        if (platform == null) {
            return plattext;
        }
        plattext = platform;

        // Check if we find a special label for the MOT of the partial trip
        String pv = I18n.get("FromPlatform");
        if (I18n.has("FromPlatform." + mot)) {
            pv = I18n.get("FromPlatform." + mot);
        }

        // When the label has a <platform> placeholder, a one-word platform gets the
        // PlatformWrapper text (the MOT-specific one if defined) in front, while a platform of
        // several words is used as it is. Words come from splitting on single spaces and ignoring
        // empty pieces, so 3 counts as one word and Track 3 as two.
        if (pv.contains("<platform>")) {
            int countPart = 0;
            String[] parts = plattext.split(" ");
            for (String tmp : parts) {
                if (!tmp.equalsIgnoreCase("")) {
                    countPart++;
                }
            }

            if (countPart == 1) {
                String pw = I18n.get("PlatformWrapper");
                if (I18n.has("PlatformWrapper." + mot)) {
                    pw = I18n.get("PlatformWrapper." + mot);
                }
                plattext = pw + plattext;
            }

            // Parentheses are stripped from the platform only when the label has one as well, so
            // the result does not carry the platform's own brackets inside the label's.
            if (pv.contains("(") && plattext.contains("(")) {
                plattext = plattext.replace("(", "").replace(")", "");
            }
            pv = pv.replaceAll("<platform>", plattext);
        } else {
            // Without a placeholder the platform is appended after a space; for example, a label
            // from and a platform 3 give from 3.
            pv = pv + " " + plattext;
        }

        return pv;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.helpers.DefaultHandler#endDocument()
     */
    @Override
    public void endDocument() throws SAXException {
        if (this.active) {
            super.endDocument();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
     * java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        // Matches on the xPath suffix of the element being closed. The path still includes that
        // element here and is trimmed only at the end. The first matching branch wins, so the
        // order of the chain matters wherever suffix or contains tests overlap.
        float fare;
        long now;

        if (this.active) {
            super.endElement(uri, localName, qName);

            if (this.xPath.equals("/efa/now")) {
                // The server clock arrives as date, T, time; the T is replaced by a space to fit
                // the pattern. ServerTimeDifference is local minus server time in milliseconds,
                // e.g. 5000 when the device runs 5 seconds ahead. A parse failure stores 0.
                try {
                    String s = this.innerText.replace("T", " ");
                    SimpleDateFormat TableRowDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date server = (Date) TableRowDateFormatter.parse(s);

                    now = System.currentTimeMillis();
                    long diff = now - server.getTime();

                    GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", diff);
                } catch (ParseException e) {
                    GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0);
                    e.printStackTrace();
                }
            } else if (this.xPath.equals("/efa/pas/pa/n")) {
                // Parameters come as n/v pairs, and the name is held until its value ends.
                this.currentParameterName = this.innerText;
            } else if (this.xPath.equals("/efa/pas/pa/v")) {
                // Only sessionID, requestID and serverID are kept; values for other parameter
                // names are ignored.
                if (this.currentParameterName.equals("sessionID")) {
                    this.sessionID = this.innerText;
                    MDVLogger.d("TRIP_REQUEST", "TRIP_REQUEST SessionID="+this.innerText);
                } else if (this.currentParameterName.equals("requestID")) {
                    this.requestID = this.innerText;
                } else if (this.currentParameterName.equals("serverID")) {
                    this.serverID = this.innerText;
                    MDVLogger.d("TRIP_REQUEST", "TRIP_REQUEST ServerID="+this.innerText);
                }
            } else if (this.xPath.endsWith("/tp/label")) {
                currentTrip.setLabel(this.innerText);
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/n")) {
                if (this.innerText != null) {
                    // Replace crossing information by intendend language values
                    String xint = I18n.get("CROSSING_SEPARATOR");
                    this.innerText = this.innerText.replaceAll("\\$XINT\\$", xint);

                    String n = I18n.get("NORTH");
                    this.innerText = this.innerText.replaceAll("\\$N\\$", n);

                    String e = I18n.get("EAST");
                    this.innerText = this.innerText.replaceAll("\\$E\\$", e);

                    String s = I18n.get("SOUTH");
                    this.innerText = this.innerText.replaceAll("\\$S\\$", s);

                    String w = I18n.get("WEST");
                    this.innerText = this.innerText.replaceAll("\\$W\\$", w);
                }

                // The unknown-point placeholder is replaced by the localized UnknownPoint text.
                // Other names are stored as they are after the direction and crossing replacements
                // above.
                if (this.innerText.contains("$UNKNOWN_POINT$")) {
                    String newName = this.innerText.replaceAll("\\$UNKNOWN_POINT\\$", I18n.get("UnknownPoint"));
                    currentPoint.setName(newName);
                } else {
                    currentPoint.setName(this.innerText);
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/r/id")) {
                currentPoint.setID(this.innerText);
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/r/pc")) {
                currentPoint.setPlaceName(this.innerText);
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/r/c")) {
                // Expects exactly two comma-separated numbers, stored as x then y. Any other count
                // is logged, and the point keeps no coordinates.
                String []coords = innerText.split(",");
                if (coords.length == 2) {
                    if (currentPoint != null) {
                        currentPoint.setCoords(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
                    }
                }
                else {
                    Log.e("TripResponse", "Coordinates malformed: '" + this.innerText + "'.");
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/r/pl")) {
                // Platforms are read only when TripEvents_ShowPlatform is on. # characters are
                // removed, and an empty result leaves the point unchanged. A failure in
                // setPlatform is ignored, so the platform string is still kept.
                if (AppConfig.getInstance().TripEvents_ShowPlatform) {
                    String pl = this.innerText.trim();
                    if (pl.contains("#")) {
                        pl = pl.replace("#", "").trim();
                    }
                    if (pl.length() > 0) {
                        currentPoint.setPlatformString(pl);
                        try {
                            currentPoint.setPlatform(pl);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/r/divaPl")) {
                currentPoint.setDivaPlatform(this.innerText);
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/r/a")) {
                currentPoint.setArea(this.innerText);
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/st/da")) {
                // A held date that is not 8 characters long counts as incomplete, and the new text
                // is appended to it; otherwise the text starts a new date. The end of st clears
                // the date, so this joining stays within one st element.
                if (this.currentDateString != null && this.currentDateString.length() != 8) {
                    this.currentDateString += this.innerText;
                } else {
                    this.currentDateString = this.innerText;
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/st/t")) {
                this.currentTimeString = this.innerText;

                // The planned time needs a date from an earlier da element. It also becomes the
                // real time when the real time still reads -1, so a real time from an rt element
                // read earlier is not overwritten.
                if (this.currentDateString != null) {
                    long time = DateTimeHelper.getStamp(this.currentDateString, this.currentTimeString);
                    currentPoint.setPlannedTime(time);
                    if (currentPoint.getRealTime() == -1) {
                        currentPoint.setRealTime(time);
                    }
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/st/rda")) {
                // Works like da, but an incomplete fragment is accepted only as a continuation of
                // a held value. A new text that is not exactly 8 characters long drops the
                // real-time date, so the following rt is ignored.
                if (this.currentRTDateString != null && this.currentRTDateString.length() != 8) {
                    this.currentRTDateString += this.innerText;
                } else if (this.innerText.length() == 8) {
                    this.currentRTDateString = this.innerText;
                } else {
                    this.currentRTDateString = null;
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/st/rt")) {
                // Only a 4-character time is used, and only when a real-time date is held. The
                // resulting stamp replaces the real time that was copied from the planned time.
                if (this.innerText.length() == 4) {
                    this.currentRTTimeString = this.innerText;

                    if (this.currentRTDateString != null) {
                        long time = DateTimeHelper.getStamp(this.currentRTDateString, this.currentRTTimeString);
                        if (currentPoint != null) {
                            currentPoint.setRealTime(time);
                        }
                    }
                }
            } else if (this.xPath.endsWith("/tp/ls/l/m/n")) {
                // Only fill in names that are not set yet
                if (currentMotHelperObject != null) {
                    // n fills nu only when nu is null or empty, and n only when n is null, so
                    // values from nu or de read earlier win. For example, de Express followed by n
                    // 5 leaves n as Express and sets nu to 5.
                    if (currentMotHelperObject.nu == null || currentMotHelperObject.nu.length() == 0) {
                        currentMotHelperObject.nu = this.innerText;
                    }
                    if (currentMotHelperObject.n == null) {
                        currentMotHelperObject.n = this.innerText;
                    }
                }
            } else if (this.xPath.endsWith("/tp/ls/l/m/nu")) {
                if (currentMotHelperObject != null) {
                    currentMotHelperObject.nu = this.innerText;
                    // Keep an already set long name
                    if (currentMotHelperObject.n == null) {
                        currentMotHelperObject.n = this.innerText;
                    }
                }
            } else if (this.xPath.endsWith("/tp/ls/l/m/de")) {
                // A non-empty de always overrides the long name, whatever was set before.
                if (currentMotHelperObject != null) {
                    if (!this.innerText.equals("")) {
                        currentMotHelperObject.n = this.innerText;
                    }
                }
            } else if (this.xPath.endsWith("/tp/ls/l/m/des")) {
                if (currentMotHelperObject != null) {
                    currentMotHelperObject.des = this.innerText;
                }
            } else if (this.xPath.endsWith("/tp/ls/l/m/co")) {
                if (currentMotHelperObject != null) {
                    currentMotHelperObject.co = this.innerText;
                }
            } else if (this.xPath.endsWith("/tp/ls/l/m/ty")) {
                if (currentMotHelperObject != null) {
                    // A ty text containing that number is replaced by the fixed code 107 before
                    // the later integer parse.
                    if (!this.innerText.contains("2147483647")) {
                        currentMotHelperObject.ty = this.innerText;
                    } else {
                        currentMotHelperObject.ty = "107";
                    }
                }
            } else if (this.xPath.endsWith("/tp/ls/l/m/tco")) {
                // The helper is checked only as a sign that an m element is open; the trip code
                // goes straight to the partial trip.
                if (currentMotHelperObject != null) {
                    currentPartialTrip.setTripCode(this.innerText);
                }
            } else if (this.xPath.endsWith("/tp/ls/l/m")) {
                // End of m: copies the collected values to the leg and its line. A non-numeric co
                // or ty makes Integer.parseInt below throw NumberFormatException out of this
                // callback.
                currentPartialTrip.setLineName(currentMotHelperObject.nu);
                currentPartialTrip.setLongLineName(currentMotHelperObject.n);
                currentPartialTrip.setTowardsText(currentMotHelperObject.des);

                // The MOT comes from co unless TripRequest_ForceUsingTypeAsMOT is set. In both
                // cases CARRY_BIKE and PARK_BIKE are stored as BIKE.
                if (!AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT) {
                    if (currentMotHelperObject.co != null) {
                        int mot = Integer.parseInt(currentMotHelperObject.co);
                        if (mot == MeansOfTransport.CARRY_BIKE || mot == MeansOfTransport.PARK_BIKE) {
                            mot = MeansOfTransport.BIKE;
                        }
                        currentPartialTrip.setMot(mot);
                        currentPartialTrip.getLine().setMotType(mot);
                    }
                }
                // ty is used only while the leg's MOT is still negative, which covers a missing co
                // and the forced-type setting.
                if (currentPartialTrip.getMot() < 0) {
                    if (currentMotHelperObject.ty != null) {
                        int mot = Integer.parseInt(currentMotHelperObject.ty);
                        if (mot == MeansOfTransport.CARRY_BIKE || mot == MeansOfTransport.PARK_BIKE) {
                            mot = MeansOfTransport.BIKE;
                        }
                        currentPartialTrip.setMot(mot);
                        currentPartialTrip.getLine().setMotType(mot);
                    }
                }
                currentPartialTrip.getLine().setBranch(currentMotHelperObject.branch);
                currentPartialTrip.getLine().setDirection(currentMotHelperObject.dct);
                currentPartialTrip.getLine().setId(currentMotHelperObject.li);
                currentPartialTrip.getLine().setExtension(currentMotHelperObject.su);
                currentPartialTrip.getLine().setProject(currentMotHelperObject.pr);
                currentPartialTrip.getLine().setNet(currentMotHelperObject.ne);

                // Clearing the helper turns stray m children outside an m element into no-ops.
                currentMotHelperObject = null;
            } else if (this.xPath.endsWith("/tp/ls/l/interchange")) {
                // The interchange text is stored as the footwalk's coordinate string. At the end
                // of the leg, the footwalk is appended only when its route has points.
                interchangeFootwalk.setCoordString(this.innerText);
            } else if (this.xPath.endsWith("/tp/ls/l/pt")) {
                currentPartialTrip.setCoordString(this.innerText);
            } else if (this.xPath.endsWith("/tp/ls/l/realtime")) {
                // Only the exact text 1 marks the leg as real-time monitored; anything else,
                // including an empty text, clears the flag.
                if (this.innerText.equals("1")) {
                    currentPartialTrip.setRealtimeMonitored(true);
                } else {
                    currentPartialTrip.setRealtimeMonitored(false);
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ns/no/he")) {
                // The &lt; and &gt; entities are replaced with angle brackets. Header and text
                // each fill the other when the other is still empty.
                String s = this.innerText.replaceAll("&lt;", "<");
                s = s.replaceAll("&gt;", ">");
                currentNote.setHeader(s);
                if (currentNote.getText() == null || currentNote.getText().length() == 0) {
                    currentNote.setText(s.trim());
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ns/no/tx")) {
                // The trimmed text is stored, and an empty header is filled from it, so a note
                // given only as tx still gets a header.
                String s = this.innerText.replaceAll("&lt;", "<");
                s = s.replaceAll("&gt;", ">");
                currentNote.setText(s.trim());
                if (currentNote.getHeader() == null || currentNote.getHeader().length() == 0) {
                    currentNote.setHeader(s);
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ns/no/hr")) {
                currentNote.setReferenceLink(this.innerText);
            } else if (this.xPath.endsWith("/tp/ls/l/ns/no/apc")) {
                currentNote.setAppearance(this.innerText);
            } else if (this.xPath.endsWith("/tp/ls/l/ns/no/pri")) {
                // An empty priority leaves the note's priority as it was.
                if (this.innerText.length() > 0) {
                    currentNote.setPriority(this.innerText);
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ns/no/lis/lk")) {
                // A note link is attached when its lk element ends, after its n and hr children
                // have filled it.
                if (currentNoteLink !=  null) {
                    currentNote.getLinks().add(currentNoteLink);
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ns/no/lis/lk/n")) {
                if (currentNoteLink !=  null) {
                    currentNoteLink.setLabel(this.innerText);
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ns/no/lis/lk/hr")) {
                if (currentNoteLink !=  null) {
                    currentNoteLink.setUrl(this.innerText);
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ti/i/di")) {
                currentTurnInstruction.setAction(this.innerText);
            } else if (this.xPath.endsWith("/tp/ls/l/ti/i/ds")) {
                // ds, down and up must be integers; Integer.parseInt throws NumberFormatException
                // for any other text.
                currentTurnInstruction.setDistance(Integer.parseInt(this.innerText));
            } else if (this.xPath.endsWith("/tp/ls/l/ti/i/down")) {
                currentTurnInstruction.setDown(Integer.parseInt(this.innerText));
            } else if (this.xPath.endsWith("/tp/ls/l/ti/i/up")) {
                currentTurnInstruction.setUp(Integer.parseInt(this.innerText));
            } else if (this.xPath.endsWith("/tp/ls/l/ti/i/n")) {
                currentTurnInstruction.setLocationName(this.innerText);
            } else if (this.xPath.endsWith("/tp/ls/l/ti/i/man")) {
                currentTurnInstruction.setManAction(this.innerText);
            } else if (this.xPath.endsWith("/tp/ls/l/ti/i/c")) {
                // The c text is x,y. A missing or non-numeric part is logged, and x may then be
                // set while y is not.
                String[] coords = this.innerText.split(",");
                try {
                    currentTurnInstruction.setX(Float.parseFloat(coords[0]));
                    currentTurnInstruction.setY(Float.parseFloat(coords[1]));
                }
                catch(Exception ex) {
                    Log.e("TripResponse", "Coordinates malformed: '" + this.innerText + "'");
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/ind/instruction")) {
                // The ind instruction text is a #-separated row. Rows that cannot be parsed give
                // null and are skipped.
                TurnInstruction ti = generateIndoorTurnInstruction(this.innerText);

                if (ti != null) {
                    currentPoint.getIndoorInstruction().add(ti);
                }
            } else if (this.xPath.endsWith("/tp/tcs/tc/n")) {
                // The same n text keys both tickets. The adult key gets .Taxi appended when
                // Ticket_SpecificNamingForTaxi is on and the latest leg's MOT is TAXI, while the
                // child key always gets .Child. For example, n text T1 on a taxi leg gives the
                // keys T1.Taxi and T1.Child.
                String name = Ticket.getTranslatedName(this.innerText);
                String nameChild = Ticket.getTranslatedNameChild(this.innerText);
                String taxiKey = "";

                // Additional key for taxi
                if (AppConfig.getInstance().Ticket_SpecificNamingForTaxi && currentPartialTrip.getMot() == MeansOfTransport.TAXI) {
                    taxiKey += ".Taxi";
                }

                currentTicketAdult.setName(name);
                currentTicketAdult.setKey(this.innerText+taxiKey);
                currentTicketChild.setName(nameChild);
                currentTicketChild.setKey(this.innerText+".Child");
            } else if (this.xPath.endsWith("/tp/tcs/tc/fa")) {
                // An empty fa leaves the fare unchanged, and a non-numeric one sets it to -1. The
                // end of tc adds a ticket to the trip only when its fare is above 0.
                if (this.innerText.trim().length() > 0) {
                    try {
                        fare = Float.parseFloat(this.innerText.trim());
                        currentTicketAdult.setFare(fare);
                    } catch (NumberFormatException nfe) {
                        currentTicketAdult.setFare(-1);
                    }
                }
            } else if (this.xPath.endsWith("/tp/tcs/tc/net")) {
                String net = this.innerText.trim();
                currentTicketAdult.setTrafficNetworkId(net);
                currentTicketChild.setTrafficNetworkId(net);

            } else if (this.xPath.endsWith("/tp/tcs/tc/pe")) {
                String person = this.innerText.trim();
                currentTicketAdult.setPerson(person);
                currentTicketChild.setPerson(person);
            } else if (this.xPath.endsWith("/tp/tcs/tc/fc")) {
                // Same rules as fa, applied to the child ticket.
                if (this.innerText.trim().length() > 0) {
                    try {
                        fare = Float.parseFloat(this.innerText.trim());
                        currentTicketChild.setFare(fare);
                    } catch (NumberFormatException nfe) {
                        currentTicketChild.setFare(-1);
                    }
                }
            } else if (this.xPath.endsWith("/tp/tcs/tc/ua")) {
                // Units are kept as trimmed text, and an empty value resets them to null.
                if (this.innerText.trim().length() > 0) {
                    try {
                        String units = this.innerText.trim();
                        currentTicketAdult.setUnits(units);
                    } catch (NumberFormatException nfe) {
                        currentTicketAdult.setUnits(null);
                    }
                }
                else {
                    currentTicketAdult.setUnits(null);
                }
            } else if (this.xPath.endsWith("/tp/tcs/tc/uc")) {
                if (this.innerText.trim().length() > 0) {
                    try {
                        String units = this.innerText.trim();
                        currentTicketChild.setUnits(units);
                    } catch (NumberFormatException nfe) {
                        currentTicketAdult.setUnits(null);
                    }
                }
                else {
                    currentTicketChild.setUnits(null);
                }
            } else if (this.xPath.endsWith("/tp/tcs/tc/un")) {
                currentTicketAdult.setUnitName(this.innerText);
                currentTicketChild.setUnitName(this.innerText);
            } else if (this.xPath.endsWith("/tp/tcs/tc/id")) {
                // id and ida both set the adult ticket's uid, so whichever ends last wins; idc
                // sets only the child's uid.
                currentTicketAdult.setUid(this.innerText);
            } else if (this.xPath.endsWith("/tp/tcs/tc/ida")) {
                currentTicketAdult.setUid(this.innerText);
            } else if (this.xPath.endsWith("/tp/tcs/tc/idc")) {
                currentTicketChild.setUid(this.innerText);
            } else if (this.xPath.endsWith("/tp/tcs/tc/cat")) {
                currentTicketAdult.setCategory(this.innerText);
                currentTicketChild.setCategory(this.innerText);
            } else if (this.xPath.endsWith("/tp/zs/z")) {
                // Each z element adds one tariff zone, in document order.
                this.currentTrip.getTariffZones().add(this.innerText);
            } else if (this.xPath.endsWith("/tp/tcs/tc/ix") || this.xPath.endsWith("/tp/tcs/tc/fromPR")) {
                // Assign to all subsequent partial trips
                try {
                    // The text is the first leg index for the adult ticket. With
                    // Ticketing_UseVirtualTicketsOnAllPartialTrips, the ticket is added to every
                    // index from there up to the leg count minus 1, stopping at the first index
                    // that already holds it; e.g. index 1 with 4 legs adds it to 1, 2 and 3.
                    // Otherwise only that index gets it. A non-numeric text is ignored.
                    Integer firstIndex = new Integer(this.innerText);
                    if (AppConfig.getInstance().Ticketing_UseVirtualTicketsOnAllPartialTrips) {
                        ArrayList<Ticket> tickets;

                        for (int i=firstIndex; i<currentTrip.getPartialTripCount(); i++) {
                            if (!partialTripTickets.containsKey(i)) {
                                tickets = new ArrayList<Ticket>();
                                partialTripTickets.put(i, tickets);
                            } else {
                                tickets = partialTripTickets.get(i);
                            }
                            if (!tickets.contains(currentTicketAdult)) {
                                tickets.add(currentTicketAdult);
                            } else {
                                // already add, finish here
                                break;
                            }
                        }
                    } else {
                        addPartialTripTicket(currentTicketAdult, firstIndex);
                    }
                } catch (Exception e) {
                    // ignore
                }
            } else if (this.xPath.endsWith("/tp/tcs/tc/toPR")) {
                // Assign the ticket to the given partial trip
                try {
                    // toPR adds the adult ticket to its index only in virtual-ticket mode;
                    // otherwise the element has no effect.
                    if (AppConfig.getInstance().Ticketing_UseVirtualTicketsOnAllPartialTrips) {
                        Integer index = new Integer(this.innerText);
                        addPartialTripTicket(currentTicketAdult, index);
                    }
                } catch (Exception e) {
                    // ignore
                }
            } else if (this.xPath.endsWith("/tp/ls/l/m/dv/branch")) {
                // The dv children fill the line details that are copied at the end of m. Without
                // them, the helper's empty-string defaults are used.
                if (currentMotHelperObject != null) {
                    currentMotHelperObject.branch = this.innerText;
                }
            } else if (this.xPath.endsWith("/tp/ls/l/m/dv/dct")) {
                if (currentMotHelperObject != null) {
                    currentMotHelperObject.dct = this.innerText;
                }
            } else if (this.xPath.endsWith("/tp/ls/l/m/dv/li")) {
                if (currentMotHelperObject != null) {
                    currentMotHelperObject.li = this.innerText;
                }
            } else if (this.xPath.endsWith("/tp/ls/l/m/dv/su")) {
                if (currentMotHelperObject != null) {
                    currentMotHelperObject.su = this.innerText;
                }
            } else if (this.xPath.endsWith("/tp/ls/l/m/dv/pr")) {
                if (currentMotHelperObject != null) {
                    currentMotHelperObject.pr = this.innerText;
                }
            } else if (this.xPath.endsWith("/tp/ls/l/m/dv/ne")) {
                if (currentMotHelperObject != null) {
                    currentMotHelperObject.ne = this.innerText;
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ti/i/attrs")) {
                // The map is handed over by reference. It is not reused afterwards, because any
                // later attrs start creates a new map.
                currentTurnInstruction.setAttributes(this.genericAttributes);
            } else if (this.xPath.endsWith("/tp/optval")) {
                currentTrip.setOptValue(Integer.parseInt(this.innerText));
            } else if (this.xPath.endsWith("/tp/attrs")) {
                // The trip gets a copy of the attributes, and only when at least one attribute was
                // read.
                if (genericAttributes != null && genericAttributes.size() > 0) {
                    HashMap<String, String> h = new HashMap<String, String>();
                    h.putAll(this.genericAttributes);
                    currentTrip.setGenericAttributes(h);
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/attrs")) {
                // Point attributes are merged into the point's existing map; an empty attrs
                // element adds nothing.
                if (genericAttributes != null && genericAttributes.size() > 0) {
                    currentPoint.getAttributes().putAll(this.genericAttributes);
                }
            } else if (this.xPath.contains("attrs/attr/n")) {
                this.currentAttributeKey = this.innerText;
            } else if (this.xPath.contains("attrs/attr/v")) {
                this.genericAttributes.put(this.currentAttributeKey, this.innerText);
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/lis/lk")) {
                // A point link is attached when its lk element ends and is then cleared.
                if (currentPoint != null && currentLink != null) {
                    currentPoint.getLinks().add(currentLink);
                    currentLink = null;
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/lis/lk/n") ) {
                    if (currentPoint != null ) {
                        currentLink.setLabel(this.innerText);
                    }
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/lis/lk/ty") ) {
                    if (currentPoint != null ) {
                        currentLink.setType(this.innerText);
                    }
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/lis/lk/hr") ) {
                    if (currentPoint != null ) {
                        currentLink.setUrl(this.innerText);
                    }
            } else if (this.xPath.endsWith("/tp/ls/l/nd/dpt/da")) {
                this.nextDepDateString = this.innerText;
            } else if (this.xPath.endsWith("/tp/ls/l/nd/dpt/t")) {
                this.nextDepTimeString = this.innerText;
                // The next-departure stamp is built from the last da and this t. Stamps are kept
                // only within one hour (3,600,000 ms) either side of the leg's departure stamp, so
                // a departure 70 minutes after it is dropped. The request stamp is refreshed
                // whenever a date is present, even when the time itself is dropped.
                long time = DateTimeHelper.getStamp(this.nextDepDateString, this.nextDepTimeString);
                if (this.nextDepDateString != null) {
                    if (currentPartialTrip.getNextRealtimeDepartures() == null) {
                        currentPartialTrip.setNextRealtimeDepartures(new ArrayList<Long>());
                    }

                    long base = currentPartialTrip.getDepartureStamp(); // planned time of this connection, - 1h, + 1h

                    // only use departures which are in total +-1h to the planned stamp of this connection
                    if (time >= base - 60*60*1000 && time <= base + 60*60*1000) {
                        currentPartialTrip.getNextRealtimeDepartures().add(time);
                    }

                    currentPartialTrip.setNextRealtimeDeparturesRequestStamp(DateTimeHelper.now());
                }
            } else if (this.xPath.endsWith("/tp")) {
                // End of a trip. Leg tickets are distributed only when
                // TripCalculation_UsePartialTripFareInformation is on and some index tickets were
                // read, and not in the taxi-naming case (setting on and latest leg TAXI).
                boolean usePartialTripFares = AppConfig.getInstance().TripCalculation_UsePartialTripFareInformation;

                if (!AppConfig.getInstance().Ticket_SpecificNamingForTaxi || currentPartialTrip.getMot() != MeansOfTransport.TAXI)
                {
                    if (usePartialTripFares) {
                        if (partialTripTickets.size() > 0) {
                            adjustPartialTripTickets(currentTrip);
                        }
                    }
                }

                // Runs only once the trip is complete, because it reads each next leg's origin.
                fixSpecificCases(currentTrip);

                now = System.currentTimeMillis();

                // only check reports in a time range from 20 minutes before start until 20 minutes after the arrival
                if (((currentTrip.getRealtimeDepartureStamp() - 20*60*1000) < now)
                		&& ((currentTrip.getRealtimeArrivalStamp() + 20*60*1000) > now)) {
                	for (PartialTrip trip : currentTrip.getPartialTrips()) {
                		addReports(trip);
                	}
                }

                // The trip enters the caller's list before the listener is told, and an exception
                // from the listener is printed without stopping the parse.
                this.trips.add(currentTrip);
                Log.v("TripResponse",currentTrip.hashCode()+": "+currentTrip.toString());

                if (this.liveListener != null) {
                    try {
                        this.liveListener.onContentUpdate(request, currentTrip);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (this.xPath.endsWith("/tp/ls/l")) {
                // The leg is added before its interchange footwalk, so the footwalk sits between
                // this leg and the next.
                currentTrip.addPartialTrip(this.currentPartialTrip);

                // Also add footwalk from next interchange, set only the first coordinate as indicator that it is filled
                if (this.interchangeFootwalk != null && this.interchangeFootwalk.getRoute().getNumRoutePoints() > 0) {
                    RoutePoint rp = this.interchangeFootwalk.getRoute().getPoint(0);

                    Odv o = new Odv();
                    o.setCoords(rp.x, rp.y);

                    // For now the footwalk starts and ends at this leg's destination; the platform
                    // and interchange pass at the end of the trip later moves its destination to
                    // the next leg's origin.
                    interchangeFootwalk.setOrigin(currentPartialTrip.getDestination());
                    interchangeFootwalk.setDestination(currentPartialTrip.getDestination());
                    interchangeFootwalk.setMot(MeansOfTransport.WALK_PT);
                    interchangeFootwalk.setLineName("");

                    currentTrip.addPartialTrip(this.interchangeFootwalk);
                }
            }  else if (this.xPath.endsWith("/tp/ls/l/ps/p")) {
                // Points get the stop type unless their ID equals one of the two listed values.
                if (!this.currentPoint.getID().equals("99999997") && !this.currentPoint.getID().equals("99999998")) {
                    currentPoint.setType(Odv.TYPE_ODV_STOP);
                }

                // The first point of a leg becomes its origin, and each later one overwrites the
                // destination, so the last point ends up as the destination.
                if (currentPartialTrip.getOrigin() == null) {
                    currentPartialTrip.setOrigin(currentPoint);
                } else {
                    currentPartialTrip.setDestination(currentPoint);
                }
                currentPoint = null;
            } else if (this.xPath.endsWith("/tp/seqroutes/sr")) {
                // The number before - is a 1-based leg number, turned into a 0-based one here.
                int viaStart = Integer.parseInt(this.innerText.split("-")[0]) - 1;

                // Artificial interchanges are not counted in the seqRoute description, so the via index
                // is shifted for each artificial interchange in front of it
                for (int i=0; i<currentTrip.getPartialTrips().size(); i++) {
                    if (currentTrip.getPartialTrip(i).isArtificialInterchange() && (i <= viaStart)) {
                        viaStart++;
                    }
                }
                // Worked example: text starting 3- gives 2; with legs L0, X1 (artificial), L2, L3,
                // the check on X1 raises it to 3, so index 3 (L3) is stored. A result of 0 is
                // never stored.
                if (viaStart > 0) {
                    currentTrip.getViaIndices().add(viaStart);
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ns/no")) {
                /**
                 * Prevents empty notes, if only a link is given.
                 */
                if (currentNote != null) {
                    if (currentNote.getHeader() == null
                            || currentNote.getHeader().length() == 0) {
                        // Warning: here is a hack for services which give the whole text in <tx> on empty <he>, 
                        // then we use this <tx> content as header
                        currentNote.setHeader(currentNote.getText());
                        currentNote.setText("");
                    }
                    // Only store note if there is a valid header
                    if (currentNote.getHeader() != null 
                    		&& currentNote.getHeader().length() > 2) {
                        // Notes whose header has 2 characters or fewer are dropped, which includes
                        // notes made only of a link.
                        currentPartialTrip.getNotes().add(currentNote);
                    }

                    currentNote = null;
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ti/i")) {
                // Instructions with action UNKNOWN_TURN_DIRECTION or NO_ACTION are dropped, except
                // an unknown one whose manAction is TRAVERSE_CROSSING, which is kept with that
                // manAction as its action. Only kept instructions become previousTurnInstruction.
                if (!currentTurnInstruction.getAction().equals("UNKNOWN_TURN_DIRECTION") && !currentTurnInstruction.getAction().equals("NO_ACTION")) {
                    previousTurnInstruction = currentTurnInstruction;
                    currentPartialTrip.getTurnInstructions().add(currentTurnInstruction);
                }
                else if (currentTurnInstruction.getAction().equals("UNKNOWN_TURN_DIRECTION") && currentTurnInstruction.getManAction().equals("TRAVERSE_CROSSING")) {
                    currentTurnInstruction.setAction(currentTurnInstruction.getManAction());
                    previousTurnInstruction = currentTurnInstruction;
                    currentPartialTrip.getTurnInstructions().add(currentTurnInstruction);
                }
            } else if (this.xPath.endsWith("/tp/tcs/tc")) {
                // Each ticket of the pair is added only with a fare above 0, so fares that are -1,
                // zero or never set are left out. The leg-level lists in adjustPartialTripTickets
                // accept 0 as well.
                if (currentTicketAdult.getFare() > 0) {
                    currentTrip.addTicket(currentTicketAdult);
                }
                if (currentTicketChild.getFare() > 0) {
                    currentTrip.addTicket(currentTicketChild);
                }
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/st")) {
                // Clearing at the end of st keeps one point's date fragments out of the next
                // point's times.
                this.currentRTDateString = null;
                this.currentDateString = null;
                this.currentRTTimeString = null;
                this.currentTimeString = null;
            } else if (this.xPath.endsWith("/tp/ls/l/pss/s")) {
                // Semicolon-separated row: ID, name, date, time, then optional x:y:map, arrival
                // delay in minutes, area, DIVA platform, departure date, departure time and
                // departure delay. A row with fewer than four columns throws
                // ArrayIndexOutOfBoundsException out of the callback.
                String []cols = this.innerText.split(";");

                currentPassedStop.setID(cols[0]);
                currentPassedStop.setName(cols[1]);

                long stamp = DateTimeHelper.getStamp(cols[2], cols[3]);
                currentPassedStop.setPlannedTime(stamp);

                if (cols.length > 4) {
                    try {
                        String []coords = cols[4].split(":");
                        currentPassedStop.setCoordX(Double.parseDouble(coords[0]));
                        currentPassedStop.setCoordY(Double.parseDouble(coords[1]));
                        currentPassedStop.setMapName(coords[2]);
                    } catch (Exception e) {
                        // Ignore coordinates, not serious here
                    }
                }

                if (cols.length > 5) {
                    try {
                        int delay = Integer.parseInt(cols[5]);
                        // The delay is in minutes; for example, 3 gives stamp plus 180,000 ms.
                        currentPassedStop.setRealTime(stamp + delay * 60 * 1000);
                    } catch (Exception e) {
                        // Ignore delay values, not serious here
                    }
                }

                if (cols.length > 8) {
                    try {
                        // additional information - area, divaPlatform, plannedArrivalTime/plannedDepartureTime, delay 
                        currentPassedStop.setArea(cols[6]);
                        currentPassedStop.setDivaPlatform(cols[7]);

                        // The planned arrival time is the row's main stamp. Departure data is read
                        // unless columns 8 and 9 equal the pair of values tested here. Any
                        // exception in this block, such as a missing column 9, is printed, and the
                        // rest of the block is skipped.
                        currentPassedStop.getAdditionalStopInformation().arrivalPlannedTime = currentPassedStop.getPlannedTime();
                        if (!("0000-1".equalsIgnoreCase(cols[8]) && "000-1".equalsIgnoreCase(cols[9]))) {

                            long stampDeparture = DateTimeHelper.getStamp(cols[8], cols[9]);

                            currentPassedStop.getAdditionalStopInformation().departurePlannedTime = stampDeparture;

                            // At least the offical delay
                            if (cols.length > 10) {
                                // The departure delay is also in minutes and is added as
                                // milliseconds.
                                int delayDeparture = Integer.parseInt(cols[10]);

                                currentPassedStop.getAdditionalStopInformation().departureRealTime = stampDeparture + delayDeparture * 60 * 1000;
                            } else {
                                // Otherwise no delay at all
                                currentPassedStop.getAdditionalStopInformation().departureRealTime = stampDeparture;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Ignore delay values, not serious here
                    }
                }

                // If we want to have them anyway
                if (AppConfig.getInstance().TripCalculation_ParseNotStoppedPassedStops && currentPassedStop.getID() != null) {
                    // With TripCalculation_ParseNotStoppedPassedStops, any stop with an ID is
                    // kept; otherwise the ID must not be -1 and the planned stamp must not be -1.
                    currentPartialTrip.getPassedStops().add(currentPassedStop);
                }
                else if (currentPassedStop.getID() != null && !currentPassedStop.getID().equals("-1") && stamp != -1) {
                    currentPartialTrip.getPassedStops().add(currentPassedStop);
                }
                currentPassedStop = null;
            } else if (this.xPath.endsWith("/tp/ls/l/bk/lk")) {
                String bookingLink = this.innerText;
                if (!bookingLink.contains("://")) {
                    bookingLink = "http://" + bookingLink;
                }
                // Each bk/lk element replaces the leg's booking info, so the last one wins.
                currentPartialTrip.setBookingInfo(new BookingInfo());
                currentPartialTrip.getBookingInfo().setLabel(I18n.get("BookingRequired"));
                currentPartialTrip.getBookingInfo().setBookingLink(bookingLink);
            } else if (this.xPath.endsWith("/tp/ls/l/attrs/attr/n")) {
                this.currentAttributeKey = this.innerText;
            } else if (this.xPath.endsWith("/tp/ls/l/attrs/attr/v")) {
                this.genericAttributes.put(this.currentAttributeKey, this.innerText);
            } else if (this.xPath.endsWith("/tp/ls/l/attrs")) {
                // The leg keeps the attribute map by reference.
                currentPartialTrip.setGenericAttributes(this.genericAttributes);
            }

            // Drops the closing element's segment, e.g. /efa/tp/ls becomes /efa/tp. It runs after
            // the matching so that every branch sees the path including the element.
            StringBuilder sb = new StringBuilder(this.xPath);
            sb.delete(this.xPath.lastIndexOf("/"), this.xPath.length());
            this.xPath = sb.toString();
        }
    }

    /**
     * Fix specific items at several trip cases.
     *
     * @param trip the trip.
     */
    private void fixSpecificCases(Trip trip) {
    	// Finishes a trip after all legs have been read. It expects at least one leg, since it
    	// reads index count minus 1 for the last leg, and every leg needs origin and destination
    	// points.
    	int i;
    	PartialTrip current;
        String platformText;

        for (i=0; i<trip.getPartialTripCount()-1; i++) {
            current = trip.getPartialTrip(i);
            PartialTrip next = trip.getPartialTrip(i+1);

            // An artificial interchange takes the next leg's origin as its destination and that
            // origin's name as its towards text, replacing the provisional values set at the end
            // of the leg.
            if (current.isArtificialInterchange()) {
                current.setTowardsText(next.getOrigin().getName());
                current.setDestination(next.getOrigin());
            }

            // Fix platform text
            if (current.getMot() != MeansOfTransport.WALK_PT && current.getMot() != MeansOfTransport.WALK_IT) {
                platformText = determinePlatformText(current.getDestination().getPlatformString(), current.getMot());
                if (platformText.length() > 0) {
                    current.getDestination().setPlatformString(platformText);
                }
            }
            else if (!current.isArtificialInterchange()) {
                platformText = determinePlatformText(current.getDestination().getPlatformString(), next.getMot());
                if (platformText.length() > 0) {
                    current.getDestination().setPlatformString(platformText);
                }
            }
        }

        // Last partial trip
        current = trip.getPartialTrip(trip.getPartialTripCount()-1);
        // The last leg is formatted with its own MOT unless it is an artificial interchange.
        platformText = determinePlatformText(current.getDestination().getPlatformString(), current.getMot());
        if (platformText.length() > 0 && !current.isArtificialInterchange()) {
            current.getDestination().setPlatformString(platformText);
        }

        // Origin
        for (i=0; i<trip.getPartialTripCount(); i++) {
            current = trip.getPartialTrip(i);

            // The origin platform of every non-artificial leg is formatted with that leg's own
            // MOT. A null platform gives an empty text and leaves it unchanged.
            platformText = determinePlatformText(current.getOrigin().getPlatformString(), current.getMot());
            if (platformText.length() > 0 && !current.isArtificialInterchange()) {
                current.getOrigin().setPlatformString(platformText);
            }
        }
	}

	/**
     * Parse an indoor instuction row into a TurnInstruction instance.
     *
     * @param rowText the row text
     * @return the turn instruction or NULL on error
     */
    protected TurnInstruction generateIndoorTurnInstruction(String rowText) {
        // Parses one #-separated indoor row: column 3 is a direction number, 4 the action text, 6
        // the distance and 8 an image name. Any exception, such as a row with fewer than five
        // columns, is printed and null is returned.
        String [] cols;
        String dir;
        String action;
        String dist;
        String s;
        String iU;
        String actionString;
        float tmpD;

        try {
            // &gt; - >
            // &quot; - "
            // &amp; - &

            cols = rowText.replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&amp;", "&").split("#");

            dir = cols[3];
            int direction = -1;
            // A non-numeric direction stays -1 and adds no direction label.
            try {
                direction = Integer.parseInt(dir);
            } catch (Exception e) {}

            action = cols[4].trim();

            if (cols.length > 5) {
                s = cols[5];
            }
            dist = "";
            if (cols.length > 6) {
                dist = cols[6];
            }

            iU = null;
            if (cols.length > 8) {
                if (cols[8].length() > 0) {
                    // The image URL is TripEvents_IndoorImagesBaseURL followed by column 8; an
                    // empty column leaves it null.
                    iU = AppConfig.getInstance().TripEvents_IndoorImagesBaseURL + cols[8];
                }
            }

            tmpD = 0;
            try {
                // Spaces and the letters k, m and i are removed before parsing, so 1.2 km gives
                // 1.2. A distance that still fails to parse stays 0.
                tmpD = Float.parseFloat(dist.replaceAll("[ kmi]", ""));
            } catch (Exception e) {
            }

            TurnInstruction instruction = new TurnInstruction();
            instruction.setDistance(tmpD);
            instruction.setImageURL(iU);

            actionString = "";

            // Only the directions 361, 45, 90, 270 and 315 map to a label; any other number gives
            // none.
            if (direction != -1) {
                if (direction == 361) {
                    actionString = I18n.get("TripAction.STRAIGHT");
                }
                else if (direction == 45) {
                    actionString = I18n.get("TripAction.SLIGHT_RIGHT");
                }
                else if (direction == 90) {
                    actionString = I18n.get("TripAction.RIGHT");
                }
                else if (direction == 270) {
                    actionString = I18n.get("TripAction.LEFT");
                }
                else if (direction == 315) {
                    actionString = I18n.get("TripAction.SLIGHT_LEFT");
                }
            }

            // Label and action are joined with a comma; for example, direction 90 and action Take
            // stairs give the RIGHT label, a comma and Take stairs. With neither, the action is
            // empty.
            if (action != null && action.length() > 0) {
                if (actionString.length() > 0) {
                    actionString = actionString + ", ";
                }
                actionString += action;
            }

            instruction.setAction(actionString.trim());

            return instruction;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Gets the liveListener.
     *
     * @return the liveListener
     */
    public LiveUpdateListener getLiveListener() {
        return this.liveListener;
    }

    /**
     * Gets the requestID.
     *
     * @return the requestID
     */
    public String getRequestID() {
        // Holds the requestID read from the response's pas parameters or set through setRequestID;
        // whichever is written later wins.
        return this.requestID;
    }

    /**
     * Gets the serverID.
     *
     * @return the serverID
     */
    public String getServerID() {
        return this.serverID;
    }

    /**
     * Gets the sessionID.
     *
     * @return the sessionID
     */
    public String getSessionID() {
        // Holds the sessionID read from the response's pas parameters or set through setSessionID;
        // whichever is written later wins.
        return this.sessionID;
    }

    /**
     * Checks if is active.
     *
     * @return true, if is active
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * Sets the liveListener.
     *
     * @param liveListener the liveListener
     */
    public void setLiveListener(final LiveUpdateListener liveListener) {
        this.liveListener = liveListener;
    }

    /**
     * Sets the requestID.
     *
     * @param requestID the requestID
     */
    public void setRequestID(final String requestID) {
        this.requestID = requestID;
    }

    /**
     * Sets the sessionID.
     *
     * @param sessionID the sessionID
     */
    public void setSessionID(final String sessionID) {
        this.sessionID = sessionID;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.helpers.DefaultHandler#startDocument()
     */
    @Override
    public void startDocument() throws SAXException {
        if (this.active) {
            super.startDocument();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String,
     * org.xml.sax.Attributes)
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        // Resets the text buffer and extends xPath before creating the object for the element
        // being opened; the endElement handlers assume these objects exist.
        if (this.active) {
            super.startElement(uri, localName, qName, attributes);
            this.innerText = "";
            this.xPath += "/" + localName;

            if (this.xPath.endsWith("/tp")) {
                currentTrip = new Trip();
                // A new tp clears the ticket index map, so tickets of one trip never reach the
                // next.
                partialTripTickets.clear();
            } else if (this.xPath.endsWith("/tp/ls/l")) {
                currentPartialTrip = new PartialTrip();
                // Clearing here limits a footwalk to the leg whose interchange element created it.
                this.interchangeFootwalk = null;
            } else if (this.xPath.endsWith("/tp/ls/l/interchange")) {
                this.interchangeFootwalk = new PartialTrip();
                // Marked artificial so that ticket index counting, via indices and platform
                // formatting skip it or treat it separately.
                this.interchangeFootwalk.setArtificialInterchange(true);
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p")) {
                currentPoint = new Odv();
            } else if (this.xPath.endsWith("/tp/ls/l/ns/no")) {
                currentNote = new Note();
            } else if (this.xPath.endsWith("/tp/ls/l/ns/no/lis/lk")) {
                currentNoteLink = new Link();
            } else if (this.xPath.endsWith("/tp/ls/l/ti/i")) {
                currentTurnInstruction = new TurnInstruction();

                // Set value for previous turn instruction distance to this instruction
                if (previousTurnInstruction != null) {
                    currentTurnInstruction.setDistanceTo(previousTurnInstruction.getDistance());
                }
            } else if (this.xPath.endsWith("/tp/tcs/tc")) {
                currentTicketAdult = new Ticket();
                currentTicketChild = new Ticket();
            } else if (this.xPath.endsWith("/tp/ls/l/pss/s")) {
                currentPassedStop = new Odv();

                currentPassedStop.setType(Odv.TYPE_ODV_STOP);
            } else if (this.xPath.endsWith("/attrs")) {
                this.genericAttributes = new HashMap<String, String>();
            } else if (this.xPath.endsWith("/tp/ls/l/ps/p/lis/lk")) {
                currentLink = new Link();
            } else if (this.xPath.endsWith("/tp/ls/l/m")) {
                // A fresh helper for each m element, so no values carry over from the previous
                // leg.
                currentMotHelperObject = new MotObject();
            }
        }
    }
}

/*
 * Reads GPX XML bytes into GPX objects holding metadata, general waypoints and tracks made of
 * segments of trackpoints, and sums each track's length and climb into an ElevationData. parseGPX
 * takes the encoding from the XML prologue and runs Android's SAX parser with this handler.
 * startElement pushes each tag onto xPath and creates the object that tag opens, characters
 * gathers its text, and endElement picks a branch by tag and parent, stores the text or attaches
 * the finished object, then pops xPath. endDocument puts the result into gpxList, one GPX per
 * track when splitting, and gives it a default name if it has none. getGPXList gives the result
 * after parsing.
 */
package com.ixvatro.common.gpx;

import android.graphics.RectF;
import android.location.Location;
import android.util.Xml;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXLink;
import com.ixvatro.common.gpx.basic.GPXMetaData;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.efa.http.elevation.ElevationData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GPXFileParser extends DefaultHandler {

    /**
     * Filled only in endDocument, and only while still active, so it stays empty after abort.
     */
    private final List<GPX> gpxList;
    private GPXMetaData metadata;
    /**
     * Stack of the local names of the open elements: the last entry is the current tag and the one
     * before it is its parent.
     */
    private final List<String> xPath;
    /**
     * Set to "" at every start tag and appended to by characters, so it holds only the text since
     * the most recent start tag and is meaningful only for leaf elements.
     */
    private String innerText;
    /**
     * Created when a trk opens and handed to that track when it closes.
     */
    private ElevationData currentElevationData;
    private GPX currentGPX;
    /**
     * Used for both wpt and trkpt; endElement uses whether it is non-null to send name, desc,
     * time, src, type and link to the waypoint.
     */
    private GPXWaypoint currentWayPoint;
    private List<GPXWaypoint> gpxGeneralWayPoints;
    private GPXTrack currentTrack;
    private GPXTrackSegment currentTrackSegment;
    private GPXLink currentLink;
    /**
     * Same pattern as xsdUtcDateTimeFormat but in the device's default zone, used for times
     * without a zone designator.
     */
    private final SimpleDateFormat xsdDateTimeFormat;
    private final SimpleDateFormat xsdUtcDateTimeFormat;
    /**
     * Once false, every callback returns without doing anything, including endDocument.
     */
    private boolean active = true;
    private String gpxVersion;
    /**
     * Set to 0 at each trkseg start; a zero in either coordinate means there is no previous point
     * to measure from.
     */
    private double previousLatitude;
    private double previousLongitude;
    /**
     * Double.MIN_VALUE, the smallest positive double, marks that no trackpoint elevation has been
     * read yet.
     */
    private double previousElevationHeight = Double.MIN_VALUE;
    private Map<String, String> currentExtensions;
    private RectF boundingBox;
    /**
     * Set to true once and never set back, as soon as any trackpoint falls inside boundingBox.
     */
    private boolean isGPXTrackinBoundingBox = false;
    /**
     * Reset in startDocument and raised when each trkpt closes.
     */
    private int trackPointCounter;

    public static Xml.Encoding GPX_ENCODING = Xml.Encoding.UTF_8;
    private boolean splitTracks = false;
    /**
     * The counter is compared with >, so with 5000 the 5000th point is still kept and the 5001st
     * aborts the parse.
     */
    public static int MAX_NUMBEROF_TRACKPOINTS = 5000;

    /**
     * gpxVersion starts at "1.1", so a root element without a version attribute is read as 1.1.
     */
    public GPXFileParser() {
        gpxList = new ArrayList<GPX>();
        gpxVersion = "1.1";
        xPath = new LinkedList<String>();
        currentGPX = new GPX();
        xsdDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        xsdUtcDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        xsdUtcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public GPXFileParser(boolean splitTracks) {
        this();
        this.splitTracks = splitTracks;
    }

    public GPXFileParser(boolean splitTracks, RectF boundingBox) {
        this(splitTracks);
        this.boundingBox = boundingBox;
    }

    /**
     * The SAX parser keeps reading to the end of the input, but no further event changes any
     * state.
     */
    public void abort() {
        active = false;
    }

    /**
     * SAX may deliver one text node in several chunks, so each chunk is appended rather than
     * assigned.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (active) {
            super.characters(ch, start, length);
            innerText = innerText + new String(ch, start, length);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        if (active) {
            // With splitting on, a document with no tracks leaves gpxList empty.
            if (splitTracks) {
                splitTracks();
                for (int i = 0; i < gpxList.size(); i++) {
                    GPX gpx = gpxList.get(i);
                    String defaultName;
                    if (gpx.getMetaData() == null) {
                        gpx.setMetaData(new GPXMetaData());
                    }
                    // A GPX with neither name nor description is named with the current time as
                    // yyyyMMdd-HHmm; when there are several, " 1", " 2" and so on are added to
                    // keep them apart.
                    if ((gpx.getMetaData().getName() == null || gpx.getMetaData().getName().length() == 0)
                            && (gpx.getMetaData().getDescription() == null || gpx.getMetaData()
                                    .getDescription().length() == 0)) {
                        defaultName = new SimpleDateFormat("yyyyMMdd-HHmm").format(Calendar
                                .getInstance().getTime());
                        if (gpxList.size() > 1) {
                            defaultName += " " + (i + 1);
                        }
                        gpx.getMetaData().setName(defaultName);

                    }
                    else
                    {
                        // A name takes precedence: with three tracks and metadata name "Tour" the
                        // results are "Tour 1", "Tour 2", "Tour 3"; the description gets the
                        // number only when the name is empty.
                        if(gpx.getMetaData().getName() != null && gpx.getMetaData().getName().length() > 0 && gpxList.size() > 1)
                            gpx.getMetaData().setName(gpx.getMetaData().getName()+" "+(i+1));
                        else if(gpx.getMetaData().getDescription() != null && gpx.getMetaData().getDescription().length() > 0 && gpxList.size() > 1)
                            gpx.getMetaData().setDescription(gpx.getMetaData().getDescription()+" "+(i+1));
                    }

                }
            } else {
                // Without splitting, the whole document becomes the single entry of gpxList.
                gpxList.add(currentGPX);
                /** If the file has neither a name nor a description, a name is set automatically
                 */
                if(currentGPX.getMetaData() == null)
                    currentGPX.setMetaData(new GPXMetaData());
                if ((currentGPX.getMetaData().getName() == null || currentGPX.getMetaData().getName().length() == 0)
                        && (currentGPX.getMetaData().getDescription() == null || currentGPX.getMetaData()
                        .getDescription().length() == 0)) {
                    currentGPX.getMetaData().setName(new SimpleDateFormat("yyyyMMdd-HHmm").format(Calendar
                            .getInstance().getTime()));
                }
            }
            super.endDocument();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (active) {
            super.endElement(uri, localName, qName);
            // parentTag is null only for the root element.
            String currentTag = xPath.get(xPath.size() - 1);
            String parentTag = xPath.size() > 1 ? xPath.get(xPath.size() - 2) : null;
            // The order of branches matters: name, desc, time and link under metadata or gpx are
            // taken as document metadata before the waypoint branches that test currentWayPoint
            // are reached.
            if (currentTag.equals("name")
                    && (parentTag.equals("metadata") || parentTag.equals("gpx"))) {
                // Metadata name
                metadata.setName(innerText);
            } else if (currentTag.equals("desc")
                    && (parentTag.equals("metadata") || parentTag.equals("gpx"))) {
                // Metadata description
                metadata.setDescription(innerText);
            } else if ((currentTag.equals("name") && parentTag.equals("author"))
                    || (currentTag.equals("author") && parentTag.equals("gpx"))) {
                // Metadata Author name
                metadata.setAuthorName(innerText);
            } else if (currentTag.equals("time")
                    && (parentTag.equals("metadata") || parentTag.equals("gpx"))) {
                // Metadata Time
                try {
                    // "yyyy-MM-dd'T'HH:mm:ss" is read; see parseXsdDateTime for the zone.
                    metadata.setTime(parseXsdDateTime(innerText));
                } catch (ParseException e) {
                    // An unreadable time is only printed; the time stays unset and parsing goes
                    // on.
                    e.printStackTrace();
                }
            } else if (currentTag.equals("mdvlocallystored") && parentTag.equals("extensions")) {
                // Only this one extension child is stored; other children of extensions are
                // ignored.
                currentExtensions.put("mdvlocallystored", innerText);
            } else if (currentTag.equals("extensions")) {
                // Extensions closing under any parent other than metadata are dropped along with
                // their map.
                if (parentTag.equals("metadata")) {
                    metadata.setExtensions(currentExtensions);
                    currentExtensions = null;
                }
            } else if (currentTag.equals("name") && currentWayPoint != null) {
                // Current WayPoint Name
                currentWayPoint.setName(innerText);
            } else if (currentTag.equals("desc") && currentWayPoint != null) {
                // CurrentWayPoint description
                currentWayPoint.setDescription(innerText);
            } else if (currentTag.equals("ele") && parentTag.equals("wpt")) {
                // CurrentWayPoint altitude
                currentWayPoint.setAltitude(Double.parseDouble(innerText));
            } else if (currentTag.equals("time") && currentWayPoint != null) {
                // CurrentWayPoint Time
                try {
                    currentWayPoint.setTime(parseXsdDateTime(innerText));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (currentTag.equals("src") && currentWayPoint != null) {
                // CurrentWayPoint src
                currentWayPoint.setSrc(innerText);
            } else if (currentTag.equals("type") && currentWayPoint != null) {
                // CurrentWayPoint type
                currentWayPoint.setType(innerText);
            } else if (currentTag.equals("link")
                    && (parentTag.equals("metadata") || parentTag.equals("gpx"))) {
                // Metadata Link
                metadata.addLink(currentLink);
            } else if (currentTag.equals("link") && currentWayPoint != null) {
                // Current waypoint Link
                currentWayPoint.addLink(currentLink);
            } else if (currentTag.equals("link") && parentTag.equals("trk")) {
                // Current track Link
                currentTrack.addLink(currentLink);
            } else if (currentTag.equals("wpt") && parentTag.equals("gpx")) {
                // General waypoints

                if (gpxGeneralWayPoints == null) {
                    // Created only when the first general waypoint closes, so a file without any
                    // passes null to setWayPoints.
                    gpxGeneralWayPoints = new ArrayList<GPXWaypoint>();
                }
                gpxGeneralWayPoints.add(currentWayPoint);
                currentWayPoint = null;
            } else if (currentTag.equals("text") && parentTag.equals("link")) {
                // Link text
                currentLink.text = innerText;
            } else if (currentTag.equals("name") && parentTag.equals("trk")) {
                // Current Track name
                currentTrack.setName(innerText);
            } else if (currentTag.equals("desc") && parentTag.equals("trk")) {
                // Current Track description
                currentTrack.setDescription(innerText);
            } else if (currentTag.equals("src") && parentTag.equals("trk")) {
                // Current Track Src
                currentTrack.setSrc(innerText);
            } else if (currentTag.equals("type") && parentTag.equals("trk")) {
                // Current Track type
                currentTrack.setType(innerText);
            } else if (currentTag.equals("trkseg") && parentTag.equals("trk")) {
                // Current Track Segment
                currentTrack.addTrackSegment(currentTrackSegment);
                currentTrackSegment = null;
            } else if (currentTag.equals("ele") && parentTag.equals("trkpt")) {
                // Current TracKPoint Altitude
                double elevationHeight = Double.parseDouble(innerText);
                // Only rises are summed: elevations 100, 105, 103, 110 give 5 + 0 + 7 = 12 upward
                // meters.
                if (previousElevationHeight != Double.MIN_VALUE) {
                    double differenceHeight = elevationHeight - previousElevationHeight;
                    if (differenceHeight > 0) {
                        currentElevationData.setTotalUpwardMeters(currentElevationData
                                .getTotalUpwardMeters() + differenceHeight);
                    }
                }
                previousElevationHeight = elevationHeight;

                // currentWayPoint here is the open trkpt, created in startElement.
                currentWayPoint.setAltitude(elevationHeight);
            } else if (currentTag.equals("trkpt")) {
                // Current TrackPoint
                /** Parsing is aborted once the number of trackpoints exceeds MAX_NUMBEROF_TRACKPOINTS
                 * */     
                trackPointCounter++;
                // After abort the return also skips the xPath pop, which no longer matters because
                // every later callback is ignored.
                if (trackPointCounter > MAX_NUMBEROF_TRACKPOINTS) {
                    abort();
                    return;
                }
                // The first point of each segment has no predecessor, so no distance is added;
                // length grows across all segments of the track.
                if (previousLatitude != 0 && previousLongitude != 0) {
                    float[] distanceArray = new float[3];
                    // distanceBetween writes the distance in meters into element 0 of the array.
                    Location.distanceBetween(previousLatitude, previousLongitude,
                            currentWayPoint.getLatitude(), currentWayPoint.getLongitude(),
                            distanceArray);
                    double distance = distanceArray[0];
                    currentElevationData.setLength(currentElevationData.getLength() + distance);
                }
                previousLatitude = currentWayPoint.getLatitude();
                previousLongitude = currentWayPoint.getLongitude();
                // Latitude must lie between boundingBox.left and right, and longitude between
                // bottom and top, all inclusive.
                if (boundingBox != null
                        && isGPXTrackinBoundingBox == false
                        && (currentWayPoint.getLatitude() >= boundingBox.left && currentWayPoint
                                .getLatitude() <= boundingBox.right)
                        && (currentWayPoint.getLongitude() >= boundingBox.bottom && currentWayPoint
                                .getLongitude() <= boundingBox.top)) {
                    isGPXTrackinBoundingBox = true;
                }

                // The point is owned by the open segment from here on, and the field is cleared
                // for the next trkpt or wpt.
                currentTrackSegment.addTrackPoint(currentWayPoint);
                currentWayPoint = null;
            } else if (currentTag.equals("trk")) {
                // Length and upward meters collected for this track travel with it.
                currentTrack.setElevationData(currentElevationData);
                currentGPX.addTrack(currentTrack);
                currentTrack = null;
                currentElevationData = null;
            } else if (currentTag.equals("gpx")) {
                currentGPX.setWayPoints(gpxGeneralWayPoints);
                currentGPX.setMetaData(metadata);
            }

            // Remove the last level
            xPath.remove(xPath.size() - 1);
        }
    }

    /**
     * Holds results only after a complete, non-aborted parse; the list itself is returned, not a
     * copy.
     */
    public List<GPX> getGPXList() {
        return gpxList;
    }

    public boolean isActive() {
        return active;
    }


    /**
     * With no bounding box given, every track counts as inside.
     */
    public boolean isGPXTrackInBoundingBox() {
        if (boundingBox == null) {
            return true;
        }

        return isGPXTrackinBoundingBox;
    }

    /**
     * A time without zone designator is local time, as GPXFileWriter writes it; a "Z" or an
     * offset such as "+02:00" at the end is applied.
     */
    private long parseXsdDateTime(String text) throws ParseException {
        // The patterns cover the first 19 characters; DateFormat.parse(String) ignores any text
        // after what it matched, such as fractional seconds or the zone designator.
        String t = text.trim();
        int n = t.length();
        if (n > 19 && t.endsWith("Z")) {
            return xsdUtcDateTimeFormat.parse(t).getTime();
        }
        // Recognises a trailing ±hh:mm offset by the sign six characters and the colon three
        // characters from the end.
        if (n > 19 && t.charAt(n - 3) == ':' && (t.charAt(n - 6) == '+' || t.charAt(n - 6) == '-')) {
            // For "+02:00" this is (2 * 60 + 0) * 60000 = 7200000 ms; for "-05:30" it is (5 * 60 +
            // 30) * 60000 = 19800000 ms.
            long offset = (Integer.parseInt(t.substring(n - 5, n - 3)) * 60 + Integer.parseInt(t.substring(n - 2))) * 60000L;
            // The wall time is read as UTC and the offset is then subtracted for "+" and added for
            // "-", giving the UTC instant.
            return xsdUtcDateTimeFormat.parse(t).getTime() - (t.charAt(n - 6) == '-' ? -offset : offset);
        }
        return xsdDateTimeFormat.parse(t).getTime();
    }

    public void parseGPX(byte[] data) throws GPXException {

        try {

            // Read the encoding from the XML prologue within the first 50 bytes
            String xmlFileEncoding = null;
            try{
            // Data shorter than 50 bytes, or a prologue without an encoding attribute, throws here
            // and is swallowed, leaving the name null.
            String prologue = new String(data,0,50);
            String array[] = prologue.split("encoding=\"");
            xmlFileEncoding = array[1].substring(0, array[1].indexOf("\""));
            }catch(Exception e)
            {
            }

            // An encoding name that findEncodingByName does not know raises
            // UnsupportedEncodingException, an IOException, which is only printed below.
            Xml.parse(new ByteArrayInputStream(data), Xml.findEncodingByName(xmlFileEncoding), this);
            // A counter above the limit after parse returns means abort was called in endElement,
            // which this method reports as GPXException code 3.
            if (trackPointCounter > MAX_NUMBEROF_TRACKPOINTS) {
                throw new GPXException(3,
                        "Aborting GPX Track parsing. There are too many trackPoints. Max:"
                                + MAX_NUMBEROF_TRACKPOINTS);
            }
        } catch (SAXException e) {
            // SAX and IO errors only print, so the caller gets no exception and reads whatever
            // getGPXList holds.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a separate GPX for every track, each with a copy of the
     * metadata and of the general waypoints.
     */
    private void splitTracks() {
        // Waypoints and metadata are copied for each GPX, while the track object itself is shared,
        // not copied.
        for (GPXTrack track : currentGPX.getTracks()) {
            GPX gpx = new GPX();
            if (gpxGeneralWayPoints != null) {
                List<GPXWaypoint> copiedGeneralWayPoints = new ArrayList<GPXWaypoint>();
                for(GPXWaypoint wpt : gpxGeneralWayPoints) {
                    copiedGeneralWayPoints.add(wpt.copy());
                }
                gpx.setWayPoints(copiedGeneralWayPoints);
            }
            GPXMetaData gpxMetadata = metadata.copy();
            gpx.setMetaData(gpxMetadata);
            gpx.addTrack(track);
            gpxList.add(gpx);

        }
    }

    @Override
    public void startDocument() throws SAXException {
        if (active) {
            // The limit counts trackpoints per document, since the counter is reset here.
            trackPointCounter = 0;
            super.startDocument();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (active) {
            super.startElement(uri, localName, qName, attributes);
            // Clears text left over from earlier elements so that a leaf's text starts fresh.
            innerText = "";

            //Add the actual tag to the path
            xPath.add(localName);

            String parentNode = null;
            if (xPath.size() > 1) {
                parentNode = xPath.get(xPath.size() - 2);
            }

            if (localName.equals("gpx")) {// Start Root Gpx Node
                if (attributes.getValue("version") != null) {
                    gpxVersion = attributes.getValue("version");
                }
                // GPX 1.0 files have no metadata element, so metadata is created at the root; in
                // 1.1 it is created at metadata or at the first trk.
                if (gpxVersion.equals("1.0")) {
                    metadata = new GPXMetaData();
                }
            } else if (localName.equals("metadata")) { // METADATA
                metadata = new GPXMetaData();
            } else if (localName.equals("trk")) { // Start New Track Node
                currentTrack = new GPXTrack();
                currentElevationData = new ElevationData();
                // Ensures metadata exists even when a file has tracks but no metadata element.
                if (metadata == null) {
                    metadata = new GPXMetaData();
                }
            } else if (localName.equals("trkseg") && parentNode.equals("trk")) { // Start
                                                                                 // New
                                                                                 // Track
                                                                                 // Segment
                                                                                 // Node
                previousLatitude = 0;
                previousLongitude = 0;
                currentTrackSegment = new GPXTrackSegment();
            } else if (localName.equals("trkpt") && parentNode.equals("trkseg")) {// Start
                                                                                  // New
                                                                                  // track
                                                                                  // Segment
                                                                                  // Point
                currentWayPoint = new GPXWaypoint(Double.parseDouble(attributes.getValue("lat")),
                        Double.parseDouble(attributes.getValue("lon")));
            } else if (localName.equals("wpt")) { // Start New WayPoint Node
                currentWayPoint = new GPXWaypoint(Double.parseDouble(attributes.getValue("lat")),
                        Double.parseDouble(attributes.getValue("lon")));
            } else if (localName.equals("link")) { // Start New Link Node
                currentLink = new GPXLink();
                // The href attribute is the URL; the link text is filled in when its text child
                // closes.
                currentLink.url = attributes.getValue("href");
            } else if (localName.equals("extensions")) {
                // A new map for each extensions element; endElement stores entries into it and
                // keeps it only under metadata.
                currentExtensions = new HashMap<String, String>();
            }

        }
    }

}

/*
 * Converts an in-memory GPX model into a tree of XmlElement nodes and writes that tree to a file.
 * toXml(GPX) is the entry point. It adds the metadata, then each waypoint, then each track. A
 * track is converted through its segments, and each trackpoint goes through the same waypoint
 * routine as top-level waypoints, only under a different tag. Metadata, tracks and waypoints all
 * build their links with one shared helper, and every time field goes through one formatter
 * instance held by the writer.
 */
package com.ixvatro.common.gpx;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXLink;
import com.ixvatro.common.gpx.basic.GPXMetaData;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.xml.serializer.XmlElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class GPXFileWriter {

    private static final String TAG_GPX = "gpx";
    private static final String TAG_WAYPOINT = "wpt";
    private static final String TAG_TRACKPOINT = "trkpt";
    private static final String TAG_TRACK = "trk";
    private static final String TAG_TRACKSEGMENT = "trkseg";
    private static final String TAG_METADATA = "metadata";
    private static final String TAG_LINK = "link";

    private static final String TAG_LATITUDE = "lat";
    private static final String TAG_LONGITUDE = "lon";
    private static final String TAG_ALTITUDE = "ele";
    private static final String TAG_TIME = "time";
    private static final String TAG_NAME = "name";
    private static final String TAG_DESCRIPTION = "desc";
    private static final String TAG_SOURCE = "src";
    private static final String TAG_TYPE = "type";
    private static final String TAG_AUTHOR = "author";
    private static final String TAG_TEXT = "text";
    private static final String TAG_EXTENSIONS = "extensions";
    private static final String TAG_EXT_LOCALLYSTORED = "mdvlocallystored";

    /**
     * Public and not final, so changing it alters both the encoding name given to every XmlElement
     * and the charset used by writeToFile. "UTF8" is a charset alias Java accepts, so the two stay
     * in step.
     */
    public static String XML_ENCODING= "UTF8";


    /**
     * No time zone is set, so times are rendered in the default zone and carry no offset or
     * milliseconds.
     */
    private final SimpleDateFormat xsdDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Children are added as metadata, waypoints, then tracks, and a null list is simply skipped.
     * An empty GPX therefore still yields a gpx element with its namespace and version attributes.
     */
    public XmlElement toXml(GPX gpx) {
        XmlElement gpxEle = new XmlElement(TAG_GPX, XML_ENCODING);
        gpxEle.setAttribute("xmlns", "http://www.topografix.com/GPX/1/1");
        gpxEle.setAttribute("version", "1.1");

        //Metadata

        if(gpx.getMetaData() != null) {
            // toXml(GPXMetaData) returns null for null input, so this guard also keeps a null
            // child out of the tree.
            gpxEle.addChild(toXml(gpx.getMetaData()));
        }

        if(gpx.getWayPoints() != null) {
            for(GPXWaypoint wpt : gpx.getWayPoints()) {
                gpxEle.addChild(toXml(wpt, TAG_WAYPOINT));
            }
        }

        if(gpx.getTracks() != null) {
            for(GPXTrack trk : gpx.getTracks()) {
                gpxEle.addChild(toXml(trk));
            }
        }

        return gpxEle;
    }

    /**
     * The link element is always returned. With a null url it has no href attribute, and an empty
     * or null text adds no text child.
     */
    public XmlElement toXml(GPXLink link) {
        XmlElement linkEle = new XmlElement(TAG_LINK, XML_ENCODING);
        if(link.url != null) {
            linkEle.setAttribute("href", link.url);
        }
        if(link.text != null && link.text.length() > 0) {
            XmlElement linkLabelEle = new XmlElement(TAG_TEXT, XML_ENCODING);
            linkLabelEle.setContent(link.text);
            linkEle.addChild(linkLabelEle);
        }
        return linkEle;
    }

    /**
     * Child order is name, desc, author, links, time, extensions. Empty strings count as absent,
     * the same as null. The author is written as an author element that wraps a single name
     * element.
     */
    public XmlElement toXml(GPXMetaData metadata) {
        if(metadata == null) return null;
        XmlElement metaDataRoot = new XmlElement(TAG_METADATA, XML_ENCODING);

        if(metadata.getName() != null && metadata.getName().length() > 0) {
            XmlElement name = new XmlElement(TAG_NAME, XML_ENCODING);
            name.setContent(metadata.getName());
            metaDataRoot.addChild(name);
        }
        if(metadata.getDescription() != null && metadata.getDescription().length() > 0) {
            XmlElement desc = new XmlElement(TAG_DESCRIPTION, XML_ENCODING);
            desc.setContent(metadata.getDescription());
            metaDataRoot.addChild(desc);
        }
        if(metadata.getAuthorName() != null && metadata.getAuthorName().length() > 0) {
            XmlElement author = new XmlElement(TAG_AUTHOR, XML_ENCODING);
            XmlElement name = new XmlElement(TAG_NAME, XML_ENCODING);
            name.setContent(metadata.getAuthorName());
            author.addChild(name);
            metaDataRoot.addChild(author);
        }

        //Links
        if(metadata.getLinks() != null) {
            for(GPXLink link : metadata.getLinks()) {
                metaDataRoot.addChild(toXml(link));
            }
        }

        //Time
        if(metadata.getTime() > 0) {
            // Only positive millisecond values reach here, so a time of 0 or below means no time
            // element at all.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(metadata.getTime());
            XmlElement time = new XmlElement(TAG_TIME, XML_ENCODING);
            time.setContent(xsdDateTimeFormat.format(cal.getTime()));
            metaDataRoot.addChild(time);
        }

        //Extensions
        if(metadata.getExtensions() != null && metadata.getExtensions().size() > 0) {
            XmlElement extensions = new XmlElement(TAG_EXTENSIONS, XML_ENCODING);
            for (Map.Entry<String, String> entry : metadata.getExtensions().entrySet()) {
                // Each map key becomes an element tag name and its value the element content. Keys
                // must therefore be valid XML names.
                XmlElement ext = new XmlElement(entry.getKey(), XML_ENCODING);
                ext.setContent(entry.getValue());
                extensions.addChild(ext);
            }
            metaDataRoot.addChild(extensions);
        }

        return metaDataRoot;
    }

    /**
     * Children follow the order name, desc, src, links, type, then one trkseg per segment. Empty
     * or null strings are left out.
     */
    public XmlElement toXml(GPXTrack track) {
        XmlElement trackEle = new XmlElement(TAG_TRACK, XML_ENCODING);

        if(track.getName() != null && track.getName().length() > 0) {
            XmlElement name = new XmlElement(TAG_NAME, XML_ENCODING);
            name.setContent(track.getName());
            trackEle.addChild(name);
        }

        if(track.getDescription() != null && track.getDescription().length() > 0) {
            XmlElement desc = new XmlElement(TAG_DESCRIPTION, XML_ENCODING);
            desc.setContent(track.getDescription());
            trackEle.addChild(desc);
        }

        if(track.getSrc() != null && track.getSrc().length() > 0) {
            XmlElement src = new XmlElement(TAG_SOURCE, XML_ENCODING);
            src.setContent(track.getSrc());
            trackEle.addChild(src);
        }

        if(track.getLinks() != null) {
            for(GPXLink link : track.getLinks()) {
                trackEle.addChild(toXml(link));
            }
        }


        if(track.getType() != null && track.getType().length() > 0) {
            XmlElement type = new XmlElement(TAG_TYPE, XML_ENCODING);
            type.setContent(track.getType());
            trackEle.addChild(type);
        }

        if(track.getTrackSegments() != null) {
            for(GPXTrackSegment trkSeg : track.getTrackSegments()) {
                trackEle.addChild(toXml(trkSeg));
            }
        }

        return trackEle;
    }

    /**
     * A segment with a null point list still produces an empty trkseg element.
     */
    public XmlElement toXml(GPXTrackSegment trackSegment) {
        XmlElement trackSegEle = new XmlElement(TAG_TRACKSEGMENT, XML_ENCODING);
        if(trackSegment.getTrackPoints() != null) {
            for(GPXWaypoint trkpt : trackSegment.getTrackPoints()) {
                trackSegEle.addChild(toXml(trkpt, TAG_TRACKPOINT));
            }
        }
        return trackSegEle;
    }


    /**
     * Shared by top-level waypoints ("wpt") and track points ("trkpt"); only the root tag differs.
     * lat and lon are written as attributes using String.valueOf(double), so 48.1 becomes "48.1".
     */
    public XmlElement toXml(GPXWaypoint waypoint, String rootElementName) {
        XmlElement wptRoot = new XmlElement(rootElementName, XML_ENCODING);

        wptRoot.setAttribute(TAG_LATITUDE, String.valueOf(waypoint.getLatitude()));
        wptRoot.setAttribute(TAG_LONGITUDE, String.valueOf(waypoint.getLongitude()));

        //Items are to be in this order: ele,time,name,desc,src,link,type

        //Altitude
        XmlElement altitude = new XmlElement(TAG_ALTITUDE, XML_ENCODING);
        // The elevation is always written, even when it is 0. The int cast truncates toward zero,
        // so 523.9 becomes 523 and -12.7 becomes -12.
        altitude.setContent(String.valueOf((int) waypoint.getAltitude()));
        wptRoot.addChild(altitude);

        //Time
        if(waypoint.getTime() > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(waypoint.getTime());
            XmlElement time = new XmlElement(TAG_TIME, XML_ENCODING);
            time.setContent(xsdDateTimeFormat.format(cal.getTime()));
            wptRoot.addChild(time);
        }

        //Name
        if(waypoint.getName() != null && waypoint.getName().length() > 0) {
            XmlElement name = new XmlElement(TAG_NAME, XML_ENCODING);
            name.setContent(waypoint.getName());
            wptRoot.addChild(name);
        }

        //Description
        if(waypoint.getDescription() != null && waypoint.getDescription().length() > 0) {
            XmlElement desc = new XmlElement(TAG_DESCRIPTION, XML_ENCODING);
            desc.setContent(waypoint.getDescription());
            wptRoot.addChild(desc);
        }

        //Source
        if(waypoint.getSrc() != null && waypoint.getSrc().length() > 0) {
            XmlElement src = new XmlElement(TAG_SOURCE, XML_ENCODING);
            src.setContent(waypoint.getSrc());
            wptRoot.addChild(src);
        }

        //Links
        if(waypoint.getLinks() != null) {
            for(GPXLink link : waypoint.getLinks()) {
                wptRoot.addChild(toXml(link));
            }
        }

        //Type
        if(waypoint.getType() != null && waypoint.getType().length() > 0) {
            XmlElement type = new XmlElement(TAG_TYPE, XML_ENCODING);
            type.setContent(waypoint.getType());
            wptRoot.addChild(type);
        }

        return wptRoot;
    }





    /**
     * Returns true once the whole document has been written, and false after an IOException, which
     * is logged. FileOutputStream replaces any existing file content. An unknown XML_ENCODING
     * raises UnsupportedEncodingException, which is an IOException, so it also ends in the false
     * path.
     */
    public boolean writeToFile(GPX gpx, File f) {
        Writer writer = null;
        try {
            XmlElement root = toXml(gpx);
            // Bytes are written in XML_ENCODING so they match the declared document encoding.
            writer = new OutputStreamWriter(new FileOutputStream(f), XML_ENCODING);
            // The whole tree is serialized to one string in memory and written in a single call.
            writer.write(root.toString());
           return true;
        } catch (IOException e) {
           MDVLogger.e("GPX", "Error while writing GPX to file " + f.toString(), e);
        } finally {
            // The writer is closed on every path. If close itself fails after a successful write,
            // the method still returns true, because the exception is only printed.
            if(writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}

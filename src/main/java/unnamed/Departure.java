/*
 * Builds one departure from an XML element by scanning its direct children and copying each
 * recognised element's text into a field. It fills the stop name, the vehicle, the actual,
 * planned, earlier-trip and later-trip times, and a realtime flag. Any element that is absent
 * leaves that field's default. Times are parsed with DateUtil.parseXmlDate and returned by the
 * getters unchanged.
 */
package unnamed;

import android.util.Log;

import java.util.Calendar;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Departure {

    private String stopName = "";
    /**
     * The four Calendar fields default to the construction time, so a departure without a given
     * time element reports that moment rather than null.
     */
    private Calendar actualTime = Calendar.getInstance();
    private Calendar plannedTime = Calendar.getInstance();
    private Calendar laterTripTime = Calendar.getInstance();
    private Calendar earlierTripTime = Calendar.getInstance();
    /**
     * Stays null if there is no fahrzeug child.
     */
    private VehicleInfo vehicle = null;
    private boolean realtime = false;

    public Departure(Node node) {
        // A child element that is present but empty is skipped, so its field keeps its default
        // value.
        NodeList children = node.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            // Childless nodes, including whitespace-only text nodes between elements, are skipped.
            // fahrzeug is exempt, so an empty one still produces a VehicleInfo.
            if (children.item(i).getFirstChild() == null
                    && children.item(i).getNodeName().compareTo("fahrzeug") != 0) {
                continue;
            }
            if (children.item(i).getNodeName().compareTo("haltestelleText") == 0) {
                stopName = children.item(i).getChildNodes().item(0).getNodeValue();
            }
            else if (children.item(i).getNodeName().compareTo("fahrzeug") == 0) {
                vehicle = new VehicleInfo(children.item(i));
            }
            else if (children.item(i).getNodeName().compareTo("datumZeit") == 0) {
                actualTime = DateUtil.parseXmlDate(children.item(i).getChildNodes().item(0).getNodeValue());
            }
            else if (children.item(i).getNodeName().compareTo("datumZeitSoll") == 0) {
                plannedTime = DateUtil.parseXmlDate(children.item(i).getChildNodes().item(0).getNodeValue());
            }
            else if (children.item(i).getNodeName().compareTo("datumZeitFruehereFahrt") == 0) {
                earlierTripTime = DateUtil.parseXmlDate(children.item(i).getChildNodes().item(0).getNodeValue());
            }
            else if (children.item(i).getNodeName().compareTo("datumZeitSpaetereFahrt") == 0) {
                laterTripTime = DateUtil.parseXmlDate(children.item(i).getChildNodes().item(0).getNodeValue());
            }
            else if (children.item(i).getNodeName().compareTo("istEchtzeitauskunft") == 0) {
                // parseBoolean returns true only for "true" in any letter case; any other text
                // gives false.
                realtime = Boolean.parseBoolean(children.item(i).getChildNodes().item(0).getNodeValue());
            }
        }

        Log.i(Departure.class.getName(), "hier...");
    }

    public Calendar getActualTime() {
        return actualTime;
    }

    public Calendar getLaterTripTime() {
        return laterTripTime;
    }

    public Calendar getEarlierTripTime() {
        return earlierTripTime;
    }

    public VehicleInfo getVehicle() {
        return vehicle;
    }

    public boolean isRealtime() {
        return realtime;
    }
}

/*
 * Extends Waypoint with an actual time and a target time, read from datumZeit and datumZeitSoll
 * child elements after the base class has parsed the rest. Queries and toString append both times
 * after the base output. save stores only the base waypoint built by toBase, so the times are not
 * passed to the database. Copies share the same Calendar objects as their source.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.location.Location;

import java.util.Calendar;

import org.w3c.dom.Node;

@SuppressLint("DefaultLocale")
public class ScheduledPlace extends Waypoint {

    private Calendar actualTime = null;
    private Calendar targetTime = null;

    public ScheduledPlace() {
    }

    public ScheduledPlace(Waypoint waypoint) {
        super(waypoint);

        actualTime = null;
        targetTime = null;

    }

    public ScheduledPlace(ScheduledPlace favoriteEntry) {
        // Goes through toBase so that the base fields pass through Waypoint's copy constructor;
        // the Calendar references are shared, not cloned.
        super(favoriteEntry.toBase());
        this.actualTime = favoriteEntry.getActualTime();
        this.targetTime = favoriteEntry.getTargetTime();
    }

    private void parseDates(Node node) {
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            Node item = node.getChildNodes().item(i);
            if (item.getNodeName().compareTo("datumZeit") == 0) {
                // An element without text sets the time to null instead of keeping the previous
                // value.
                actualTime = item.getFirstChild() == null ? null : DateUtil.parseXmlDate(item.getFirstChild().getNodeValue());
            }
            else if (item.getNodeName().compareTo("datumZeitSoll") == 0) {
                targetTime = item.getFirstChild() == null ? null : DateUtil.parseXmlDate(item.getFirstChild().getNodeValue());
            }
        }
    }

    private Waypoint toBase() {
        // Rebuilds a plain Waypoint from the eight constructor values plus the location; other
        // base fields, such as customData, keep their defaults.
        Waypoint point = new Waypoint(getPv(), getOrt(), getPoint(), getId(), getTyp(), getNr(), getExtId(), getUsage());
        point.setLocation(getLocation());
        return point;
    }

    @Override
    public String buildQuery(boolean realtimeQueryOrPlanittPlace) {
        String result = super.buildQuery(realtimeQueryOrPlanittPlace);
        // Both times follow the base elements, and null times are passed unchanged to
        // DateUtil.formatDateTime.
        result += XmlUtil.element("datumZeit", DateUtil.formatDateTime(actualTime));
        result += XmlUtil.element("datumZeitSoll", DateUtil.formatDateTime(targetTime));
        return result;
    }

    @Override
    public void parseXml(Node favoriteNode) {
        super.parseXml(favoriteNode);
        parseDates(favoriteNode);
    }

    @Override
    public void parseSoapNode(Node stopNode) {
        super.parseSoapNode(stopNode);
        parseDates(stopNode);
    }

    @Override
    public void save() {
        HandyTicketDatabase.getInstance(FragmentRouter.getContext()).storePoint(toBase());
    }

    @Override
    public Waypoint copyWithoutLocation() {
        // Returns a ScheduledPlace, so the times survive the copy.
        return cloneWithoutLocation();
    }

    public Calendar getActualTime() {
        return actualTime;
    }

    public Calendar getTargetTime() {
        return targetTime;
    }

    public ScheduledPlace cloneWithoutLocation() {
        ScheduledPlace result = new ScheduledPlace(this);
        // Only the copy's field is cleared; the source keeps its location.
        result.setLocation(null);
        return result;
    }

    @Override
    public String toString() {
        String result = super.toString();

        result += (", Ist: " + DateUtil.formatDateTime(actualTime));
        result += (", Soll: " + DateUtil.formatDateTime(targetTime));

        return result;
    }
}

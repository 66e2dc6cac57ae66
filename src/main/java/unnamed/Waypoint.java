/*
 * Models a place used in journey queries, identified by pv, ort, point and a numeric type code. It
 * can be built from values, a database cursor, another waypoint or a device Location. It can be
 * filled from either a stored favourite XML element (parseXml) or a service response element
 * (parseSoapNode). buildQuery writes the fields back as XML elements, and the type code selects
 * the icon through iconForType. Subclasses override the query, parsing, saving and copying methods
 * while reusing these fields through the getters.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.location.Location;

import de.norlalin.htd.android.lib.R;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint("DefaultLocale")
public class Waypoint {
    private String ort = "";
    private String point = "";
    private String nr = "";
    /**
     * typeFromName and parseSoapNode set 1 for address names, 2 for poi names and 4 for stop
     * names. The Location constructor sets 3, and 0 is the default.
     */
    private int typ = 0;
    private int pv = 0;
    /**
     * Stays -1 unless set from a constructor argument or a database row.
     */
    private long id = -1;
    /**
     * A cached value only; getIconRes recomputes it from typ on every call.
     */
    private int iconRes = R.drawable.fz_typ_00;
    private Location location = null;
    private String extId = "";
    private int usage = 0;
    private String customData = "";


    public Waypoint() {
    }

    public Waypoint(int pv, String ort, String point, long id, int typ, String nrUniversal,
            String extId, int usage) {
        this.pv = pv;
        this.ort = ort;
        this.point = point;
        this.typ = typ;
        this.id = id;
        this.iconRes = R.drawable.fz_typ_00;
        this.nr = nrUniversal;
        this.extId = extId;
        this.usage = usage;
    }

    public Waypoint(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("id"));
        pv = cursor.getInt(cursor.getColumnIndex("id_pv"));
        ort = cursor.getString(cursor.getColumnIndex("ort"));
        point = cursor.getString(cursor.getColumnIndex("point"));
        typ = cursor.getInt(cursor.getColumnIndex("ptyp"));
        extId = cursor.getString(cursor.getColumnIndex("extid"));
        nr = cursor.getString(cursor.getColumnIndex("nr"));
        // Cursor rows carry no location or custom data, so those fields keep their defaults.
        iconRes = iconForType(typ);
        usage = cursor.getInt(cursor.getColumnIndex("usage"));
    }

    public Waypoint(Waypoint other) {
        this.pv = other.getPv();
        this.ort = other.getOrt();
        this.point = other.getPoint();
        this.typ = other.getTyp();
        this.id = other.getId();
        this.iconRes = other.getIconRes();
        this.nr = other.getNr();
        this.extId = other.getExtId();
        this.usage = other.getUsage();
        // The Location object is shared with the source, not copied. copyWithoutLocation clears
        // only the new object's reference.
        this.location = other.getLocation();
        this.customData = other.getCustomData();
    }

    public Waypoint(Location loc, int pvId) {

        location = loc;
        pv = pvId;
        ort = "";
        // The display text comes from a string resource, and ort stays empty.
        point = FragmentRouter.getContext().getString(R.string.aktueller_Ort);

        // Type 3 is the code that isOrtenType tests for.
        typ = 3;
        iconRes = R.drawable.ic_koordinaten;
        nr = "";
        usage = 2;
    }

    public static int iconForType(int typ) {
        int iconRes = 0;

        // Codes 0 to 6 map to icons; any other value returns 0.
        switch (typ) {
        case 0:
            iconRes = R.drawable.ic_eintrag;
            break;
        case 1:
            iconRes = R.drawable.ic_adresse;
            break;
        case 2:
            iconRes = R.drawable.ic_poi;
            break;
        case 3:
            iconRes = R.drawable.ic_orten;
            break;
        case 4:
            iconRes = R.drawable.ic_haltestelle;
            break;
        case 5:
            iconRes = R.drawable.ic_ort;
            break;
        case 6:
            iconRes = R.drawable.ic_any;
            break;
        }
        return iconRes;
    }

    public static int typeFromName(String name) {
        int typ = 0;

        // The prefix tests are case-sensitive and run in this order; a name that matches none
        // gives 0.
        if (name.startsWith("haltestelle") || name.startsWith("hst"))
            typ = 4;
        else if (name.startsWith("adresse"))
            typ = 1;
        else if (name.startsWith("poi"))
            typ = 2;

        return typ;
    }

    public String getOrt() {
        return ort;
    }

    public String buildQuery(boolean caller) {
        String query = "";

        query += XmlUtil.element("ort", ort);
        query += XmlUtil.element("point", point);
        query += XmlUtil.element("typ", "" + typ);
        // The id element is left out when extId is null or empty, while the other base elements
        // are always written.
        if (extId != null && extId.length() > 0)
            query += XmlUtil.element("id", "" + extId);
        query += XmlUtil.element("pv", "" + pv);
        query += XmlUtil.element("nr", nr);

        // Coordinates are wrapped in a loc element as long, lat and alt, the same names parseXml
        // reads back.
        if (location != null) {
            String locationString = "";

            locationString += XmlUtil.element("long", "" + location.getLongitude());
            locationString += XmlUtil.element("lat", "" + location.getLatitude());
            locationString += XmlUtil.element("alt", "" + location.getAltitude());
            query += XmlUtil.wrapInTag("loc", locationString);
        }

        return query;
    }

    public void setTyp(int typ) {
        this.typ = typ;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setOrt(String ort) {
        this.ort = ort;
    }

    public void parseXml(Node favoriteNode) {
        NodeList children = favoriteNode.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node item = children.item(i);
            if (item.getNodeName().compareTo("ort") == 0)
                ort = item.getFirstChild() == null ? "" : item.getFirstChild().getNodeValue();
            else if (item.getNodeName().compareTo("point") == 0)
                point = item.getFirstChild() == null ? "" : item.getFirstChild().getNodeValue();
            else if (item.getNodeName().compareTo("nr") == 0)
                nr = item.getFirstChild() == null ? "" : item.getFirstChild().getNodeValue();
            else if (item.getNodeName().compareTo("id") == 0)
                extId = item.getFirstChild() == null ? "" : item.getFirstChild().getNodeValue();
            else if (item.getNodeName().compareTo("typ") == 0)
                try {
                    // Non-numeric text for typ or pv falls back to 0.
                    typ = Integer.parseInt(item.getFirstChild().getNodeValue());
                } catch (NumberFormatException e) {
                    typ = 0;
                }
            else if (item.getNodeName().compareTo("pv") == 0)
                try {
                    pv = Integer.parseInt(item.getFirstChild().getNodeValue());
                } catch (NumberFormatException e) {
                    pv = 0;
                }
            else if (item.getNodeName().compareTo("loc") == 0) {
                // A new Location is created for every loc element. Any parse failure inside it
                // drops the location entirely rather than keeping partial coordinates.
                location = new Location("favorit");

                try {
                    for (int j = 0; j < item.getChildNodes().getLength(); j++) {
                        Node locItem = item.getChildNodes().item(j);
                        if (locItem.getNodeName().compareTo("long") == 0)
                            location.setLongitude(Double.parseDouble(locItem.getFirstChild()
                                    .getNodeValue()));
                        else if (locItem.getNodeName().compareTo("lat") == 0)
                            location.setLatitude(Double.parseDouble(locItem.getFirstChild()
                                    .getNodeValue()));
                        else if (locItem.getNodeName().compareTo("alt") == 0)
                            location.setAltitude(Double.parseDouble(locItem.getFirstChild()
                                    .getNodeValue()));
                    }
                } catch (Exception e) {
                    location = null;
                }
            }
        }
    }

    public boolean sameAs(Waypoint waypoint) {
        // The comparison ignores id, nr, extId and location.
        return (pv == waypoint.getPv() && typ == waypoint.getTyp())
                && (ort.compareTo(waypoint.getOrt()) == 0)
                && (point.compareTo(waypoint.getPoint()) == 0);
    }

    public String getPoint() {
        return point;
    }

    public void setPv(int pv) {
        this.pv = pv;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public void parseSoapNode(Node stopNode) {
        for (int i = 0; i < stopNode.getChildNodes().getLength(); i++) {
            Node stopNodeItem = stopNode.getChildNodes().item(i);

            // Element names are matched by suffix, so any child ending in "Text" sets the point
            // and any child ending in "Id" sets extId.
            if (stopNodeItem.getNodeName().endsWith("Text"))
                point = stopNodeItem.getChildNodes().item(0).getNodeValue();

            else if (stopNodeItem.getNodeName().endsWith("Id"))
                extId = stopNodeItem.getChildNodes().item(0).getNodeValue();
            else if (stopNodeItem.getNodeName().compareTo("nr") == 0) {
                // nr is read from the text of its first child's first child, and is empty when the
                // element has no children.
                nr = (stopNodeItem.getChildNodes().getLength() == 0) ? "" :
                (stopNodeItem.getChildNodes().item(0).getFirstChild().getNodeValue());
            }

            // This check runs for every child regardless of the branches above, so a later
            // matching child overrides an earlier type. For example, haltestelleText sets both the
            // point and type 4.
            if (stopNodeItem.getNodeName().toLowerCase().contains("haltestelle"))
                typ = 4;
            else if (stopNodeItem.getNodeName().toLowerCase().contains("poi"))
                typ = 2;
            else if (stopNodeItem.getNodeName().toLowerCase().contains("adresse"))
                typ = 1;
            else if (stopNodeItem.getNodeName().toLowerCase()
                    .contains("strassehausnummer"))
                typ = 1;

            if (stopNodeItem.getNodeName().compareTo("koordinaten") == 0) {
                // Here x is the longitude and y the latitude.
                location = new Location("network");
                NodeList coords = stopNodeItem.getChildNodes();
                for (int j = 0; j < coords.getLength(); j++) {
                    if (coords.item(j).getNodeName().compareTo("x") == 0)
                        location.setLongitude(Double.parseDouble(coords.item(j).getFirstChild()
                                .getNodeValue()));
                    else if (coords.item(j).getNodeName().compareTo("y") == 0)
                        location.setLatitude(Double.parseDouble(coords.item(j).getFirstChild()
                                .getNodeValue()));
                }
            }
        }
    }

    public int getTyp() {
        return typ;
    }

    public int getPv() {
        return pv;
    }

    public void setNr(String nr) {
        this.nr = nr;
    }

    public long getId() {
        return id;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public String getExtId() {
        return extId;
    }

    public Location getLocation() {
        return location;
    }

    public int getUsage() {
        return usage;
    }

    public int getIconRes() {
        // Recomputed so that the icon follows any type set by setTyp or by parsing.
        iconRes = iconForType(typ);
        return iconRes;
    }

    public String getDisplayName() {
        String result = point;

        // A point that already begins with ort is shown alone. With ort "Berlin", point "Hbf"
        // gives "Berlin Hbf", and point "Berlin Hbf" stays "Berlin Hbf". An empty ort always
        // matches, so the point is shown alone.
        if (!result.startsWith(ort))
            result = ort + " " + point;


        return result;
    }

    public void save() {
        HandyTicketDatabase.getInstance(FragmentRouter.getContext()).storePoint(this);
    }

    public String getNr() {
        return nr;
    }

    public boolean isEmpty() {
        // Empty only when there is no location and both ort and point are null or empty; nr, type
        // and id are not considered.
        boolean result = location == null;

        result = result && (ort == null || ort.length() == 0);
        result = result && (point == null || point.length() == 0);

        return result;
    }

    public Waypoint copyWithoutLocation() {
        Waypoint result = new Waypoint(this);
        result.setLocation(null);
        return result;
    }

    public String getCustomData() {
        return customData;
    }

    public boolean isOrtenType() {
        return typ == 3;
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("Ort: ").append(ort);
        b.append(", Point: ").append(point);
        b.append(", NrUniversal: ").append(nr);
        b.append(", Typ: ").append(typ);
        b.append(", PV: ").append(pv);
        b.append(", Id: ").append(id);
        b.append(", Location: ").append(location);
        b.append(", ExtId: ").append(extId);
        return b.toString();
    }
}

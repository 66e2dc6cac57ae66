/*
 * Holds one user-editable setting of a ticket being bought, such as zone, origin, destination, via
 * route, owner type or validity date, along with the user's current choice. An initAs method fixes
 * the type and title, addOdv and addRoute fill the candidate lists, and dataSelected stores a
 * choice and writes it through to the linked Ticket. getVisualLine renders the choice, getOrder
 * gives a sort position, and isValid and reset test and clear it.
 */
package com.ixvatro.efa.ticketing;

import android.content.Context;
import android.text.format.DateFormat;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TicketOption {

    static public final String TYPE_ZONE = "zone";
    static public final String TYPE_VALID_DATE_FROM = "validDateFrom";
    static public final String TYPE_VALID_DATE_TO = "validDateTo";
    static public final String TYPE_VALID_TIME_FROM = "validTimeFrom";

    static public final String TYPE_ORIGIN = "origin";
    static public final String TYPE_DESTINATION = "destination";
    static public final String TYPE_VIA = "via";

    static public final String TYPE_USER = "user";
    static public final String TYPE_TIME = "time";


    public String type;
    public int titleResId;
    public String value;
    public Object selectedData;
    public List<TicketOptionViaRoute> routeTitles = null;
    public List<Odv> odvs;
    public Ticket ticket = null;
    public Map<String, String> data;

    public boolean complexSearchEnabled = false;

    /**
     * Positions used by getOrder: zone 0, origin 1, destination 2, via 3, user 4, valid date from
     * 5, valid time from 6, valid date to 7.
     */
    public List<String> order =
            Arrays.asList(TYPE_ZONE, TYPE_ORIGIN, TYPE_DESTINATION, TYPE_VIA, TYPE_USER, TYPE_VALID_DATE_FROM, TYPE_VALID_TIME_FROM, TYPE_VALID_DATE_TO);

    public TicketOption(Ticket ticket, String typeValue) {
        this.ticket = ticket;
        this.value = typeValue;
    }

    /**
     * Copies another option for ticket t; the candidate lists go into new ArrayLists, so later
     * additions to one copy do not show in the other, while selectedData is the same object in
     * both and data stays null.
     */
    public TicketOption(TicketOption to, Ticket t) {
        this.type = to.type;
        this.titleResId = to.titleResId;
        this.value = to.value;
        this.ticket = t;
        this.complexSearchEnabled = to.complexSearchEnabled;
        this.selectedData = to.selectedData;
        if (to.routeTitles != null)
            this.routeTitles = new ArrayList<TicketOptionViaRoute>(to.routeTitles);
        if (to.odvs != null)
            this.odvs = new ArrayList<Odv>(to.odvs);

    }

    /**
     * A negative titleResId falls back to the default string, so initAsVia(-1) uses R.string.via,
     * while 0 or above is kept as given.
     */
    public TicketOption initAsVia(int titleResId) {
        this.type = TYPE_VIA;
        this.titleResId = titleResId > -1 ? titleResId : R.string.via;
        return this;
    }

    public TicketOption initAsDestination(int titleResId) {
        this.type = TYPE_DESTINATION;
        this.titleResId = titleResId > -1 ? titleResId : R.string.to;
        return this;
    }

    public TicketOption initAsOrigin(int titleResId) {
        this.type = TYPE_ORIGIN;
        this.titleResId = titleResId > -1 ? titleResId : R.string.from;
        return this;
    }

    public TicketOption initAsUser(int titleResId) {
        this.type = TYPE_USER;
        this.titleResId = titleResId > -1 ? titleResId : R.string.user;
        return this;
    }

    public TicketOption initAsZone(int titleResId) {
        this.type = TYPE_ZONE;
        this.titleResId = titleResId > -1 ? titleResId : R.string.zone;
        return this;
    }

    public TicketOption initAsValidTimeFrom(int titleResId) {
        this.type = TYPE_VALID_TIME_FROM;
        this.titleResId = titleResId > -1 ? titleResId : R.string.time;
        return this;
    }

    public TicketOption initAsValidDateFrom(int titleResId) {
        this.type = TYPE_VALID_DATE_FROM;
        this.titleResId = titleResId > -1 ? titleResId : R.string.date;
        return this;
    }

    public TicketOption initAsValidTimeTo(int titleResId) {
        this.type = TYPE_VALID_DATE_TO;
        this.titleResId = titleResId > -1 ? titleResId : R.string.date;
        return this;
    }

    public void addOdv(Odv o) {
        if (odvs == null)
            odvs = new ArrayList<Odv>();
        odvs.add(o);
    }

    public void addRoute(String title, String via) {
        if (routeTitles == null)
            routeTitles = new ArrayList<TicketOptionViaRoute>();
        routeTitles.add(new TicketOptionViaRoute(title, via));
    }

    public void dataSelected(String newdata, int index) {
        // type must be set by an initAs method or the copy constructor first, since the first
        // constructor leaves it null and this call would fail on it.
        if (type.equals(TYPE_ZONE)) {
            ticket.setTariffArea(newdata);
            selectedData = newdata;
        } else if (type.equals(TYPE_ORIGIN) || type.equals(TYPE_DESTINATION)) {
            Odv o = new Odv();

            // With complex search the index picks a previously added Odv and must lie within odvs;
            // otherwise a fresh Odv gets an empty name and newdata as its place name.
            if (complexSearchEnabled)
                o = odvs.get(index);
            else {
                o.setName("");
                o.setPlaceName(newdata);
            }
            selectedData = o;

            if (type.equals(TYPE_ORIGIN))
                ticket.setOrigin(o);
            else
                ticket.setDestination(o);

        } else if (type.equals(TYPE_VIA)) {
            // The first route whose title equals newdata supplies its via value; with no match
            // selectedData keeps its previous value, and routeTitles must not be null here.
            for (TicketOptionViaRoute r : routeTitles) {
                if (r.title.equals(newdata)) {
                    selectedData = r.via;
                    break;
                }
            }
        } else if (type.equals(TYPE_USER)) {
            ticket.setOwnerType(newdata);
            selectedData = newdata;
        }

        else if (type.equals(TYPE_VALID_DATE_FROM) && value.equals("fieldDateYearMonthDay")) {
            // Reached only when value is "fieldDateYearMonthDay"; the pattern reads a full month
            // name and a four-digit year in the default locale, the day becoming the first of that
            // month. If parsing fails, d stays null, the ticket's valid-from is set to null and
            // the text is still kept.
            SimpleDateFormat sdf = new SimpleDateFormat("MMMMM yyyy");
            Date d = null;
            try {
                d = sdf.parse(newdata);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            selectedData = newdata;
            ticket.setValidFrom(d);
        }

        else {
            selectedData = newdata;
        }
    }

    public Integer getOrder() {
        return order.indexOf(type);
    }

    public String getVisualLine(Context ctx) {
        String data = "";

        // dataSelected stores only Strings and Odvs, so the Date branch is reached only when
        // selectedData is assigned directly; any other type gives an empty string.
        if (selectedData == null) {
            data = ctx.getString(R.string.select);
        } else if (selectedData instanceof Odv) {
            data = ((Odv) selectedData).getFullName();
        } else if (selectedData instanceof String) {
            data = (String) selectedData;
        } else if (selectedData instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) selectedData);
            java.text.DateFormat formatter;
            // Time-of-day types use the device's time format, every other Date option its date
            // format.
            if (type.equals(TYPE_TIME) || type.equals(TicketOption.TYPE_VALID_TIME_FROM))
                formatter = DateFormat.getTimeFormat(ctx);
            else
                formatter = DateFormat.getDateFormat(ctx);
            data = formatter.format(c.getTime());
        }

        return data;
    }

    public void reset() {
        selectedData = null;
    }

    /**
     * A via choice that matched no route leaves selectedData unchanged, so this can still be false
     * after dataSelected.
     */
    public boolean isValid() {
        return selectedData != null;
    }

    @Override
    public String toString() {
        return "TicketOption [type=" + type + ", value=" + value + ", selectedData=" + selectedData + ", complexSearchEnabled=" + complexSearchEnabled
                + "]";
    }

    public void setGenericData(Map<String, String> data) {
        this.data = data;
    }


    /**
     * An inner, not static, class: each route holds a reference to the option that created it.
     */
    public class TicketOptionViaRoute {
        public TicketOptionViaRoute(String title, String via) {
            this.title = title;
            this.via = via;
        }

        public String title;
        public String via;
    }

}

/*
 * Replaces the tariff data behind the ticket servers (the ticket portal of the ticket library, the
 * HandyTicketDE server and the ticket-list service): the tiny tariff of the shared tiny network.
 * Two zones (A: Hauptbahnhof, Rathaus, Marktplatz, Universität; B: Stadtpark, Klinikum,
 * Sportzentrum, Nordfriedhof), two price levels ("1 Zone", "2 Zonen"), two ticket kinds
 * (Einzelfahrt, Tageskarte) and two traveller kinds (Erwachsener, Kind). Every answer is computed
 * from these tables: the tariff JSON the library's FareConfig reads, the ticket list the app's
 * AvailableTicketsLoader reads, prices, price levels and routes between stops.
 */
package replacement.tickets;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Tariff {

    /** The one network (kvp) and tariff system (pv) of the tariff. */
    static final int KVP = 1;
    static final int PV = 1;
    static final String NAME = "Beispielstadt";
    static final String VERSION = "1.0";
    static final String CURRENCY = "EUR";

    static final String[] AREAS = { "1 Zone", "2 Zonen" };
    public static final String[] KINDS = { "Einzelfahrt", "Tageskarte" };
    /** The key of each kind in the ticket list and trips' fares (as the apps' configs name them); a child's ticket adds ".Child". */
    public static final String[] KEYS = { "SINGLE_TICKET", "COMMUTER_TICKET_DAY" };
    static final String[] USERS = { "Erwachsener", "Kind" };
    /** The units of the fares (VBSWebTicketing sells only tickets of units BS). */
    public static final String UNITS = "BS";
    /** Adult prices in cents by ticket kind and price level; a child pays half, rounded up to 10 cents. */
    static final int[][] ADULT = { { 250, 340 }, { 620, 840 } };
    /** How long a kind is valid, in minutes from its start. */
    static final int[] VALID_MINUTES = { 90, 24 * 60 };

    static final String[][] STOPS = {
        { "60000001", "Hauptbahnhof", "A" }, { "60000002", "Rathaus", "A" },
        { "60000003", "Marktplatz", "A" }, { "60000004", "Stadtpark", "B" },
        { "60000005", "Universität", "A" }, { "60000006", "Klinikum", "B" },
        { "60000007", "Sportzentrum", "B" }, { "60000008", "Nordfriedhof", "B" } };

    private Tariff() {
    }

    public static int price(int kind, int area, int user) {
        int adult = ADULT[kind][area];
        return user == 0 ? adult : (adult / 2 + 9) / 10 * 10;
    }

    /** "2,50" for 250 cents. */
    static String euro(int cents) {
        return String.format(Locale.GERMANY, "%d,%02d", cents / 100, Math.abs(cents % 100));
    }

    /** The stop whose id or name (or a part of it, ignoring case) is given, or null. */
    public static String[] stop(String idOrName) {
        if (idOrName == null || idOrName.trim().length() == 0) {
            return null;
        }
        String s = idOrName.trim().toLowerCase(Locale.GERMANY);
        for (String[] stop : STOPS) {
            if (stop[0].equals(s) || stop[1].toLowerCase(Locale.GERMANY).contains(s)) {
                return stop;
            }
        }
        return null;
    }

    static List<String[]> stopsMatching(String name) {
        List<String[]> result = new ArrayList<String[]>();
        String s = name == null ? "" : name.trim().toLowerCase(Locale.GERMANY);
        for (String[] stop : STOPS) {
            if (stop[1].toLowerCase(Locale.GERMANY).contains(s)) {
                result.add(stop);
            }
        }
        return result;
    }

    /** Price level (0 or 1) of a trip between two stops: one zone when both lie in the same zone. */
    public static int area(String[] from, String[] to) {
        return from[2].equals(to[2]) ? 0 : 1;
    }

    /** The zones a trip passes, e.g. "Zone A - Zone B". */
    static String zones(String[] from, String[] to) {
        return from[2].equals(to[2]) ? "Zone " + from[2] : "Zone " + from[2] + " - Zone " + to[2];
    }

    /**
     * The ticket list of the ticket-list service (AvailableTicketsResponseHandler): one ticket per
     * kind, price level and traveller kind, ordered by kind, with its key; area and user are
     * 0-based indexes into areas and users, area places are 1-based indexes into places.
     */
    static String ticketListXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><availableTickets>");
        sb.append("<version>").append(VERSION).append("</version><tickets>");
        for (int k = 0; k < KINDS.length; k++) {
            for (int a = 0; a < AREAS.length; a++) {
                for (int u = 0; u < USERS.length; u++) {
                    int cents = price(k, a, u);
                    sb.append("<ticket><id>").append(ticketId(k, a, u)).append("</id>")
                            .append("<key>").append(KEYS[k]).append(u == 0 ? "" : ".Child").append("</key>")
                            .append("<name>").append(KINDS[k]).append("</name>")
                            .append("<fare>").append(cents / 100).append('.').append(String.format("%02d", cents % 100)).append("</fare>")
                            .append("<currency>").append(CURRENCY).append("</currency>")
                            .append("<area>").append(a).append("</area>")
                            .append("<user>").append(u).append("</user>")
                            .append("<orgId>").append(PV).append("</orgId></ticket>");
                }
            }
        }
        sb.append("</tickets><areas>");
        for (String area : AREAS) {
            sb.append("<area><place>1</place><name>").append(area).append("</name></area>");
        }
        sb.append("</areas><places><place>").append(NAME).append("</place></places><users>");
        for (String user : USERS) {
            sb.append("<user>").append(user).append("</user>");
        }
        sb.append("</users><titles>");
        for (String kind : KINDS) {
            sb.append("<title>").append(kind).append("</title>");
        }
        return sb.append("</titles></availableTickets>").toString();
    }

    public static String ticketId(int kind, int area, int user) {
        return "" + (kind + 1) + (area + 1) + (user + 1);
    }

    /** Bit mask with one bit per item: n items give 2^n - 1 (every item allowed). */
    private static long all(int n) {
        return (1L << n) - 1;
    }

    private static JsonObject items(JsonArray items) {
        JsonObject o = new JsonObject();
        o.add("item", items);
        return o;
    }

    private static JsonObject field(String label, int behaviour, String wordlist) {
        JsonObject o = new JsonObject();
        o.addProperty("label", label);
        o.addProperty("behaviour", behaviour);
        o.addProperty("wordlist", wordlist);
        return o;
    }

    private static JsonObject psa(String label) {
        JsonObject o = new JsonObject();
        o.addProperty("titlefrom", "Von");
        o.addProperty("titleto", "Nach");
        o.addProperty("label", label);
        o.addProperty("wordlist", "haltestellen");
        o.addProperty("fromto", 1);
        o.addProperty("titleresult", "Preisstufe");
        o.addProperty("behaviour", 0);
        return o;
    }

    /** The tariff as the library's FareConfig.loadFromJson reads it (the blob of downloadTarife). */
    static String fareConfigJson(String agbUrl) {
        JsonObject root = new JsonObject();
        root.addProperty("id", KVP);
        root.addProperty("name", NAME);
        root.addProperty("version", VERSION);
        root.addProperty("defaultAGB", 1);

        JsonObject ts = new JsonObject();
        ts.addProperty("name", NAME + " Tarif");
        ts.addProperty("tv", VERSION);
        ts.addProperty("pv", PV);
        JsonObject params = new JsonObject();
        JsonObject from = new JsonObject();
        from.add("ort", field("Ort", 0, "orte"));
        from.add("id", field("Nummer", 0, ""));
        from.add("hst", field("Haltestelle", 0, "haltestellen"));
        params.add("from", from);
        String[][] titles = { { "ts", "Tarif" }, { "area", "Preisstufe" }, { "time", "Fahrkarte" }, { "user", "Fahrgast" } };
        for (String[] t : titles) {
            JsonObject title = new JsonObject();
            title.addProperty("title", t[1]);
            params.add(t[0], title);
        }
        ts.add("params", params);
        JsonArray tsItems = new JsonArray();
        tsItems.add(ts);
        root.add("ts", items(tsItems));

        JsonArray areas = new JsonArray();
        for (String name : AREAS) {
            JsonObject a = new JsonObject();
            a.addProperty("name", name);
            a.addProperty("ortlist", "orte");
            // every price level and kind is sold to each traveller kind
            a.addProperty("user", all(USERS.length));
            areas.add(a);
        }
        root.add("area", items(areas));

        JsonArray kinds = new JsonArray();
        for (int k = 0; k < KINDS.length; k++) {
            JsonObject t = new JsonObject();
            t.addProperty("name", KINDS[k]);
            t.addProperty("multiple", true);
            t.addProperty("needvfd", 0);
            t.addProperty("user", all(USERS.length));
            kinds.add(t);
        }
        root.add("time", items(kinds));

        JsonArray users = new JsonArray();
        for (String name : USERS) {
            JsonObject u = new JsonObject();
            u.addProperty("name", name);
            users.add(u);
        }
        root.add("user", items(users));

        JsonArray comf = new JsonArray();
        JsonObject second = new JsonObject();
        second.addProperty("name", "2. Klasse");
        second.addProperty("default", true);
        comf.add(second);
        root.add("comf", items(comf));
        JsonArray qual = new JsonArray();
        JsonObject standard = new JsonObject();
        standard.addProperty("name", "Standard");
        qual.add(standard);
        root.add("qual", items(qual));

        JsonObject illegal = new JsonObject();
        illegal.add("combi", new JsonArray());
        root.add("illegal", illegal);

        // One menu entry per ticket kind, which chooses the kind (2): then price level and travellers.
        JsonArray screen2 = new JsonArray();
        for (int k = 0; k < KINDS.length; k++) {
            JsonObject item = new JsonObject();
            JsonObject filter = new JsonObject();
            filter.addProperty("ts", all(1));
            filter.addProperty("time", 1L << k);
            item.add("filter", filter);
            JsonArray next = new JsonArray();
            for (String step : new String[] { "2", "1", "3" }) {
                JsonObject p = new JsonObject();
                p.addProperty("value", step);
                next.add(p);
            }
            JsonObject nextparam = new JsonObject();
            nextparam.add("param", next);
            item.add("nextparam", nextparam);
            item.addProperty("title", KINDS[k]);
            item.addProperty("agb", 1);
            screen2.add(item);
        }
        root.add("screen2", items(screen2));

        JsonArray wordlists = new JsonArray();
        JsonObject places = new JsonObject();
        places.addProperty("name", "orte");
        JsonArray placeItems = new JsonArray();
        placeItems.add(NAME);
        places.add("item", placeItems);
        wordlists.add(places);
        JsonObject stops = new JsonObject();
        stops.addProperty("name", "haltestellen");
        JsonArray stopItems = new JsonArray();
        for (String[] stop : STOPS) {
            stopItems.add(stop[1]);
        }
        stops.add("item", stopItems);
        wordlists.add(stops);
        JsonObject wl = new JsonObject();
        wl.add("wordlist", wordlists);
        root.add("wordlists", wl);
        root.add("topseller", JsonNull.INSTANCE);

        JsonObject add = new JsonObject();
        add.addProperty("functions", 0);
        add.addProperty("textBeforeBuyFromInfo", "Bitte wählen Sie Ihre Fahrkarte.");
        JsonObject psa = new JsonObject();
        psa.add("ausk", psa("Preisstufe ermitteln"));
        psa.add("kauf", psa("Preisstufe kaufen"));
        add.add("psa", psa);
        JsonArray vba = new JsonArray();
        JsonObject vbaItem = new JsonObject();
        vbaItem.addProperty("pv", PV);
        vbaItem.addProperty("type", 1);
        vbaItem.addProperty("labelEF1", "Haltestelle");
        vbaItem.addProperty("labelEF2", "Ort");
        vbaItem.addProperty("labelRbHst", "Haltestelle");
        vbaItem.addProperty("labelRbAdr", "Adresse");
        vbaItem.addProperty("labelRbPoi", "Ziel");
        vba.add(vbaItem);
        add.add("vba", vba);
        JsonArray hstmon = new JsonArray();
        JsonObject hsm = new JsonObject();
        hsm.addProperty("pv", PV);
        hsm.addProperty("type", 1);
        hsm.addProperty("labelEF1", "Haltestelle");
        hsm.addProperty("labelEF2", "Ort");
        hstmon.add(hsm);
        add.add("hstmon", hstmon);
        add.add("infoEintrag", JsonNull.INSTANCE);
        add.addProperty("standardOrt", NAME);
        add.add("directPayment", JsonNull.INSTANCE);
        add.add("messages", JsonNull.INSTANCE);
        root.add("addConfig", add);

        JsonArray agbList = new JsonArray();
        JsonObject agb = new JsonObject();
        agb.addProperty("typ", 1);
        agb.addProperty("url", agbUrl);
        agb.addProperty("text", "Beförderungsbedingungen " + NAME);
        agbList.add(agb);
        JsonObject agbs = new JsonObject();
        agbs.add("agb", agbList);
        root.add("agbs", agbs);
        return root.toString();
    }
}

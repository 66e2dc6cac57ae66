/*
 * Replaces the journey-planner server (EFA XML interface) that the app asks under the hosts of
 * STVGAppConfig (appefa10.transit-network.example, path /android/XML_..._REQUEST) and MdvAppConfig
 * (jp.transit-network.example): stop finder, departure monitor (without the lines of a means the
 * request excludes, exclMOT_<mot>=1), trips (TripPlanner), stops around a coordinate, notes, line
 * search, a line's stops as JSON and the line timetable with the PDF it links to; as web pages the
 * notes (disruptions.html) and a stop's map (stopmaps/<stop id>.html).
 * Every answer is computed from network.txt; the path's last part names the request.
 */
package replacement.efa;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import replacement.StubServers;
import replacement.efa.Network.Note;
import replacement.efa.Network.Route;
import replacement.efa.Network.Stop;

/**
 * Picks the answer by the last part of the request path, and by the ttb or stopmaps folder for
 * files, after parsing the raw query into a Query. XML answers are built with the Xml writer and
 * sent behind an ISO-8859-1 declaration; a request that matches nothing, a timetable file for an
 * unknown route or a map of a stop without one gets a 404 text instead. The Network is loaded once
 * per handler and every request reads the same instance. Point turns the name_, type_ and place_
 * parameters into the place, a coordinate or the first stop that a search finds, each paired with
 * its nearest stop. Departures gather runs over the asked day and the next, order them by their
 * time at the stop and keep the first limit, 20 by default. The timetable PDF is written by hand
 * as one page with a byte-offset cross-reference table, and a line's stops come back as Gson JSON.
 */
public final class JourneyPlanner implements HttpHandler {

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmm");

    final Network net = Network.load();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Query q = new Query(exchange.getRequestURI().getRawQuery());
        String xml = null;
        if (path.contains("/ttb/") && name.endsWith(".pdf")) {
            Route r = net.route(name.substring(0, name.length() - 4).replace('_', ':'));
            if (r != null) {
                StubServers.send(exchange, 200, "application/pdf", pdf(r));
                return;
            }
        } else if (name.equals("disruptions.html")) {
            StubServers.send(exchange, 200, "text/html", notesPage(), "UTF-8");
            return;
        } else if (path.contains("/stopmaps/") && name.endsWith(".html")) {
            Stop s = net.stops.get(name.substring(0, name.length() - 5));
            if (s != null && s.stopMap) {
                StubServers.send(exchange, 200, "text/html", stopMap(s), "UTF-8");
                return;
            }
        } else if (name.equals("XML_STOPFINDER_REQUEST")) {
            xml = stopFinder(q);
        } else if (name.equals("XML_DM_REQUEST")) {
            xml = departures(q);
        } else if (name.equals("XML_TRIP_REQUEST2")) {
            xml = new TripPlanner(this, q).answer();
        } else if (name.equals("XML_COORD_REQUEST")) {
            xml = coords(q);
        } else if (name.equals("XML_ADDINFO_REQUEST")) {
            xml = notes(q);
        } else if (name.equals("XML_ROP_REQUEST")) {
            xml = lines(q);
        } else if (name.equals("XML_TTB_REQUEST")) {
            Route r = net.route(String.valueOf(q.get("line")));
            xml = "<efa><dl>" + (r == null ? "" : "<ur>ttb/" + r.id.replace(':', '_') + ".pdf</ur>") + "</dl></efa>";
        } else if (name.equals("XSLT_GEOOBJECT_REQUEST")) {
            StubServers.send(exchange, 200, "application/json", lineStops(q), "UTF-8");
            return;
        }
        if (xml == null) {
            StubServers.send(exchange, 404, "text/plain", "unknown request " + path, "UTF-8");
        } else {
            StubServers.send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + xml, "ISO-8859-1");
        }
    }

    /** The query parameters; a key may come more than once, a value is UTF-8 or else ISO-8859-1. */
    static final class Query {
        final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

        Query(String raw) {
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.computeIfAbsent(pair.substring(0, eq), k -> new ArrayList<String>()).add(decode(pair.substring(eq + 1)));
                }
            }
        }

        private static String decode(String s) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
                    bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    bytes.write(c == '+' ? ' ' : c);
                }
            }
            try {
                return StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes.toByteArray())).toString();
            } catch (CharacterCodingException e) {
                return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }

        String get(String key) {
            List<String> v = values.get(key);
            return v == null ? null : v.get(0);
        }

        List<String> all(String key) {
            List<String> v = values.get(key);
            return v == null ? Collections.<String>emptyList() : v;
        }

        /** The leading digits of the first value, or the default. */
        int num(String key, int def) {
            String v = get(key);
            String digits = v == null ? "" : v.replaceFirst("^(-?\\d*).*$", "$1");
            return digits.isEmpty() || digits.equals("-") ? def : Integer.parseInt(digits);
        }

        /** itdDate (yyyymmdd) and itdTime (hhmm), or now. */
        LocalDateTime time() {
            int date = num("itdDate", -1);
            int time = num("itdTime", -1);
            if (date < 0 || time < 0) {
                return LocalDateTime.now().withSecond(0).withNano(0);
            }
            return LocalDateTime.of(date / 10000, date / 100 % 100, date % 100, time / 100, time % 100);
        }
    }

    /** Writes elements; text is escaped, and only leaf elements carry text. */
    static final class Xml {
        final StringBuilder sb = new StringBuilder();
        private final Deque<String> open = new ArrayDeque<String>();

        Xml o(String tag) {
            sb.append('<').append(tag).append('>');
            open.push(tag);
            return this;
        }

        Xml c() {
            sb.append("</").append(open.pop()).append('>');
            return this;
        }

        Xml e(String tag, Object text) {
            String t = String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            sb.append('<').append(tag).append('>').append(t).append("</").append(tag).append('>');
            return this;
        }

        /** Starts an answer: efa and the server time. */
        static Xml efa() {
            return new Xml().o("efa").e("now", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        }

        String end() {
            while (!open.isEmpty()) {
                c();
            }
            return sb.toString();
        }
    }

    /** A stop, the place or a coordinate, with the stop nearest to it. */
    static final class Point {
        String id;
        String name;
        double x;
        double y;
        Stop stop;

        boolean isStop() {
            return stop != null && stop.id.equals(id);
        }
    }

    Point point(Stop s) {
        return point(s.id, s.name, s.x, s.y);
    }

    private Point point(String id, String name, double x, double y) {
        Point p = new Point();
        p.id = id;
        p.name = name;
        p.x = x;
        p.y = y;
        p.stop = net.nearest(x, y);
        return p;
    }

    /** The point that name_U/type_U/place_U give (Odv.getParameterString), or null. */
    Point point(Query q, String usage) {
        String name = q.get("name_" + usage);
        String type = q.get("type_" + usage);
        String place = name != null && name.startsWith("placeID:") ? name : q.get("place_" + usage);
        if (place != null && place.startsWith("placeID:" + net.omc + ":")) {
            return point(place, net.place, net.placeX, net.placeY);
        }
        if (name == null) {
            return null;
        }
        if ("coord".equals(type) || name.matches("-?[\\d.]+:-?[\\d.]+:.*")) {
            double[] c = Network.parseCoord(name);
            return c == null ? null : point("99999998", "Standort", c[0], c[1]);
        }
        List<Stop> hits = net.search(name);
        if (!hits.isEmpty()) {
            return point(hits.get(0));
        }
        return Network.matches(net.place, name.toLowerCase(Locale.GERMAN)) ? point("placeID:" + net.omc + ":1", net.place, net.placeX, net.placeY) : null;
    }

    String stopFinder(Query q) {
        String fmt = q.get("coordOutputFormat");
        String name = q.get("name_sf");
        int filter = q.num("anyObjFilter_sf", 0);
        int max = q.num("anyMaxSizeHitList", Integer.MAX_VALUE);
        Xml x = Xml.efa().o("sf");
        if (name != null && "coord".equals(q.get("type_sf"))) {
            double[] c = Network.parseCoord(name);
            if (c != null) {
                Stop s = net.nearest(c[0], c[1]);
                stopHit(x, s, fmt, 1000, Math.round(Network.metres(s.x, s.y, c[0], c[1])));
            }
        } else if (name != null) {
            String text = name.trim().toLowerCase(Locale.GERMAN);
            int n = 0;
            if ((filter == 0 || (filter & 1) != 0) && !text.isEmpty() && Network.matches(net.place, text) && n++ < max) {
                x.o("p").e("n", net.place).e("ty", "loc").e("qal", 1000).o("r").e("id", net.omc)
                        .e("stateless", "placeID:" + net.omc + ":1").e("omc", net.omc).e("pid", 1).e("pc", net.place)
                        .e("c", Network.coord(net.placeX, net.placeY, fmt, ",")).c().c();
            }
            if (filter == 0 || (filter & 2) != 0) {
                for (Stop s : net.search(name)) {
                    if (n++ < max) {
                        stopHit(x, s, fmt, Network.quality(s, text), -1);
                    }
                }
            }
        }
        return x.end();
    }

    private void stopHit(Xml x, Stop s, String fmt, int quality, long distance) {
        x.o("p").e("n", s.name).e("ty", "stop").e("ms", Network.majorMot(s)).e("qal", quality);
        if (distance >= 0) {
            x.e("ds", distance);
        }
        x.o("r").e("id", s.id).e("stateless", s.id).e("omc", net.omc).e("pid", 1).e("pc", net.place)
                .e("c", Network.coord(s.x, s.y, fmt, ",")).c().c();
    }

    /** Runs of the routes at a stop from a time on, departures (or arrivals) ordered by time. */
    String departures(Query q) {
        String fmt = q.get("coordOutputFormat");
        boolean arrivals = "arr".equals(q.get("itdDateTimeDepArr"));
        LocalDateTime from = q.time();
        Point p = point(q, "dm");
        Xml x = Xml.efa().o("dps");
        if (p != null) {
            final Stop s = p.stop;
            List<Network.Run> runs = new ArrayList<Network.Run>();
            for (LocalDate day = from.toLocalDate(); !day.isAfter(from.toLocalDate().plusDays(1)); day = day.plusDays(1)) {
                for (Route r : s.routes) {
                    int i = r.stops.indexOf(s);
                    if (i != (arrivals ? 0 : r.stops.size() - 1) && !excluded(q, r)) {
                        for (Network.Run run : Network.runs(r, day)) {
                            if (!run.at(i).isBefore(from)) {
                                runs.add(run);
                            }
                        }
                    }
                }
            }
            runs.sort(Comparator.comparing((Network.Run run) -> run.at(run.route.stops.indexOf(s))));
            for (Network.Run run : runs.subList(0, Math.min(runs.size(), q.num("limit", 20)))) {
                Route r = run.route;
                int i = r.stops.indexOf(s);
                x.o("dp").e("n", s.name).e("realtime", 0);
                if (arrivals) {
                    x.e("isArrival", 1);
                }
                x.o("st").e("da", run.at(i).format(DATE)).e("t", run.at(i).format(TIME)).c();
                mot(x, r);
                x.o("r").e("id", s.id).c().e("c", Network.coord(s.x, s.y, fmt, ",")).o("nx");
                for (int j = arrivals ? 0 : i + 1; j < (arrivals ? i : r.stops.size()); j++) {
                    x.e("s", passed(run, j, fmt));
                }
                x.c();
                notes(x, r, run.day);
                x.c();
            }
        }
        return x.end();
    }

    /** The request excludes the route's means of transport (exclMOT_<mot>=1). */
    static boolean excluded(Query q, Route r) {
        return "1".equals(q.get("exclMOT_" + r.mot));
    }

    /** The m element of a departure or a trip leg. */
    static void mot(Xml x, Route r) {
        String[] dv = r.dv();
        x.o("m").e("n", r.name).e("nu", r.number).e("des", r.dest().name).e("from", r.stops.get(0).name)
                .e("ty", r.mot).e("co", r.mot).o("dv").e("branch", dv[1].substring(0, 2)).e("li", dv[1].substring(2))
                .e("su", dv[2]).e("dct", dv[3]).e("pr", dv[4]).e("ne", dv[0]).c().c();
    }

    /** "id;name;yyyymmdd;hhmm;x:y:map;delay" of a run at its stop number j. */
    static String passed(Network.Run run, int j, String fmt) {
        Stop s = run.route.stops.get(j);
        return s.id + ";" + s.name + ";" + run.at(j).format(DATE) + ";" + run.at(j).format(TIME) + ";"
                + Network.coord(s.x, s.y, fmt, ":") + ":" + Network.mapName(fmt) + ";0";
    }

    /** The notes on a route valid on the day, as ns/no. */
    void notes(Xml x, Route r, LocalDate day) {
        List<Note> notes = net.notes(r, day);
        if (!notes.isEmpty()) {
            x.o("ns");
            for (Note n : notes) {
                x.o("no").e("he", n.header).e("tx", n.text).e("pri", n.priority).c();
            }
            x.c();
        }
    }

    /** Stops within the largest radius asked for stops, nearest first. */
    String coords(Query q) {
        String fmt = q.get("coordOutputFormat");
        double[] c = Network.parseCoord(String.valueOf(q.get("coord")));
        int radius = -1;
        for (int i = 1; q.get("type_" + i) != null; i++) {
            if (q.get("type_" + i).matches("STOP|ANY_STOP|BUS_POINT")) {
                radius = Math.max(radius, q.num("radius_" + i, 0));
            }
        }
        Xml x = Xml.efa().o("ci").o("request").o("c").e("mapName", Network.mapName(fmt)).c().c().o("pis");
        if (c != null) {
            List<Stop> near = new ArrayList<Stop>();
            for (Stop s : net.stops.values()) {
                if (Network.metres(s.x, s.y, c[0], c[1]) <= radius) {
                    near.add(s);
                }
            }
            near.sort(Comparator.comparingDouble((Stop s) -> Network.metres(s.x, s.y, c[0], c[1])));
            for (Stop s : near.subList(0, Math.min(near.size(), q.num("max", 50)))) {
                x.o("pi").e("de", s.name).e("ty", "STOP").e("id", s.id).e("locality", net.place).e("omc", net.omc)
                        .e("c", Network.coord(s.x, s.y, fmt, ",")).o("attrs").o("attr").e("n", "STOP_MAJOR_MEANS")
                        .e("v", Network.majorMot(s)).c().c().c();
            }
        }
        return x.end();
    }

    /** Notes valid on filterDateValid (or in the filterValidInterval, or today), of the asked types. */
    String notes(Query q) {
        DateTimeFormatter dmy = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        LocalDate start = LocalDate.now();
        LocalDate end = start;
        if (q.get("filterDateValid") != null) {
            start = end = LocalDate.parse(q.get("filterDateValid"), dmy);
        } else if (q.get("filterValidIntervalStart") != null && q.get("filterValidIntervalEnd") != null) {
            start = LocalDate.parse(q.get("filterValidIntervalStart"), dmy);
            end = LocalDate.parse(q.get("filterValidIntervalEnd"), dmy);
        }
        List<String> types = q.all("filterInfoType");
        Xml x = Xml.efa().o("addInfo").o("ns");
        for (Note n : net.notes) {
            boolean valid = n.from <= Integer.parseInt(end.format(DATE)) && Integer.parseInt(start.format(DATE)) <= n.until;
            if (valid && (types.isEmpty() || types.contains(n.type))) {
                x.o("no").e("he", n.header).e("tx", n.text).e("pri", n.priority).e("ty", n.type).e("sid", n.provider).o("lns");
                for (Route r : net.routes) {
                    if (n.lines.contains(r.name) && r.dv()[3].equals("H")) {
                        x.o("li").e("n", r.name).e("nu", r.number).e("co", r.mot).e("ty", r.mot).e("net", r.dv()[0]).c();
                    }
                }
                x.c().o("stops");
                for (Stop s : n.stops) {
                    x.o("s").e("id", s.id).e("n", s.name).c();
                }
                x.c().o("validity").o("from").e("da", n.from).e("t", "0000").c().o("until").e("da", n.until).e("t", "2359").c().c().c();
            }
        }
        return x.end();
    }

    /** The notes valid today as a web page: header, lines, stops, text, provider and validity. */
    String notesPage() {
        int today = Integer.parseInt(LocalDate.now().format(DATE));
        StringBuilder html = page("St\u00f6rungen und Hinweise");
        for (Note n : net.notes) {
            if (n.from <= today && today <= n.until) {
                List<String> stops = new ArrayList<String>();
                for (Stop s : n.stops) {
                    stops.add(s.name);
                }
                html.append("<h2>").append(esc(n.header)).append("</h2><p>Linien: ").append(esc(String.join(", ", n.lines)))
                        .append("<br>Haltestellen: ").append(esc(String.join(", ", stops))).append("</p><p>").append(esc(n.text))
                        .append("</p><p><small>").append(esc(n.provider)).append(", g\u00fcltig ").append(day(n.from))
                        .append(" bis ").append(day(n.until)).append("</small></p>");
            }
        }
        return html.append("</body></html>").toString();
    }

    /**
     * A stop's map: the stop in the middle and the next stops of its lines and its footpaths where
     * they lie (north up), with the lines that leave it and the footpaths below.
     */
    String stopMap(Stop s) {
        Map<Stop, List<String>> around = new LinkedHashMap<Stop, List<String>>();
        List<String> leaving = new ArrayList<String>();
        for (Route r : s.routes) {
            int i = r.stops.indexOf(s);
            if (i < r.stops.size() - 1) {
                around.computeIfAbsent(r.stops.get(i + 1), k -> new ArrayList<String>()).add(r.name);
                leaving.add(r.name + " Richtung " + r.dest().name);
            }
        }
        List<String> walks = new ArrayList<String>();
        for (Network.Footpath f : net.footpaths) {
            Stop to = f.a == s ? f.b : f.b == s ? f.a : null;
            if (to != null) {
                around.computeIfAbsent(to, k -> new ArrayList<String>()).add("Fu\u00dfweg");
                walks.add(to.name + ", " + f.minutes + " Min.");
            }
        }
        double far = 1;
        for (Stop o : around.keySet()) {
            far = Math.max(far, Math.max(Math.abs(o.x - s.x), Math.abs(o.y - s.y)));
        }
        StringBuilder html = page("Umgebungsplan " + s.name);
        html.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"400\" height=\"400\" viewBox=\"0 0 400 400\">");
        for (Map.Entry<Stop, List<String>> e : around.entrySet()) {
            long x = Math.round(200 + 150 * (e.getKey().x - s.x) / far);
            long y = Math.round(200 - 150 * (e.getKey().y - s.y) / far);
            html.append(String.format("<line x1=\"200\" y1=\"200\" x2=\"%d\" y2=\"%d\" stroke=\"#0a5a9c\" stroke-width=\"3\"/>", x, y))
                    .append(String.format("<circle cx=\"%d\" cy=\"%d\" r=\"6\" fill=\"#fff\" stroke=\"#0a5a9c\"/>", x, y))
                    .append(String.format("<text x=\"%d\" y=\"%d\" font-size=\"12\">%s (%s)</text>", x + 8, y - 8,
                            esc(e.getKey().name), esc(String.join(", ", e.getValue()))));
        }
        html.append("<circle cx=\"200\" cy=\"200\" r=\"10\" fill=\"#0a5a9c\"/><text x=\"214\" y=\"196\" font-size=\"14\" font-weight=\"bold\">")
                .append(esc(s.name)).append("</text></svg><p>Abfahrten: ").append(esc(String.join(", ", leaving))).append("</p>");
        if (!walks.isEmpty()) {
            html.append("<p>Fu\u00dfwege: ").append(esc(String.join(", ", walks))).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    private StringBuilder page(String title) {
        return new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(esc(title)).append(" - ")
                .append(esc(net.place)).append("</title></head><body><h1>").append(esc(title)).append("</h1>");
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** yyyymmdd as dd.mm.yyyy. */
    private static String day(int yyyymmdd) {
        return String.format("%02d.%02d.%d", yyyymmdd % 100, yyyymmdd / 100 % 100, yyyymmdd / 10000);
    }

    /** Line search: both directions of the lines whose number is the text or whose name holds it. */
    String lines(Query q) {
        String name = q.get("lineName");
        Xml x = Xml.efa().o("lns");
        for (Route r : net.routes) {
            if (name == null || r.number.equalsIgnoreCase(name.trim()) || Network.matches(r.name, name.trim().toLowerCase(Locale.GERMAN))) {
                x.o("li").e("nu", r.number).e("routeDesc", r.desc()).e("dct", r.dest().name).e("stateless", r.id)
                        .e("co", r.mot).e("motType", r.mot).c();
            }
        }
        return x.end();
    }

    /** A line's stops and path as JSON: the asked direction first, then (bothdirections) the other. */
    String lineStops(Query q) {
        String fmt = q.get("coordOutputFormat");
        Route asked = net.route(String.valueOf(q.get("line")));
        List<Route> routes = new ArrayList<Route>();
        if (asked != null) {
            routes.add(asked);
            if ("bothdirections".equals(q.get("command"))) {
                routes.add(asked.back);
            }
        }
        JsonArray modes = new JsonArray();
        JsonArray items = new JsonArray();
        JsonArray serving = new JsonArray();
        for (Route r : routes) {
            JsonObject mode = new JsonObject();
            mode.addProperty("name", r.name);
            mode.addProperty("number", r.number);
            mode.addProperty("product", r.product);
            mode.addProperty("destination", r.dest().name);
            mode.addProperty("desc", r.desc());
            mode.add("diva", diva(r));
            modes.add(wrap("mode", mode));
            JsonArray points = new JsonArray();
            StringBuilder path = new StringBuilder();
            for (Stop s : r.stops) {
                JsonObject ref = new JsonObject();
                ref.addProperty("id", s.id);
                ref.addProperty("platform", "");
                ref.addProperty("coords", Network.coord(s.x, s.y, fmt, ","));
                JsonObject means = new JsonObject();
                int bits = 0;
                for (Route other : s.routes) {
                    bits |= 1 << other.mot;
                    if (r == asked && other != asked && other != asked.back && other.dv()[3].equals("H")) {
                        JsonObject line = new JsonObject();
                        line.addProperty("number", other.number);
                        line.addProperty("type", String.valueOf(other.mot));
                        line.addProperty("code", String.valueOf(other.mot));
                        line.addProperty("destination", other.dest().name);
                        line.add("diva", diva(other));
                        JsonObject entry = wrap("mode", line);
                        entry.addProperty("assignedStopID", s.id);
                        serving.add(entry);
                    }
                }
                means.addProperty("name", "ASSIGNED_STOP_MEANS");
                means.addProperty("value", bits);
                JsonArray attrs = new JsonArray();
                attrs.add(means);
                ref.add("attrs", attrs);
                JsonObject point = new JsonObject();
                point.addProperty("name", s.name);
                point.addProperty("nameWO", s.name);
                point.addProperty("place", net.place);
                point.addProperty("placeID", 1);
                point.addProperty("omc", net.omc);
                point.add("ref", ref);
                points.add(point);
                path.append(path.length() == 0 ? "" : " ").append(Network.coord(s.x, s.y, fmt, ","));
            }
            JsonObject pathObject = new JsonObject();
            pathObject.addProperty("path", path.toString());
            JsonArray paths = new JsonArray();
            paths.add(pathObject);
            JsonObject item = new JsonObject();
            item.add("paths", paths);
            item.add("points", points);
            items.add(wrap("item", item));
        }
        JsonObject params = new JsonObject();
        params.add("modes", modes);
        JsonObject geo = new JsonObject();
        geo.add("params", params);
        geo.add("servingLines", wrap("lines", serving));
        geo.add("items", items);
        return wrap("geoObjects", geo).toString();
    }

    /** The timetable document of a route: its days, and for each stop the minutes of its runs in each hour. */
    static byte[] pdf(Route r) {
        List<String> lines = new ArrayList<String>();
        String days = "";
        for (char d : r.days.toCharArray()) {
            days += " " + "MoDiMiDoFrSaSo".substring(2 * (d - '1'), 2 * (d - '1') + 2);
        }
        lines.add(r.name + " Richtung " + r.dest().name + " - Fahrplan, " + (r.days.equals("1234567") ? "t\u00e4glich" : days.trim()));
        for (int i = 0; i < r.stops.size() - 1; i++) {
            lines.add("");
            lines.add(r.stops.get(i).name);
            StringBuilder row = null;
            for (int run = 0; run < r.runs(); run++) {
                int t = r.time(run, i);
                if (row == null || !row.toString().startsWith(String.format("%02d:", t / 60))) {
                    if (row != null) {
                        lines.add(row.toString());
                    }
                    row = new StringBuilder(String.format("%02d:", t / 60));
                }
                row.append(String.format(" %02d", t % 60));
            }
            lines.add(row.toString());
        }
        int height = 60 + 12 * lines.size();
        StringBuilder text = new StringBuilder("BT /F1 10 Tf 12 TL 40 " + (height - 40) + " Td");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
            "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 " + height + "]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
            "<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>",
            "<</Length " + text.length() + ">>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static JsonObject diva(Route r) {
        JsonObject diva = new JsonObject();
        diva.addProperty("stateless", r.id);
        return diva;
    }

    private static JsonObject wrap(String key, com.google.gson.JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }
}

/*
 * Replaces the timetable data behind the journey-planner server (EFA XML interface): the shared tiny
 * network of network.txt beside this class, with the look-ups every request family uses (names,
 * coordinates, runs of the lines, footpaths and notes).
 */
package replacement.efa;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Network {

    static final double EARTH = 6378137;
    /** MRCV y = MRCV_Y_OFFSET - Web Mercator y, as the app's CoordinateTransformer has it. */
    static final double MRCV_Y_OFFSET = 12000000;
    static final String MRCV = "MRCV";

    static final class Stop {
        String id;
        String name;
        double x;
        double y;
        boolean stopMap;
        final List<Route> routes = new ArrayList<Route>();
    }

    /** One direction of a line; on its days its runs start every `every` minutes from `first` to `last`. */
    static final class Route {
        String name;
        String number;
        String product;
        String id;
        int mot;
        int first;
        int last;
        int every;
        int hop;
        /** The days of the week it runs on, 1 = Monday ... 7 = Sunday. */
        String days;
        List<Stop> stops = new ArrayList<Stop>();
        Route back;

        int runs() {
            return (last - first) / every + 1;
        }

        /** Minutes after midnight at which run `run` is at stop number `i`. */
        int time(int run, int i) {
            return first + run * every + i * hop;
        }

        Stop dest() {
            return stops.get(stops.size() - 1);
        }

        /** The parts of the line id: net, branch + line, extension, direction, project. */
        String[] dv() {
            return id.split(":", -1);
        }

        String desc() {
            return stops.get(0).name + " - " + dest().name;
        }
    }

    /** One run of a route on a day. */
    static final class Run {
        final Route route;
        final LocalDate day;
        final int run;

        Run(Route route, LocalDate day, int run) {
            this.route = route;
            this.day = day;
            this.run = run;
        }

        LocalDateTime at(int i) {
            return day.atStartOfDay().plusMinutes(route.time(run, i));
        }
    }

    static List<Run> runs(Route r, LocalDate day) {
        List<Run> runs = new ArrayList<Run>();
        if (r.days.indexOf('0' + day.getDayOfWeek().getValue()) < 0) {
            return runs;
        }
        for (int run = 0; run < r.runs(); run++) {
            runs.add(new Run(r, day, run));
        }
        return runs;
    }

    static final class Footpath {
        Stop a;
        Stop b;
        int minutes;
    }

    static final class Note {
        String type;
        String priority;
        String header;
        String text;
        String provider;
        int from;
        int until;
        List<String> lines;
        List<Stop> stops = new ArrayList<Stop>();

        boolean validOn(LocalDate date) {
            int d = Integer.parseInt(date.format(DateTimeFormatter.BASIC_ISO_DATE));
            return from <= d && d <= until;
        }
    }

    String place;
    int omc;
    double placeX;
    double placeY;
    final Map<String, Stop> stops = new LinkedHashMap<String, Stop>();
    final List<Route> routes = new ArrayList<Route>();
    final List<Footpath> footpaths = new ArrayList<Footpath>();
    final List<Note> notes = new ArrayList<Note>();

    static Network load() {
        Network n = new Network();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Network.class.getResourceAsStream("network.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(";", -1);
                if (f[0].equals("place")) {
                    n.place = f[1];
                    n.omc = Integer.parseInt(f[2]);
                    n.placeX = Double.parseDouble(f[3]);
                    n.placeY = Double.parseDouble(f[4]);
                } else if (f[0].equals("stop")) {
                    Stop s = new Stop();
                    s.id = f[1];
                    s.name = f[2];
                    s.x = Double.parseDouble(f[3]);
                    s.y = Double.parseDouble(f[4]);
                    n.stops.put(s.id, s);
                } else if (f[0].equals("line")) {
                    Route there = n.route(f, f[5]);
                    Route back = n.route(f, f[6]);
                    for (String id : f[11].split(",")) {
                        there.stops.add(n.stops.get(id));
                        back.stops.add(0, n.stops.get(id));
                    }
                    there.back = back;
                    back.back = there;
                } else if (f[0].equals("footpath")) {
                    Footpath p = new Footpath();
                    p.a = n.stops.get(f[1]);
                    p.b = n.stops.get(f[2]);
                    p.minutes = Integer.parseInt(f[3]);
                    n.footpaths.add(p);
                } else if (f[0].equals("stopmap")) {
                    n.stops.get(f[1]).stopMap = true;
                } else if (f[0].equals("note")) {
                    Note no = new Note();
                    no.type = f[1];
                    no.priority = f[2];
                    no.from = Integer.parseInt(f[3]);
                    no.until = Integer.parseInt(f[4]);
                    no.lines = Arrays.asList(f[5].split(","));
                    for (String id : f[6].split(",")) {
                        no.stops.add(n.stops.get(id));
                    }
                    no.header = f[7];
                    no.text = f[8];
                    no.provider = f[9];
                    n.notes.add(no);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("network.txt", e);
        }
        for (Route r : n.routes) {
            for (Stop s : r.stops) {
                s.routes.add(r);
            }
        }
        return n;
    }

    private Route route(String[] f, String id) {
        Route r = new Route();
        r.name = f[1];
        r.number = f[2];
        r.mot = Integer.parseInt(f[3]);
        r.product = f[4];
        r.id = id;
        r.first = minutes(f[7]);
        r.last = minutes(f[8]);
        r.every = Integer.parseInt(f[9]);
        r.hop = Integer.parseInt(f[10]);
        r.days = f[12];
        routes.add(r);
        return r;
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    /** The route with this line id; only the first five parts count (a version may follow). */
    Route route(String lineId) {
        String[] p = lineId.replace('+', ' ').trim().split(":", -1);
        for (Route r : routes) {
            if (p.length >= 5 && Arrays.equals(Arrays.copyOf(p, 5), r.dv())) {
                return r;
            }
        }
        return null;
    }

    /** Stops whose place and name hold every word of the text, best matches first. */
    List<Stop> search(String text) {
        List<Stop> result = new ArrayList<Stop>();
        String q = text.trim().toLowerCase(Locale.GERMAN);
        if (q.isEmpty()) {
            return result;
        }
        if (stops.containsKey(q)) {
            result.add(stops.get(q));
            return result;
        }
        for (Stop s : stops.values()) {
            if (matches(place + " " + s.name, q)) {
                result.add(s);
            }
        }
        result.sort((a, b) -> quality(b, q) != quality(a, q) ? quality(b, q) - quality(a, q) : a.name.compareTo(b.name));
        return result;
    }

    static boolean matches(String name, String q) {
        String lower = name.toLowerCase(Locale.GERMAN);
        for (String word : q.split("[\\s,]+")) {
            if (!lower.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** 1000 for the exact name, 950 for a name that starts with the text, 900 otherwise. */
    static int quality(Stop s, String q) {
        String name = s.name.toLowerCase(Locale.GERMAN);
        return name.equals(q) ? 1000 : name.startsWith(q) ? 950 : 900;
    }

    Stop nearest(double x, double y) {
        Stop best = null;
        for (Stop s : stops.values()) {
            if (best == null || metres(s.x, s.y, x, y) < metres(best.x, best.y, x, y)) {
                best = s;
            }
        }
        return best;
    }

    /** The smallest means of transport that serves the stop. */
    static int majorMot(Stop s) {
        int mot = Integer.MAX_VALUE;
        for (Route r : s.routes) {
            mot = Math.min(mot, r.mot);
        }
        return mot;
    }

    List<Note> notes(Route r, LocalDate date) {
        List<Note> result = new ArrayList<Note>();
        for (Note n : notes) {
            if (n.validOn(date) && n.lines.contains(r.name)) {
                result.add(n);
            }
        }
        return result;
    }

    /** Distance on the ground in metres between two MRCV points. */
    static double metres(double x1, double y1, double x2, double y2) {
        double lat = Math.atan(Math.sinh((MRCV_Y_OFFSET - (y1 + y2) / 2) / EARTH));
        return Math.hypot(x1 - x2, y1 - y2) * Math.cos(lat);
    }

    /** "x:y:map[:...]" in MRCV or WGS84 (longitude first) to MRCV, or null. */
    static double[] parseCoord(String s) {
        String[] p = s.split(":");
        try {
            double x = Double.parseDouble(p[0]);
            double y = Double.parseDouble(p[1]);
            if (p.length > 2 && p[2].toUpperCase(Locale.ROOT).startsWith("WGS84")) {
                return new double[] {Math.toRadians(x) * EARTH, MRCV_Y_OFFSET - EARTH * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(y) / 2))};
            }
            return new double[] {x, y};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** An MRCV point in the asked output system: WGS84 as longitude and latitude, else MRCV. */
    static String coord(double x, double y, String format, String sep) {
        if (format != null && format.toUpperCase(Locale.ROOT).startsWith("WGS84")) {
            double lon = Math.toDegrees(x / EARTH);
            double lat = Math.toDegrees(Math.atan(Math.sinh((MRCV_Y_OFFSET - y) / EARTH)));
            return String.format(Locale.ROOT, "%.6f%s%.6f", lon, sep, lat);
        }
        return String.format(Locale.ROOT, "%.2f%s%.2f", x, sep, y);
    }

    /** The map name answered for an asked output system. */
    static String mapName(String format) {
        return format != null && format.toUpperCase(Locale.ROOT).startsWith("WGS84") ? format : MRCV;
    }
}

/*
 * Replaces the trip calculation of the journey-planner server (EFA XML_TRIP_REQUEST2): trips from
 * origin to destination in the tiny network, direct or with one change (at a stop or over a
 * footpath), with walks to and from coordinates, for departure or arrival at the asked time; a
 * trip with a ride carries the single-ticket fares of the ticket replacements' tariff. Trips ride
 * no line of an excluded means (exclMOT_<mot>=1) and not the line mustExclLine names, and pass the
 * via stop (via or via1), staying there dwellTimeMinutes or dwellTime_via1 (with none, a ride
 * through it passes it); a walk-only request (onlyITPedestrian=1) is answered with the one walk
 * from origin to destination, if it takes no longer than trITMOTvalue100 minutes.
 */
package replacement.efa;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import replacement.efa.JourneyPlanner.Point;
import replacement.efa.JourneyPlanner.Query;
import replacement.efa.JourneyPlanner.Xml;
import replacement.efa.Network.Footpath;
import replacement.efa.Network.Route;
import replacement.efa.Network.Run;
import replacement.efa.Network.Stop;
import replacement.tickets.Tariff;

final class TripPlanner {

    /**
     * Minutes to change at one stop; metres walked in a minute, as on the footpath of network.txt
     * (Rathaus - Universität, 491 m in 6 minutes).
     */
    static final int CHANGE = 2;
    static final int WALK_METRES_PER_MINUTE = 82;

    /** A ride (route != null) from stop number i to j of a run, or a walk from a to b. */
    static final class Leg {
        Run run;
        int i;
        int j;
        Point a;
        Point b;
        int minutes;
        LocalDateTime dep;
        LocalDateTime arr;
    }

    static final class Trip {
        final List<Leg> legs;

        Trip(List<Leg> legs) {
            this.legs = legs;
        }

        LocalDateTime dep() {
            return legs.get(0).dep;
        }

        LocalDateTime arr() {
            return legs.get(legs.size() - 1).arr;
        }

        boolean walkOnly() {
            for (Leg l : legs) {
                if (l.run != null) {
                    return false;
                }
            }
            return true;
        }
    }

    private final JourneyPlanner jp;
    private final Query q;
    private final LocalDateTime time;
    private final boolean arrival;
    private final List<Trip> found = new ArrayList<Trip>();
    private Point origin;
    private Point destination;
    private Route excludedLine;
    private Stop via;
    private int dwell;

    TripPlanner(JourneyPlanner jp, Query q) {
        this.jp = jp;
        this.q = q;
        this.time = q.time();
        this.arrival = "arr".equals(q.get("itdTripDateTimeDepArr"));
        this.excludedLine = q.get("mustExclLine") == null ? null : jp.net.route(q.get("mustExclLine"));
        // the forms of TripRequest: via with dwellTimeMinutes, or numbered via1 with dwellTime_via1
        Point v = jp.point(q, q.get("name_via1") != null ? "via1" : "via");
        this.via = v == null ? null : v.stop;
        this.dwell = q.num("dwellTime_via1", q.num("dwellTimeMinutes", 0));
    }

    String answer() {
        boolean walkOnly = "1".equals(q.get("onlyITPedestrian"));
        origin = near(jp.point(q, "origin"));
        destination = near(jp.point(q, "destination"));
        Xml x = Xml.efa().o("ts");
        if (origin != null && destination != null && (walkOnly || origin.stop != destination.stop)) {
            List<Leg> start = new ArrayList<Leg>();
            if (walkOnly) {
                start.add(walk(origin, destination, walkMinutes(origin, destination)));
                if (start.get(0).minutes <= q.num("trITMOTvalue100", Integer.MAX_VALUE)) {
                    found.add(new Trip(start));
                }
            } else {
                if (!origin.isStop()) {
                    start.add(walk(origin, jp.point(origin.stop), walkMinutes(origin, jp.point(origin.stop))));
                }
                // At most two rides, so one change, are searched, and a via stop grants two more;
                // the EFA server's trip search can plan trips with more changes than that.
                search(origin.stop, null, start, 2);
            }
            for (Trip t : choose()) {
                x.o("tp").o("ls");
                for (Leg l : t.legs) {
                    leg(x, l);
                }
                x.c();
                if (!t.walkOnly()) {
                    // the tariff's single ticket for the zones between the stops, adult and child,
                    // by its key, with the ids of the ticket list and the units of the fares
                    int area = Tariff.area(Tariff.stop(origin.stop.id), Tariff.stop(destination.stop.id));
                    x.o("tcs").o("tc").e("n", Tariff.KEYS[0]).e("fa", Tariff.price(0, area, 0) / 100.0)
                            .e("fc", Tariff.price(0, area, 1) / 100.0)
                            .e("ida", Tariff.ticketId(0, area, 0)).e("idc", Tariff.ticketId(0, area, 1))
                            .e("ua", Tariff.UNITS).e("uc", Tariff.UNITS).c().c();
                }
                x.c();
            }
        }
        return x.end();
    }

    /** A point within 10 m of its stop counts as the stop. */
    private Point near(Point p) {
        return p != null && Network.metres(p.x, p.y, p.stop.x, p.stop.y) < 10 ? jp.point(p.stop) : p;
    }

    /** Goes on from a stop reached at time t (null before the first ride) with rides left. */
    private void search(Stop at, LocalDateTime t, List<Leg> legs, int rides) {
        if (at == destination.stop) {
            if (!passesVia(legs)) {
                return;
            }
            List<Leg> trip = new ArrayList<Leg>();
            for (Leg l : legs) {
                trip.add(l.run == null ? walk(l.a, l.b, l.minutes) : l);
            }
            if (!destination.isStop()) {
                trip.add(walk(jp.point(at), destination, walkMinutes(destination, jp.point(at))));
            }
            found.add(new Trip(trip));
            return;
        }
        Leg last = legs.isEmpty() ? null : legs.get(legs.size() - 1);
        if (at == via) {
            // the trip stays at the via stop for the dwell time, and has two rides again from there
            t = t == null ? null : t.plusMinutes(dwell);
            rides = 2;
        }
        if (last == null || last.run != null) {
            for (Footpath f : jp.net.footpaths) {
                Stop to = f.a == at ? f.b : f.b == at ? f.a : null;
                if (to != null && !visited(legs, to)) {
                    legs.add(walk(jp.point(at), jp.point(to), f.minutes));
                    search(to, t == null ? null : t.plusMinutes(f.minutes), legs, rides);
                    legs.remove(legs.size() - 1);
                }
            }
        }
        if (rides == 0) {
            return;
        }
        for (Route r : at.routes) {
            int i = r.stops.indexOf(at);
            if (i == r.stops.size() - 1 || ridden(legs, r) || excluded(r)) {
                continue;
            }
            for (Run run : runs(r, i, t == null ? null : last.run != null ? t.plusMinutes(CHANGE) : t)) {
                for (int j = i + 1; j < r.stops.size(); j++) {
                    if (!visited(legs, r.stops.get(j))) {
                        Leg ride = new Leg();
                        ride.run = run;
                        ride.i = i;
                        ride.j = j;
                        ride.a = jp.point(at);
                        ride.b = jp.point(r.stops.get(j));
                        ride.dep = run.at(i);
                        ride.arr = run.at(j);
                        legs.add(ride);
                        search(r.stops.get(j), ride.arr, legs, rides - 1);
                        legs.remove(legs.size() - 1);
                    }
                }
            }
        }
    }

    /** For the first ride every run near the asked time; later the first run from `after` on. */
    private List<Run> runs(Route r, int i, LocalDateTime after) {
        List<Run> result = new ArrayList<Run>();
        for (LocalDate day = time.toLocalDate().minusDays(1); !day.isAfter(time.toLocalDate().plusDays(1)); day = day.plusDays(1)) {
            for (Run run : Network.runs(r, day)) {
                LocalDateTime at = run.at(i);
                if (after == null && at.isAfter(time.minusHours(arrival ? 12 : 1)) && at.isBefore(time.plusHours(arrival ? 1 : 12))) {
                    result.add(run);
                } else if (after != null && !at.isBefore(after)) {
                    result.add(run);
                    return result;
                }
            }
        }
        return result;
    }

    private static boolean visited(List<Leg> legs, Stop s) {
        for (Leg l : legs) {
            if (l.a.stop == s && l.a.isStop() || l.b.stop == s && l.b.isStop()) {
                return true;
            }
        }
        return false;
    }

    /** No via stop is asked, a leg starts or ends at it, or (with no dwell time there) a ride passes it. */
    private boolean passesVia(List<Leg> legs) {
        if (via == null || visited(legs, via)) {
            return true;
        }
        for (Leg l : legs) {
            if (dwell == 0 && l.run != null && l.run.route.stops.subList(l.i, l.j).contains(via)) {
                return true;
            }
        }
        return false;
    }

    /** The route or its way back was ridden since the start or since the via stop. */
    private boolean ridden(List<Leg> legs, Route r) {
        for (int k = legs.size() - 1; k >= 0 && legs.get(k).b.stop != via; k--) {
            Leg l = legs.get(k);
            if (l.run != null && (l.run.route == r || l.run.route.back == r)) {
                return true;
            }
        }
        return false;
    }

    /** A route of an excluded means (exclMOT_<mot>=1), or either way of the line that mustExclLine names. */
    private boolean excluded(Route r) {
        return JourneyPlanner.excluded(q, r) || excludedLine != null && (r == excludedLine || r.back == excludedLine);
    }

    private static Leg walk(Point a, Point b, int minutes) {
        Leg walk = new Leg();
        walk.a = a;
        walk.b = b;
        walk.minutes = minutes;
        return walk;
    }

    private static int walkMinutes(Point a, Point b) {
        return (int) Math.max(1, Math.ceil(Network.metres(a.x, a.y, b.x, b.y) / WALK_METRES_PER_MINUTE));
    }

    /**
     * Times the walks, keeps the trips no other leaves later and arrives earlier than, and picks
     * calcNumberOfTrips around the asked time (one on the other side unless calcOneDirection).
     */
    private List<Trip> choose() {
        List<Trip> trips = new ArrayList<Trip>();
        for (Trip t : found) {
            timeWalks(t);
            if (!t.walkOnly() || !"0".equals(q.get("calcMonoTrip"))) {
                trips.add(t);
            }
        }
        trips.removeIf(a -> trips.stream().anyMatch(b -> b != a && better(b, a, trips)));
        trips.sort(Comparator.comparing(Trip::dep).thenComparing(Trip::arr));
        int n = q.num("calcNumberOfTrips", 4);
        boolean both = q.get("calcOneDirection") == null;
        List<Trip> before = new ArrayList<Trip>();
        List<Trip> after = new ArrayList<Trip>();
        for (Trip t : trips) {
            if (arrival ? t.arr().isAfter(time) : !t.dep().isBefore(time)) {
                after.add(t);
            } else {
                before.add(t);
            }
        }
        List<Trip> result = new ArrayList<Trip>();
        if (arrival) {
            result.addAll(before.subList(Math.max(0, before.size() - n), before.size()));
            if (both && !after.isEmpty()) {
                result.add(after.get(0));
            }
        } else {
            if (both && !before.isEmpty()) {
                result.add(before.get(before.size() - 1));
            }
            result.addAll(after.subList(0, Math.min(after.size(), n - result.size())));
        }
        return result;
    }

    /** b leaves no earlier and arrives no later than a, and is strictly better or first of equals. */
    private static boolean better(Trip b, Trip a, List<Trip> all) {
        if (b.dep().isBefore(a.dep()) || b.arr().isAfter(a.arr())) {
            return false;
        }
        if (b.dep().isAfter(a.dep()) || b.arr().isBefore(a.arr())) {
            return true;
        }
        if (b.legs.size() != a.legs.size()) {
            return b.legs.size() < a.legs.size();
        }
        return all.indexOf(b) < all.indexOf(a);
    }

    /** Walks before the first ride end when it leaves; the others start when the last leg ends. */
    private void timeWalks(Trip t) {
        int first = 0;
        while (first < t.legs.size() && t.legs.get(first).run == null) {
            first++;
        }
        LocalDateTime at = first < t.legs.size() ? t.legs.get(first).dep : arrival ? time : time.plusMinutes(total(t));
        for (int k = first - 1; k >= 0; k--) {
            t.legs.get(k).arr = at;
            at = at.minusMinutes(t.legs.get(k).minutes);
            t.legs.get(k).dep = at;
        }
        for (int k = first + 1; k < t.legs.size(); k++) {
            Leg l = t.legs.get(k);
            if (l.run == null) {
                // a walk from the via stop leaves after the dwell time there
                l.dep = t.legs.get(k - 1).arr.plusMinutes(l.a.isStop() && l.a.stop == via ? dwell : 0);
                l.arr = l.dep.plusMinutes(l.minutes);
            }
        }
    }

    private static int total(Trip t) {
        int minutes = 0;
        for (Leg l : t.legs) {
            minutes += l.minutes;
        }
        return minutes;
    }

    private void leg(Xml x, Leg l) {
        String fmt = q.get("coordOutputFormat");
        x.o("l").e("realtime", 0).o("ps");
        point(x, l.a, l.dep, fmt);
        point(x, l.b, l.arr, fmt);
        x.c();
        if (l.run == null) {
            int mot = l.a.isStop() && l.b.isStop() && !l.a.id.equals(origin.id) && !l.b.id.equals(destination.id) ? 99 : 100;
            x.o("m").e("n", "Fussweg").e("nu", "").e("des", l.b.name).e("co", mot).e("ty", mot).c();
            x.e("pt", Network.coord(l.a.x, l.a.y, fmt, ",") + " " + Network.coord(l.b.x, l.b.y, fmt, ","));
        } else {
            JourneyPlanner.mot(x, l.run.route);
            StringBuilder path = new StringBuilder();
            for (int k = l.i; k <= l.j; k++) {
                Stop s = l.run.route.stops.get(k);
                path.append(k == l.i ? "" : " ").append(Network.coord(s.x, s.y, fmt, ","));
            }
            x.e("pt", path).o("pss");
            for (int k = l.i; k <= l.j; k++) {
                x.e("s", JourneyPlanner.passed(l.run, k, fmt));
            }
            x.c();
            jp.notes(x, l.run.route, l.run.day);
        }
        x.c();
    }

    private void point(Xml x, Point p, LocalDateTime at, String fmt) {
        x.o("p").e("n", p.name).o("r").e("id", p.id).e("pc", jp.net.place).e("c", Network.coord(p.x, p.y, fmt, ",")).c()
                .o("st").e("da", at.format(JourneyPlanner.DATE)).e("t", at.format(JourneyPlanner.TIME)).c();
        // a stop with a stop map links its page (stopmaps/<stop id>.html of the journey planner)
        if (p.isStop() && p.stop.stopMap) {
            x.o("lis").o("lk").e("n", "Umgebungsplan").e("ty", "SM").e("hr", p.id + ".html").c().c();
        }
        x.c();
    }
}

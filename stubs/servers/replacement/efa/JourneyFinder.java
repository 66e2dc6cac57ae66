/*
 * Replaces the journey finder that the trip companion's vehicle check asks (POST /FIND_JOURNEYS,
 * FindJourneysRequestJSON): the body names the device's recent positions (Coordinates, [x, y] in
 * the app's map system MRCV, newest first) with their times (DataTimestamps, "/Date(ms)/"). It
 * answers, from the runs of network.txt, the runs that were near every position at its time, as a
 * JSON array of JourneyIdentifier, LineText, LineDirection and MatchQuality (1000 minus the mean
 * distance in metres; runs more than MAX_METRES away at any position are left out).
 */
package replacement.efa;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import replacement.StubServers;

public final class JourneyFinder implements HttpHandler {

    static final double MAX_METRES = 300;

    final Network net = Network.load();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("/FIND_JOURNEYS")) {
            StubServers.send(exchange, 404, "text/plain", "no such service", "UTF-8");
            return;
        }
        JsonObject body = JsonParser.parseString(new String(StubServers.readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray coords = body.getAsJsonArray("Coordinates");
        JsonArray times = body.getAsJsonArray("DataTimestamps");
        JsonArray answer = new JsonArray();
        for (Network.Route r : net.routes) {
            LocalDateTime first = time(times.get(0).getAsString());
            for (LocalDateTime day = first.minusDays(1); !day.isAfter(first); day = day.plusDays(1)) {
                for (Network.Run run : Network.runs(r, day.toLocalDate())) {
                    double sum = 0;
                    for (int i = 0; i < coords.size() && sum >= 0; i++) {
                        double[] at = position(run, time(times.get(i).getAsString()));
                        double d = at == null ? -1 : Network.metres(at[0], at[1],
                                coords.get(i).getAsJsonArray().get(0).getAsDouble(), coords.get(i).getAsJsonArray().get(1).getAsDouble());
                        sum = d < 0 || d > MAX_METRES ? -1 : sum + d;
                    }
                    if (sum >= 0 && coords.size() > 0) {
                        JsonObject j = new JsonObject();
                        j.addProperty("JourneyIdentifier", r.id + ":" + run.day.format(JourneyPlanner.DATE) + ":" + run.run);
                        j.addProperty("LineText", r.name);
                        j.addProperty("LineDirection", r.dest().name);
                        j.addProperty("MatchQuality", (int) Math.round(1000 - sum / coords.size()));
                        answer.add(j);
                    }
                }
            }
        }
        StubServers.send(exchange, 200, "application/json", answer.toString(), "UTF-8");
    }

    /** "/Date(ms)/" in this machine's time zone, as the journey planner reads its times. */
    static LocalDateTime time(String json) {
        long ms = Long.parseLong(json.substring(json.indexOf('(') + 1, json.indexOf(')')));
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault());
    }

    /** Where the run is at that time: at a stop while it waits, else between two stops; null off its way. */
    static double[] position(Network.Run run, LocalDateTime t) {
        for (int i = 0; i + 1 < run.route.stops.size(); i++) {
            LocalDateTime a = run.at(i);
            LocalDateTime b = run.at(i + 1);
            if (!t.isBefore(a) && !t.isAfter(b)) {
                double f = (double) ChronoUnit.SECONDS.between(a, t) / ChronoUnit.SECONDS.between(a, b);
                Network.Stop s = run.route.stops.get(i);
                Network.Stop e = run.route.stops.get(i + 1);
                return new double[] {s.x + f * (e.x - s.x), s.y + f * (e.y - s.y)};
            }
        }
        return null;
    }
}

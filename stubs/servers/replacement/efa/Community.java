/*
 * Replaces the community server for disruption reports (JSON by POST, gaps/efa.md section 3) that
 * MdvAppConfig names as MobileCommunity_Disruptions_BaseUrl (community.transit-network.example):
 * registerUserId, showReports, createReport, createRating and reportAbuse. Users, reports,
 * ratings and abuse reports are kept in memory; a report lives two hours.
 */
package replacement.efa;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import replacement.StubServers;

public final class Community implements HttpHandler {

    static final int OK = 0;
    static final int UNKNOWN_REPORT = 5;
    static final int INVALID = 7;
    static final int UNKNOWN_USER = 14;
    static final int RATING_UPDATED = 23;
    /** Bit 1: free text; attachments (bit 2) are not taken. */
    static final int PERMITS = 1;
    static final int ABUSE_LIMIT = 3;
    static final long LIFETIME = 2 * 60 * 60 * 1000L;
    static final List<String> CONTENTS = Arrays.asList("EARLY", "SLIGHTLY_DELAYED", "HEAVILY_DELAYED", "CANCELED");

    static final class Report {
        int id;
        String content;
        String creator;
        JsonArray references = new JsonArray();
        long created = System.currentTimeMillis();
        final Map<String, Float> ratings = new HashMap<String, Float>();
        final Set<String> abuse = new HashSet<String>();

        /** The creator counts as one confirming rating. */
        float liability() {
            float sum = 1;
            for (float v : ratings.values()) {
                sum += v;
            }
            return sum / (1 + ratings.size());
        }
    }

    private final Set<String> users = new HashSet<String>();
    private final Map<Integer, Report> reports = new LinkedHashMap<Integer, Report>();
    private int nextId = 1;

    /** The running server, for withdrawReports. */
    private static Community running;

    public Community() {
        running = this;
    }

    /** Withdraws every report: a test's reports would otherwise show on the next test's disruption pages. */
    public static void withdrawReports() {
        synchronized (running) {
            running.reports.clear();
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        JsonObject in;
        try {
            in = JsonParser.parseString(new String(StubServers.readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            in = new JsonObject();
        }
        String user = text(in, "UserId");
        Report report = in.has("ReportId") ? reports.get(in.get("ReportId").getAsInt()) : null;
        reports.values().removeIf(r -> r.created + LIFETIME < System.currentTimeMillis());
        JsonObject out = new JsonObject();
        int code = OK;
        if (name.equals("registerUserId")) {
            code = user.isEmpty() ? INVALID : OK;
            if (code == OK) {
                users.add(user);
            }
        } else if (!users.contains(user)) {
            code = UNKNOWN_USER;
        } else if (name.equals("showReports")) {
            JsonArray list = new JsonArray();
            for (Report r : reports.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("Id", r.id);
                o.addProperty("Content", r.content);
                o.addProperty("Liability", r.liability());
                o.addProperty("Creator", r.creator.equals(user));
                o.add("References", r.references);
                list.add(o);
            }
            out.add("Reports", list);
        } else if (name.equals("createReport")) {
            if (!CONTENTS.contains(text(in, "Content")) || !in.has("References")) {
                code = INVALID;
            } else {
                Report r = new Report();
                r.id = nextId++;
                r.content = text(in, "Content");
                r.creator = user;
                for (JsonElement e : in.getAsJsonArray("References")) {
                    JsonObject ref = new JsonObject();
                    ref.addProperty("Type", text(e.getAsJsonObject(), "Type"));
                    ref.addProperty("Data", text(e.getAsJsonObject(), "Data"));
                    r.references.add(ref);
                }
                reports.put(r.id, r);
                out.addProperty("ReportId", r.id);
            }
        } else if (name.equals("createRating") || name.equals("reportAbuse")) {
            if (report == null) {
                code = UNKNOWN_REPORT;
            } else if (name.equals("createRating")) {
                code = report.ratings.put(user, in.has("Value") ? in.get("Value").getAsFloat() : 0) == null ? OK : RATING_UPDATED;
            } else if (report.abuse.add(user) && report.abuse.size() >= ABUSE_LIMIT) {
                reports.remove(report.id);
            }
        } else {
            StubServers.send(exchange, 404, "text/plain", "unknown request " + path, "UTF-8");
            return;
        }
        out.addProperty("Code", code);
        out.addProperty("Error", code == OK || code == RATING_UPDATED ? "" : code == UNKNOWN_USER ? "Unbekannte Nutzerkennung"
                : code == UNKNOWN_REPORT ? "Unbekannte Meldung" : "Ung\u00fcltige Anfrage");
        if (name.equals("registerUserId") || in.has("Permits")) {
            out.addProperty("Permits", PERMITS);
        }
        StubServers.send(exchange, 200, "application/json", out.toString(), "UTF-8");
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}

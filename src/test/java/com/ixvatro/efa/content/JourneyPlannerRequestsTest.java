/*
 * Runs the app's EFA requests and helpers against the stub servers, with the test itself as every
 * listener. Each callback that ends a request puts one item on the answers queue: the request
 * itself, the word finished, or an aborted or error string with its code. answer() takes the next
 * item and fails on anything else. Helpers are read through their getters once finished arrives.
 * In the parsing cases a request is handed a prepared body through answering() instead of the
 * network, and the queue is then polled for the abort.
 */
package com.ixvatro.efa.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixvatro.MdvCompanion.MdvAppConfig;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.http.linestop.LineStopsRequest;
import com.ixvatro.efa.http.linestop.LineTripStopsRequest;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.http.rop.ROPRequest;
import com.ixvatro.efa.http.timetable.TimetableRequest;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import replacement.StubServers;

/**
 * Each journey-planner request through the app's own request class, configured by MdvAppConfig,
 * to the replacement server, read back against network.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyPlannerRequestsTest implements IHttpListener, DepartureHelper.DepartureListenerListener,
        TripHelper.TripListenerListener {

    /**
     * A thread-safe queue, so callbacks and the test's polling can share it; each answer is taken
     * once.
     */
    private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();

    @BeforeClass
    public static void startServers() throws Exception {
        // Runs once for the class; the servers stay up for every test.
        StubServers.start();
    }

    @Before
    public void installConfig() {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.init(new MdvAppConfig() { });
        GlobalDataManager.getInstance().setContext(context);
        ProfileManager.getInstance(context);
    }

    @Override
    public void onAborted(HttpRequest request) {
        // The return code is part of the string, so a test can check which failure aborted the
        // request, for example aborted followed by ERROR_PARSING.
        answers.add("aborted " + request.getReturnCode());
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        answers.add(request);
    }

    @Override
    public void onNewDeparture(Departure d) {
    }

    @Override
    public void onDepartureError(int errorCode) {
        answers.add("departure error " + errorCode);
    }

    @Override
    public void onDepartureRequestFinished(int routeCount) {
        answers.add("finished");
    }

    @Override
    public void onNewTrip(Trip newTrip) {
    }

    @Override
    public void onTripError(int errorCode) {
        answers.add("trip error " + errorCode);
    }

    @Override
    public void onTripRequestFinished(int resultCode) {
        answers.add("finished");
    }

    /** Waits for the request's answer; an abort or error fails the test. */
    private <T> T answer(T request) throws InterruptedException {
        // The poll waits up to 20 s; a null result means nothing came. Passing null suits the
        // helpers, which answer with finished rather than with the request. An error string
        // matches neither case, and its text becomes the failure message.
        Object answer = answers.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        assertTrue(String.valueOf(answer), answer == request || "finished".equals(answer));
        return request;
    }

    /** A local time yyyyMMdd HHmm as the app's stamp. */
    private static long stamp(String dateTime) throws Exception {
        // Parsed in the default zone, so a string ending in 2200 gives ten at night on that day.
        // time() formats in the same zone, so on a Friday the round trip prints Fri 22:00.
        return new SimpleDateFormat("yyyyMMdd HHmm").parse(dateTime).getTime();
    }

    private static String time(long stamp) {
        // English day names keep expected strings such as Mon 08:00 independent of the default
        // locale.
        return new SimpleDateFormat("EEE HH:mm", Locale.ENGLISH).format(new Date(stamp));
    }

    private static Odv stop(String name, String id) {
        Odv odv = new Odv();
        odv.setAsStop(name, id);
        return odv;
    }

    private static Line line(String efaId) {
        Line line = new Line();
        line.setFromEfaID(efaId);
        return line;
    }

    @Test
    public void stopFinderFindsTheStopsByPartOfTheName() throws Exception {
        StopFinderRequest request = new StopFinderRequest("uni", this);
        request.start();
        answer(request);
        assertEquals(1, request.getPossibleMatches().size());
        Odv match = request.getPossibleMatches().get(0);
        assertEquals("Universität", match.getName());
        assertEquals("60000005", match.getID());
        assertEquals(1719205, match.getCoordX(), 0.5);
    }

    /** Friday night at Hauptbahnhof: the last Bus 30 of the week, then trams only. */
    @Test
    public void departureHelperReadsTheDeparturesOfAStop() throws Exception {
        DepartureHelper helper = new DepartureHelper(RuntimeEnvironment.getApplication(), this);
        helper.requestDepartures(stop("Hauptbahnhof", "60000001"), stamp("20261218 2200"), false);
        answer(null);
        ArrayList<Departure> departures = helper.getDepartures();
        // Twenty departures from ten at night; after the evening's run, the seventh, at index 6,
        // already falls on the next morning at 05:00.
        assertEquals(20, departures.size());
        assertEquals("Fri 22:00", time(departures.get(0).getRealtimeDepartureTime()));
        assertEquals("Stadtpark", departures.get(0).getTowardsText());
        assertEquals("Marktplatz", departures.get(0).getNextStops().get(1).getName());
        int buses = 0;
        for (Departure d : departures) {
            // Departures of means of transport 5 are counted as buses. Each one found must be the
            // 22:20 to Nordfriedhof, and there must be exactly one.
            if (d.getMot() == 5) {
                buses++;
                assertEquals("Fri 22:20", time(d.getRealtimeDepartureTime()));
                assertEquals("Nordfriedhof", d.getTowardsText());
            }
        }
        assertEquals(1, buses);
        assertEquals("Sat 05:00", time(departures.get(6).getRealtimeDepartureTime()));
    }

    @Test
    public void tripHelperFindsTheDirectTram() throws Exception {
        TripHelper helper = new TripHelper(RuntimeEnvironment.getApplication(), this);
        helper.requestTrips(stop("Hauptbahnhof", "60000001"), stop("Stadtpark", "60000004"), stamp("20261214 0800"), false);
        answer(null);
        // One trip before the asked time comes first.
        Trip trip = helper.getTrips().get(1);
        assertEquals(1, trip.getPartialTripCount());
        PartialTrip tram = trip.getPartialTrip(0);
        assertEquals("Mon 08:00", time(tram.getDepartureStamp()));
        assertEquals("Mon 08:09", time(tram.getArrivalStamp()));
        assertEquals("Stadtpark", tram.getDestination().getName());
        assertEquals(4, tram.getPassedStops().size());
    }

    @Test
    public void coordRequestListsTheStopsInTheRadiusNearestFirst() throws Exception {
        // The coordinates are MRCV, as the map name tells the request; 700 is the radius around
        // them.
        Odv here = new Odv(1719005, 6046941);
        here.setMapName("MRCV");
        CoordRequest request = new CoordRequest(here, 700, this, RuntimeEnvironment.getApplication());
        request.addFilter(CoordRequest.TYPE_STOP);
        request.start();
        answer(request);
        ArrayList<String> names = new ArrayList<String>();
        for (Odv odv : request.getFoundMatches()) {
            names.add(odv.getName());
        }
        assertEquals("[Hauptbahnhof, Rathaus, Universität]", names.toString());
    }

    @Test
    public void addInfoRequestReadsTheNotesOfBothTypes() throws Exception {
        AddInfoRequest request = new AddInfoRequest(this);
        request.start();
        answer(request);
        assertEquals(2, request.getNotes().size());
        Note blocking = request.getNotes().get(0);
        assertEquals("Bauarbeiten am Marktplatz", blocking.getHeader());
        assertEquals(2, blocking.getConcernedLines().size());
        assertEquals("Marktplatz", blocking.getConcernedStops().get(0).getName());
        assertEquals("Haltestelle Nordfriedhof verlegt", request.getNotes().get(1).getHeader());
    }

    @Test
    public void ropRequestFindsBothDirectionsOfALine() throws Exception {
        ROPRequest request = new ROPRequest("30", this);
        request.start();
        answer(request);
        assertEquals(2, request.getLines().size());
        Line there = request.getLines().get(0);
        assertEquals("30", there.getNumber());
        assertEquals("Nordfriedhof", there.getDestination());
        assertEquals("Hauptbahnhof - Nordfriedhof", there.getDescription());
        assertEquals("Hauptbahnhof", request.getLines().get(1).getDestination());
    }

    @Test
    public void lineStopsRequestReadsTheStopsOfALine() throws Exception {
        LineStopsRequest request = new LineStopsRequest(line("bsp:02030::H:j"), true, this);
        request.start();
        answer(request);
        ArrayList<String> names = new ArrayList<String>();
        for (Odv odv : request.getLine().getLineStopSequence().getStops()) {
            // The stops of the network have no platforms: the server sends an empty one.
            names.add(odv.getNameWithoutPlatform());
        }
        assertEquals("[Hauptbahnhof, Universität, Nordfriedhof]", names.toString());
        assertEquals("Hauptbahnhof - Nordfriedhof", request.getLine().getLineStopSequence().getDescription());
    }

    /** The document the link names says the bus runs Monday to Friday. */
    @Test
    public void timetableRequestLinksTheTimetableDocument() throws Exception {
        TimetableRequest request = new TimetableRequest(this);
        request.setLine(line("bsp:02030::H:j"));
        request.start();
        answer(request);
        assertEquals("http://jp.transit-network.example/efa/ttb/bsp_02030__H_j.pdf", request.getTimetableLink());
        // The link is then fetched from the stub server. ISO-8859-1 maps each byte to one char, so
        // the raw PDF can be searched for text without decoding errors.
        InputStream in = new URL(request.getTimetableLink()).openStream();
        String pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        in.close();
        assertTrue(pdf, pdf.contains("(Bus 30 Richtung Nordfriedhof - Fahrplan, Mo Di Mi Do Fr)"));
        // Bracketed strings are PDF text literals, searched for exactly as they stand in the file.
        assertTrue(pdf, pdf.contains("(05: 20 50)"));
    }

    /** The trip's stop times are given as the server's JSON answer; the line's stops come from the server. */
    @Test
    public void lineTripStopsTakeTheRealtimeOfEachDelay() throws Exception {
        PartialTrip trip = new PartialTrip();
        trip.setLine(line("bsp:02030::H:j"));
        LineTripStopsRequest request = new LineTripStopsRequest(trip, null, this);
        final String json = "{\"stopSeq\":["
                + "{\"name\":\"Hauptbahnhof\",\"ref\":{\"id\":\"60000001\",\"arrDateTime\":\"20261214 08:00\",\"arrDelay\":\"0\"}},"
                + "{\"name\":\"Universität\",\"ref\":{\"id\":\"60000005\",\"arrDateTime\":\"20261214 08:05\",\"arrDelay\":\"3\"}}]}";
        // The JSON is handed in as if it had been received, so no request goes out; answer then
        // expects the request itself on the queue.
        request.onResponseReceived(answering(json.getBytes(StandardCharsets.UTF_8)));
        answer(request);
        assertEquals("Mon 08:00", time(request.getStopSequence().get(0).getRealTime()));
        // Realtime is the arrival time plus its delay in minutes: 08:00 + 0 stays 08:00, and 08:05
        // + 3 gives 08:08.
        assertEquals("Mon 08:08", time(request.getStopSequence().get(1).getRealTime()));
    }

    /** The server's trip answer broken off half way is a parse error, not the trips of its first half. */
    @Test
    public void aTripAnswerThatBreaksOffIsReportedAsFailed() throws Exception {
        TripRequest whole = new TripRequest(stop("Hauptbahnhof", "60000001"), stop("Stadtpark", "60000004"), this);
        whole.setCalcTime(stamp("20261214 0800"), false);
        whole.start();
        // A real request is made first, only to get a complete answer body; its bytes are then cut
        // to the first half, for example 1001 bytes to 500.
        answer(whole);
        byte[] half = Arrays.copyOf(whole.getResponse(), whole.getResponse().length / 2);
        TripRequest request = new TripRequest(this);
        // A fresh request gets only the listener and is set active before the half body is handed
        // in. The queue must then hold the abort with ERROR_PARSING, not a result.
        request.setActive(true);
        request.onResponseReceived(answering(half));
        assertEquals("aborted " + HttpRequest.ERROR_PARSING, answers.poll(20, TimeUnit.SECONDS));
    }

    /** The server's departures answer broken off half way is a parse error, not the departures of its first half. */
    @Test
    public void aDeparturesAnswerThatBreaksOffIsReportedAsFailed() throws Exception {
        DepartureRequest request = new DepartureRequest(stop("Hauptbahnhof", "60000001"), this);
        request.setDepartureTime(stamp("20261218 2200"));
        // The answer comes straight from the URL the request itself would ask for, fetched outside
        // the request.
        byte[] half = firstHalfOfTheAnswer(request.generateUrl());
        request.setActive(true);
        request.onResponseReceived(answering(half));
        assertEquals("aborted " + HttpRequest.ERROR_PARSING, answers.poll(20, TimeUnit.SECONDS));
    }

    /** The server's stop finder answer broken off half way is reported as aborted, not as its first matches. */
    @Test
    public void aStopFinderAnswerThatBreaksOffIsReportedAsAborted() throws Exception {
        StopFinderRequest request = new StopFinderRequest("uni", this);
        byte[] half = firstHalfOfTheAnswer(request.generateUrl());
        // Unlike the two cases above, this request is not set active, and any abort code passes.
        request.onResponseReceived(answering(half));
        Object answer = answers.poll(20, TimeUnit.SECONDS);
        assertTrue(String.valueOf(answer), String.valueOf(answer).startsWith("aborted"));
    }

    /** A finished request whose answer is the bytes. */
    private static HttpRequest answering(byte[] body) {
        // run does nothing, so nothing touches the network; getInputStream builds a new stream
        // over the same bytes on each call.
        return new HttpRequest() {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(body);
            }

            @Override
            public void run() {
            }
        };
    }

    /** The first half of the server's answer at the address. */
    private static byte[] firstHalfOfTheAnswer(String url) throws Exception {
        // try-with-resources closes the stream; the first length / 2 bytes are kept.
        try (InputStream in = new URL(url).openStream()) {
            byte[] whole = in.readAllBytes();
            return Arrays.copyOf(whole, whole.length / 2);
        }
    }
}

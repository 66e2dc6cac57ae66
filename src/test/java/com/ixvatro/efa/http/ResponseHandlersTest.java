/*
 * Feeds hand-written journey-planner answers to the departure, coordinate and timetable XML
 * handlers through parse, then checks what each one produced. The XML handlers fill the list given
 * to their constructor or keep a file URL while HttpRequest.parseXmlResponse drives them. The GIS
 * test instead feeds a cut-off JSON answer and watches which listener callbacks fire.
 */
package com.ixvatro.efa.http;

import static org.junit.Assert.assertEquals;

import com.ixvatro.MdvCompanion.MdvAppConfig;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.gis.json.GISVectorJSONRequest;
import com.ixvatro.efa.http.coord.CoordResponseHandler;
import com.ixvatro.efa.http.departure.DepartureResponseHandler;
import com.ixvatro.efa.http.timetable.TimetableResponseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Journey-planner answers read by the response handlers. */
@RunWith(RobolectricTestRunner.class)
public class ResponseHandlersTest {

    @Before
    public void installConfig() {
        AppConfig.init(new MdvAppConfig() { });
    }

    private static void parse(String xml, org.xml.sax.ContentHandler handler) {
        // The XML is encoded as UTF-8 bytes, the form parseXmlResponse takes, and the handler
        // receives the resulting SAX events.
        HttpRequest.parseXmlResponse(xml.getBytes(StandardCharsets.UTF_8), handler);
    }

    /** A departure without a realtime date keeps its own day, not the one of the departure before. */
    @Test
    public void aRealtimeDateCountsOnlyForItsOwnDeparture() {
        ArrayList<Departure> departures = new ArrayList<Departure>();
        // The first departure carries rda 20261214 and the second has none, so the second's
        // realtime date has to come from its own da 20261215 instead of the value left over from
        // the first.
        parse("<efa><dps>"
                + "<dp><st><da>20261214</da><t>2350</t><rda>20261214</rda><rt>2352</rt></st></dp>"
                + "<dp><st><da>20261215</da><t>0005</t><rt>0007</rt></st></dp>"
                + "</dps></efa>", new DepartureResponseHandler(departures));
        assertEquals(DateTimeHelper.getStamp(20261215, 5), departures.get(1).getRealtimeDepartureTime());
    }

    /** A stop whose extended id has an empty platform part is found, and so is the stop after it. */
    @Test
    public void aStopWithoutPlatformInItsIdIsFoundWithTheStopsAfterIt() {
        ArrayList<Odv> stops = new ArrayList<Odv>();
        // The first id is a bar-separated extended form whose last part is empty, and only the
        // part before the first bar is expected as the stop ID.
        parse("<efa><ci><pis>"
                + "<pi><de>Hauptbahnhof</de><ty>STOP</ty><id>60000001|1|</id></pi>"
                + "<pi><de>Rathaus</de><ty>STOP</ty><id>60000002</id></pi>"
                + "</pis></ci></efa>", new CoordResponseHandler(stops, null, RuntimeEnvironment.getApplication()));
        assertEquals(2, stops.size());
        assertEquals("60000001", stops.get(0).getID());
        assertEquals("Rathaus", stops.get(1).getName());
    }

    @Test
    public void theTimetableDocumentIsFoundAfterOtherEntriesOfItsList() {
        TimetableResponseHandler handler = new TimetableResponseHandler();
        // The ti element comes before ur inside the same dl, and only the ur text is expected
        // back, unchanged.
        parse("<efa><dl><ti>Bus 30</ti><ur>ttb/bsp_02030__H_j.pdf</ur></dl></efa>", handler);
        assertEquals("ttb/bsp_02030__H_j.pdf", handler.getFileURL());
    }

    /** Streets and areas of an answer that breaks off are not reported as the answer. */
    @Test
    public void aBrokenGisAnswerIsNotReportedAsReceived() {
        // Collects the names of the listener callbacks in the order they fire.
        final ArrayList<String> told = new ArrayList<String>();
        GISVectorJSONRequest request = new GISVectorJSONRequest("cell", 0, 0, 1000, 1000, new IHttpListener() {
            @Override
            public void onAborted(HttpRequest request) {
                told.add("aborted");
            }

            @Override
            public void onContentUpdate(HttpRequest request) {
            }

            @Override
            public void onResponseReceived(HttpRequest request) {
                told.add("received");
            }
        });
        request.setActive(true);
        // The answer is handed over directly through a stub request whose stream breaks off inside
        // a string; its run does nothing.
        request.onResponseReceived(new HttpRequest() {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream("[{\"t\":\"STREETNAME\",\"l\":\"Bahnhofstra".getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public void run() {
            }
        });
        // "[]" means that neither onResponseReceived nor onAborted was called.
        assertEquals("[]", told.toString());
    }
}

/*
 * Checks the URLs that five request types build under an STVG app configuration, by calling
 * generateUrl and matching substrings, with the URL as the failure message. installConfig runs
 * before each test and sets the config, the Robolectric application context and the profile
 * manager, which the requests read while building their URLs.
 */
package com.ixvatro.efa.http;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixvatro.STVGCompanion.STVGAppConfig;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.http.servinglines.ServingLinesRequest;
import com.ixvatro.efa.http.timetable.TimetableRequest;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;

/** The request URLs of the STVG app, whose config adds parameters of its own. */
@RunWith(RobolectricTestRunner.class)
public class RequestUrlsTest {

    @Before
    public void installConfig() {
        Context context = RuntimeEnvironment.getApplication();
        // The empty braces make an anonymous subclass, and a new instance goes to AppConfig.init
        // before every test.
        AppConfig.init(new STVGAppConfig() { });
        GlobalDataManager.getInstance().setContext(context);
        // Called only for its effect; the returned instance is not used.
        ProfileManager.getInstance(context);
    }

    @Test
    public void departuresAfterMidnightAskForTheTimeInFourDigits() throws Exception {
        Odv stop = new Odv();
        stop.setAsStop("Hauptbahnhof", "60000001");
        DepartureRequest request = new DepartureRequest(stop, null);
        // The time is parsed in the default time zone, and 00:45 must come back padded to four
        // digits as 0045, with the date still 20261214.
        request.setDepartureTime(new SimpleDateFormat("yyyyMMdd HHmm").parse("20261214 0045").getTime());
        String url = request.generateUrl();
        // The & on both sides makes the match cover whole parameters, so a value such as 00450
        // would not pass.
        assertTrue(url, url.contains("&itdTime=0045&itdDate=20261214&"));
    }

    @Test
    public void servingLinesAfterMidnightAskForTheTimeInFourDigits() throws Exception {
        Odv stop = new Odv();
        stop.setAsStop("Hauptbahnhof", "60000001");
        ServingLinesRequest request = new ServingLinesRequest(stop, null);
        request.setDepartureTime(new SimpleDateFormat("yyyyMMdd HHmm").parse("20261214 0045").getTime());
        String url = request.generateUrl();
        assertTrue(url, url.contains("itdTime=0045&itdDate=20261214&"));
    }

    @Test
    public void aStopsOnlySearchKeepsTheConfiguredParametersApart() {
        StopFinderRequest request = new StopFinderRequest("Rathaus", null);
        request.setRequestOnlyStops(true);
        String url = request.generateUrl();
        // The filter parameter and the configured useHouseNumberList must arrive as two
        // parameters, each joined by its own &.
        assertTrue(url, url.contains("&anyObjFilter_sf=2&useHouseNumberList=1&"));
    }

    @Test
    public void aTimetableRequestCarriesTheConfiguredParameters() {
        Line line = new Line();
        line.setFromEfaID("bsp:02030::H:j");
        TimetableRequest request = new TimetableRequest(null);
        request.setLine(line);
        String url = request.generateUrl();
        // Both configured parameters must close the URL, in this order.
        assertTrue(url, url.endsWith("&printMacro=true&noCache=1"));
    }

    @Test
    public void aTripAskedWithAViaGoesByTheVia() {
        Odv origin = new Odv();
        origin.setAsStop("Hauptbahnhof", "60000001");
        Odv via = new Odv();
        via.setAsStop("Rathaus", "60000002");
        Odv destination = new Odv();
        destination.setAsStop("Stadtpark", "60000004");
        TripRequest request = new TripRequest(origin, destination, Arrays.asList(via), null);
        String url = request.generateUrl();
        // The single via's stop ID, not its name, is expected as name_via1.
        assertTrue(url, url.contains("&name_via1=60000002&"));
    }
}

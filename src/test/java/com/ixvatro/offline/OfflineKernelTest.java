/*
 * Runs the offline departure search, the latest-trip evaluation and the line search's trip check
 * against the data in assets offline, and decodes single connection records and service calendars.
 * loadData fills the DataManager singleton before every test. Dates and times go in as ints such
 * as 20261218 and 2230, getMillis turns them into milliseconds, and getDate and getTime turn
 * results back. The evaluator tests set service restrictions for a time before asking the
 * evaluator, or a search built on it, about trips.
 */
package com.ixvatro.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.ConnectionInfo;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.ServiceRestrictions;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.kernel.Kernel;
import com.ixvatro.offline.lineGraphSearch.LineVertexSearch;
import com.ixvatro.offline.pathRanking.PathEvaluator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The calendar rules of the departure search, on the data shipped in assets/offline. */
@RunWith(RobolectricTestRunner.class)
public class OfflineKernelTest {

    private static final int HAUPTBAHNHOF = 60000001;
    private static final int MARKTPLATZ = 60000003;
    private static final int UNIVERSITAET = 60000005;
    private static final int NORDFRIEDHOF = 60000008;
    private static final short TRAM_1 = 2;
    private static final short BUS_30 = 6;

    private final DataManager data = DataManager.getInstance();

    @Before
    public void loadData() throws Exception {
        data.loadData(RuntimeEnvironment.getApplication(), "offline/");
    }

    private ArrayList<FirstDepartures.Departure> departures(int date, int time) throws Exception {
        // Searches from Hauptbahnhof for up to 10 departures from the given day and time.
        return Kernel.getInstance().searchDepartures(data.getStop(HAUPTBAHNHOF), data.getMillis(date, time), 10);
    }

    @Test
    public void departuresAfterMidnightFollowTheNextDaysCalendar() throws Exception {
        // Friday night: Bus 30 runs Monday to Friday, so Saturday morning has trams only.
        ArrayList<FirstDepartures.Departure> result = departures(20261218, 2230);
        // Ten departures from 22:30 reach past midnight; only those dated 20261219 are checked, so
        // Friday's late buses may still appear.
        assertEquals(10, result.size());
        for (FirstDepartures.Departure dep : result) {
            if (data.getDate(dep.departureTime) == 20261219) {
                assertFalse("bus on Saturday", "30".equals(data.getLine(dep.lineID).name));
            }
        }
    }

    @Test
    public void noDeparturesBeyondTheLastValidDayAfterAnEarlierSearch() throws Exception {
        // The result of this first search is dropped; it only precedes the search that is checked.
        departures(20301230, 2230);
        ArrayList<FirstDepartures.Departure> result = departures(20301231, 2230);
        // Ten are asked for but three are expected, all still on 20301231, so the search must not
        // fill the list from a later day.
        assertEquals(3, result.size());
        for (FirstDepartures.Departure dep : result) {
            assertEquals(20301231, data.getDate(dep.departureTime));
        }
    }

    @Test
    public void departuresOfSeveralStopsAreMerged() throws Exception {
        // Tram 2 stops at Universitaet only, so its departures show that both stops were searched.
        Stop[] stops = { data.getStop(HAUPTBAHNHOF), data.getStop(UNIVERSITAET) };
        // The array overload searches both stops from one start time and returns one list of ten.
        ArrayList<FirstDepartures.Departure> result = Kernel.getInstance().searchDepartures(stops, data.getMillis(20261214, 2230), 10);
        assertNotNull(result);
        assertEquals(10, result.size());
        boolean tram2 = false;
        for (FirstDepartures.Departure dep : result) {
            tram2 |= "2".equals(data.getLine(dep.lineID).name);
        }
        assertTrue("no departure from Universitaet", tram2);
    }

    @Test
    public void latestTripArrivesAsLateAsTheGivenTimeAllows() throws Exception {
        // Tram 1 runs every 15 minutes and takes 6 minutes from Hauptbahnhof to Marktplatz.
        PathEvaluator eval = new PathEvaluator();
        long noon = data.getMillis(20261214, 1200);
        eval.setServiceRestrictionsForTime(noon);
        FirstDepartures.Trip trip = eval.determineLatestPossibleTrip(data.getStop(HAUPTBAHNHOF), data.getLine(TRAM_1), data.getStop(MARKTPLATZ), noon);
        // Noon is the limit: the 12:00 tram would reach Marktplatz at 12:06, too late, so the
        // latest is the 11:45 tram arriving at 11:51.
        assertNotNull(trip);
        assertEquals(1145, data.getTime(trip.departureTime));
        assertEquals(1151, data.getTime(trip.arrivalTime));
    }

    /** The line search's trip check, which decides whether a line can take a path on. */
    private static class TripCheck extends LineVertexSearch {
        TripCheck(PathEvaluator eval) {
            super(eval, false);
        }

        boolean possible(int origin, short line, int destination) {
            return isTripPossible(origin, line, destination);
        }
    }

    @Test
    public void aTripThatOnlyRunsTomorrowIsFoundWhenTheWindowReachesIntoTomorrow() throws Exception {
        // Bus 30 runs Monday to Friday; its first bus leaves Hauptbahnhof at 5:20.
        PathEvaluator eval = new PathEvaluator();
        long sundayNight = data.getMillis(20261220, 2300);
        eval.setServiceRestrictionsForTime(sundayNight);
        TripCheck check = new TripCheck(eval);
        // The window from Sunday 23:00 to Monday 6:00 holds the 5:20 bus, so a trip exists.
        check.setTimeWindow(sundayNight, data.getMillis(20261221, 600));
        assertTrue(check.possible(HAUPTBAHNHOF, BUS_30, UNIVERSITAET));
        // Ending the window at 5:00 leaves the first bus outside it.
        check.setTimeWindow(sundayNight, data.getMillis(20261221, 500));
        assertFalse(check.possible(HAUPTBAHNHOF, BUS_30, UNIVERSITAET));
        // Monday's buses are no trips on Sunday afternoon.
        long sundayNoon = data.getMillis(20261220, 1200);
        // Restrictions are set again for the new time before the window moves to Sunday 12:00 to
        // 14:00, which holds no weekday bus.
        eval.setServiceRestrictionsForTime(sundayNoon);
        check.setTimeWindow(sundayNoon, data.getMillis(20261220, 1400));
        assertFalse(check.possible(HAUPTBAHNHOF, BUS_30, UNIVERSITAET));
    }

    @Test
    public void aStopServedOnlyTomorrowIsSearchedWhenTheWindowReachesIntoTomorrow() throws Exception {
        // Only Bus 30, Monday to Friday, stops at Nordfriedhof.
        PathEvaluator eval = new PathEvaluator();
        long sundayNight = data.getMillis(20261220, 2300);
        eval.setServiceRestrictionsForTime(sundayNight);
        TripCheck search = new TripCheck(eval);
        search.setTimeWindow(sundayNight, data.getMillis(20261221, 600));
        try {
            // Any other error key, or no exception at all, passes; only DestinationNotServed
            // fails, as that would show Nordfriedhof was skipped for lack of service on the start
            // day.
            search.search(data.getStop(HAUPTBAHNHOF), data.getStop(NORDFRIEDHOF), new ArrayList(), true);
        } catch (MobileOfflineJPException e) {
            assertNotEquals("Kernel.Error.DestinationNotServed", e.getErrorKey());
        }
    }

    private static ConnectionInfo connectionInfoWithFlags(int flags) throws Exception {
        // A zeroed 19-byte record whose last byte holds the given flags; the cast keeps only the
        // low 8 bits of flags.
        byte[] record = new byte[19];
        record[18] = (byte) flags;
        ConnectionInfo info = new ConnectionInfo();
        info.deserialize(record, 0);
        return info;
    }

    @Test
    public void aChangeOfModeDoesNotClaimEnoughInterchangeTime() throws Exception {
        // Only the change-of-mode bit is set here.
        assertFalse(connectionInfoWithFlags(ConnectionInfo.CHANGE_OF_MOT).isEnoughTimeEvenWithoutGuarantee());
    }

    @Test
    public void aGuaranteedConnectionIsNotTakenForKeepingSeated() throws Exception {
        // Only the guaranteed-connection bit is set here.
        assertFalse(connectionInfoWithFlags(ConnectionInfo.GUARANTEED_CONNECTION).isKeepSitting());
    }

    @Test
    public void aDayBeforeTheStartsDayOfMonthIsReadFromTheMonthBefore() {
        // Start 10 January: the second int covers 10 February to 9 March, so 5 March is its bit 24.
        ServiceRestrictions restrictions = new ServiceRestrictions();
        // Traced: 10 to 29 February 2024 are bits 0 to 19, since 2024 is a leap year, so 1 March
        // is bit 20 and 5 March is bit 24; the first and third ints stay 0.
        restrictions.validity = new int[] { 0, 1 << 24, 0 };
        assertTrue(restrictions.isValidOnDate(20240305, 20240110));
    }
}

/*
 * Runs the offline departures flow end to end. The test is the listener for both the stop
 * suggestion index and the departure calculation, and each used callback puts its answer into one
 * blocking queue. next() takes the answers in arrival order, waiting up to 20 seconds each, so the
 * test reads suggestions, departure lists and error codes one after another.
 */
package com.ixvatro.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.offline.calculation.OfflineDepartureCalculation;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.kernel.KernelCalculationListener;
import com.ixvatro.offline.odvSuggest.IndexList;
import com.ixvatro.offline.odvSuggest.OdvSuggestListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The offline departures page's calls: the stop by part of its name, then its departures. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDeparturesTest implements OdvSuggestListener, KernelCalculationListener {

    /**
     * Holds stops, error codes and result lists alike.
     */
    private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();

    @Override
    public void onOdvSuggestNewMatch(String filterText, Odv newSuggest) {
        answers.add(newSuggest);
    }

    @Override
    public void onOdvSuggestError(String filterText, String errorCode) {
        answers.add(errorCode);
    }

    @Override
    public void onCalculationFinished(int calculationID, ArrayList result) {
        // LinkedBlockingQueue rejects null, so a missing result is queued as the string "null".
        answers.add(result == null ? "null" : result);
    }

    /**
     * Intermediate and updated results are ignored; only the finished calculation is awaited.
     */
    @Override
    public void onIterationResult(int indicator, ArrayList result) {
    }

    @Override
    public void onResultUpdated(int calculationID, ArrayList result) {
    }

    private Object next() throws InterruptedException {
        Object answer = answers.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        return answer;
    }

    @Test
    public void findsAStopByPartOfItsNameAndListsItsNextDepartures() throws Exception {
        DataManager data = DataManager.getInstance();
        data.loadData(RuntimeEnvironment.getApplication(), "offline/");
        IndexList index = new IndexList(RuntimeEnvironment.getApplication(), "offline/", this);
        index.fillInBackground();

        index.setFilterText("bahnh");
        Odv stop = (Odv) next();
        assertEquals("Hauptbahnhof", stop.getName());

        // Monday 22:30 local time: three trams are left that day, the list fills up on Tuesday.
        long local = data.getMillis(20261214, 2230);
        OfflineDepartureCalculation calculation = new OfflineDepartureCalculation(stop, this);
        // getMillis yields the local wall-clock time, so the zone offset is subtracted before the
        // calculation gets it; the checks below add it back before reading date and time.
        calculation.setDepartureTime(local - TimeZone.getDefault().getOffset(local));
        calculation.start();
        ArrayList<FirstDepartures.Departure> departures = (ArrayList<FirstDepartures.Departure>) next();
        // Ten departures: three are left on Monday from 22:30, and the other seven come from
        // Tuesday, 20261215.
        assertEquals(10, departures.size());
        long offset = TimeZone.getDefault().getOffset(local);
        assertEquals(2230, data.getTime(departures.get(0).departureTime + offset));
        assertEquals(20261215, data.getDate(departures.get(9).departureTime + offset));

        index.setFilterText("xyz");
        // A filter that matches no stop answers through onOdvSuggestError with this code.
        assertEquals("Error_NoOdvsFound", next());
    }
}

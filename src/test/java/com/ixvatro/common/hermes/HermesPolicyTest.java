/*
 * Drives Hermes directly with hand-made trips and records what it reports through
 * RecordingHermesCallback. setUp builds a fresh Hermes for each test on an MdvAppConfig, with a
 * one-slot event queue. Each test hands in a trip built by trip(), then moves Hermes along it,
 * either by naming the current event or by giving a position. It then checks the policy's state or
 * the recorded message headers.
 */
package com.ixvatro.common.hermes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.location.Location;

import com.ixvatro.MdvCompanion.MdvAppConfig;
import com.ixvatro.common.hermes.policies.PublicTransportPolicy;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.content.MeansOfTransport;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/** The policy Hermes follows a trip with, as the trip goes on and when a new trip is selected. */
@RunWith(RobolectricTestRunner.class)
public class HermesPolicyTest {

    /** A means of transport below 99: public transport. */
    private static final int TRAM = 4;

    /**
     * Collects each header Hermes sends, in order; the cycling test counts DESTINATION_REACHED in
     * it.
     */
    private final RecordingHermesCallback callback = new RecordingHermesCallback();
    private Hermes hermes;

    @Before
    public void setUp() {
        ProfileManager.getInstance(RuntimeEnvironment.getApplication());
        AppConfig.init(new MdvAppConfig() { });
        // The queue holds at most one event; the tests call Hermes's handlers themselves rather
        // than feeding the queue.
        hermes = new Hermes(GlobalDataManager.getInstance(), new ArrayBlockingQueue<HermesEvent>(1), callback);
    }

    @Test
    public void theVehicleCheckKeepsRunningWhenTheRidePassesAStop() throws Exception {
        // Five events: the start marker at index 0, entering at 1, passing a stop at 2, exiting at
        // 3 and the end marker at 4.
        List<HermesTripEvent> ride = trip(TRAM, TripEvent.Action.ENTER_VEHICLE,
                TripEvent.Action.PASS_THROUGH_STOP, TripEvent.Action.EXIT_VEHICLE);
        hermes.handleNewTrip(new Trip(), ride);
        hermes.newCurrent(ride.get(1));
        // The policy's verifier is private, so a known one is planted by reflection once Hermes
        // stands at the ENTER_VEHICLE event. assertSame then shows that moving on to the passed
        // stop kept that very object, rather than replacing or clearing it.
        Field verifierField = PublicTransportPolicy.class.getDeclaredField("vehicleVerifier");
        verifierField.setAccessible(true);
        VehicleVerifier verifier = new VehicleVerifier();
        verifierField.set(hermes.getPolicy(), verifier);

        hermes.newCurrent(ride.get(2));

        assertSame(verifier, verifierField.get(hermes.getPolicy()));
    }

    @Test
    public void aSecondCycleTripIsToldItsDestinationToo() {
        // Two rounds on one Hermes: each new trip must report its arrival again, so the count has
        // to reach 2, not 1.
        for (int i = 0; i < 2; i++) {
            List<HermesTripEvent> ride = trip(MeansOfTransport.BIKE, TripEvent.Action.CYCLING, TripEvent.Action.CYCLING_ARRIVE);
            hermes.handleNewTrip(new Trip(), ride);
            Location fix = new Location("gps");
            fix.setAccuracy(5);
            // The position given is that of the CYCLING_ARRIVE event at index 2, with a fix of 5 m
            // accuracy.
            hermes.handleAccuratePosUpdate(ride.get(2).getTripEvent().getLocation().copy(), fix, 0);
        }

        assertEquals(2, Collections.frequency(callback.messages, HermesListener.MessageHeaders.DESTINATION_REACHED));
    }

    /** A trip with the given steps by one means of transport, 100 m apart, between its start and end markers. */
    private static List<HermesTripEvent> trip(int mot, TripEvent.Action... steps) {
        List<HermesTripEvent> events = new ArrayList<HermesTripEvent>();
        events.add(new HermesTripEvent(new TripEvent(TripEvent.Action.STARTING_AT)));
        for (int i = 0; i < steps.length; i++) {
            Odv place = new Odv();
            // Step i lies 100 * i units further in x, with y fixed, and comes 60000 ms after the
            // step before it; for example the third step, i = 2, sits at x 1719205.
            place.setCoords(1719005 + 100 * i, 6046941);
            TripEvent step = new TripEvent(place, steps[i]);
            step.setMot(mot);
            step.setTime(4102444800000L + 60000L * i);
            events.add(new HermesTripEvent(step));
        }
        events.add(new HermesTripEvent(new TripEvent(TripEvent.Action.REACHED_DESTINATION)));
        return events;
    }
}

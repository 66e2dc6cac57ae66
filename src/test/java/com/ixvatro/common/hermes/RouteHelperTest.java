/*
 * Feeds RouteHelper.routeCheck a series of distances while the Hermes clock is set by hand, then
 * compares the recorded headers as one string.
 */
package com.ixvatro.common.hermes;

import static org.junit.Assert.assertEquals;

import com.ixvatro.MdvCompanion.MdvAppConfig;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;

/** Leaving the route: when Hermes warns (more than 40 m off), how often, and when it gives the all-clear. */
@RunWith(RobolectricTestRunner.class)
public class RouteHelperTest {

    private final RecordingHermesCallback callback = new RecordingHermesCallback();

    @Test
    public void warnsOnLeavingTheRouteAgainOnlyAfterAMinute() {
        ProfileManager.getInstance(RuntimeEnvironment.getApplication());
        AppConfig.init(new MdvAppConfig() { });
        Hermes hermes = new Hermes(GlobalDataManager.getInstance(), new ArrayBlockingQueue<HermesEvent>(1), callback);
        RouteHelper routeHelper = new RouteHelper(hermes);
        long t = 1000000000L;

        // Trace: 35 stays within 40, so no message; 45 warns; 60 at +30 s is still within the
        // minute, so there is no repeat; 60 at +90 s warns again; 10 gives the all-clear.
        hermes.setTime(0, t);
        routeHelper.routeCheck(35, 5, null);
        routeHelper.routeCheck(45, 5, null);
        hermes.setTime(0, t + 30000);
        routeHelper.routeCheck(60, 5, null);
        hermes.setTime(0, t + 90000);
        routeHelper.routeCheck(60, 5, null);
        routeHelper.routeCheck(10, 5, null);

        // Comparing the whole toString checks order and count together: three headers and nothing
        // else.
        assertEquals("[STATUS_OFF_TRACK, STATUS_OFF_TRACK, STATUS_ON_TRACK_AGAIN]", callback.messages.toString());
    }
}

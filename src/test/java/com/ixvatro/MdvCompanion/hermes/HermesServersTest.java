package com.ixvatro.MdvCompanion.hermes;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.ui.HermesBasicView;
import com.ixvatro.common.hermes.ui.HermesPublicTransportView;
import com.ixvatro.common.hermes.ui.HermesWelcomeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZoneId;
import java.util.Collections;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import replacement.hermes.LogReceiver;

import testsupport.MdvScreens;

/**
 * The trip companion's vehicle check and log upload against their replacements (journey finder,
 * log receiver), started from the launcher with the trip of the next Monday at 08:00 from
 * Hauptbahnhof to Stadtpark.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HermesServersTest extends MdvScreens {

    @Before
    public void start() throws Exception {
        startOnMondayMorning();
    }

    @Test
    public void theVehicleCheckAsksTheJourneyFinderWhileRiding() throws Exception {
        // The check waits 10 s after the last one of any instance in the JVM (a static time), and
        // Robolectric starts each test's clock anew: the device has been on for an hour.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        startHermes();
        // the companion's clock (its simulation time) at 08:02 of the trip's day
        long at = MONDAY.atTime(8, 2).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        ((HermesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.page_container))
                .controller.hermesControl.setHermesTime(at, at);
        find(this::pageOverTabs, "the tram view", v -> v instanceof HermesPublicTransportView && ((HermesBasicView) v).isExpanded());
        // on board: the boarding is marked done
        shadowOf(activity).clickMenuItem(1);
        // where Tram 1 of 08:00 is at 08:02, two thirds of the way from Hauptbahnhof to Rathaus
        Location here = fix(15.445678, 47.066033);
        here.setAccuracy(10);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        int seen = (int) hermesLog().length();
        shadowOf(locations).simulateLocation(here);
        // The journey finder's answer (Tram 1 towards Stadtpark, full match) is compared with the
        // boarded tram: the companion's log tells. The trip's line name is "Tram 1", or "1" where
        // STVG's configuration (short names) loaded TripEvent first in this JVM.
        Pattern compared = Pattern.compile("User has entered (the correct vehicle: line Tram 1"
                + "|a incorrect vehicle: line 1) towards: Stadtpark quality: 1000");
        // The check repeats every 20 s of real time, so the wait also covers the one after the first.
        waitFor("the vehicle compared", 45, Duration.ofMillis(200), () -> {
            byte[] log = Files.readAllBytes(hermesLog().toPath());
            return compared.matcher(new String(log, seen, log.length - seen, StandardCharsets.UTF_8)).find() ? "used" : null;
        });
    }

    @Test
    public void theUploadButtonDeliversTheLogFile() throws Exception {
        startHermes();
        long started = System.currentTimeMillis() / 1000 * 1000;
        shadowOf(activity).clickMenuItem(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // a zip of the day's log file, with the companion's lines
        waitFor("the log delivered", 20, Duration.ofMillis(200), () -> {
            // the folder is made by the first upload
            File[] received = LogReceiver.RECEIVED.toFile().listFiles();
            for (File zip : received == null ? new File[0] : received) {
                try (ZipFile z = new ZipFile(zip)) {
                    for (ZipEntry e : Collections.list(z.entries())) {
                        String text = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        if (e.getName().startsWith("hermes_") && text.contains("Turning on HermesControl") && zip.lastModified() >= started) {
                            return zip;
                        }
                    }
                }
            }
            return null;
        });
    }

    /**
     * The companion's log file, named once when its class loads: under Robolectric in the storage of
     * the test that loaded it.
     */
    private static File hermesLog() throws Exception {
        Field file = com.ixvatro.common.hermes.Log.class.getDeclaredField("file");
        file.setAccessible(true);
        return (File) file.get(null);
    }

    /** Plans Hauptbahnhof to Stadtpark and starts the trip companion from the trip's details. */
    private void startHermes() throws Exception {
        // the device's storage where the log file is
        ShadowEnvironment.setExternalStorageDirectory(hermesLog().getParentFile().getParentFile().toPath());
        open(R.string.page_trips);
        choose(this::pageOverTabs, R.id.origin_input, "Hauptb", "Hauptbahnhof");
        choose(this::pageOverTabs, R.id.destination_input, "Stadtp", "Stadtpark");
        tap(find(this::pageOverTabs, "08:00", text("08:00")));
        gps(activity);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, HERMESService.class), Robolectric.setupService(HERMESService.class).onBind(null));
        // the trip details' item that starts the trip companion
        shadowOf(activity).clickMenuItem(4);
        find(this::pageOverTabs, "the welcome view", v -> v instanceof HermesWelcomeView && ((HermesBasicView) v).isExpanded());
    }
}

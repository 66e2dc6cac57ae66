package com.ixvatro.MdvCompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFReaderView;
import com.ixvatro.common.map.MapOverlay;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.ui.hud.hud2d.HUD2D;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.ui.views.departure.DepartureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import replacement.maps.TileServer;

import testsupport.MdvScreens;

/**
 * The pages of the launcher that used to stop: head-up navigation, map, timetable PDF, a
 * departure's map item and the offline stop search, each run from the launcher against the
 * replacement servers and the offline data, on the next Monday at 08:00 chosen in the
 * app's date-time dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CompanionPagesTest extends MdvScreens {

    @Before
    public void start() throws Exception {
        startOnMondayMorning();
    }

    /**
     * Pausing stops the pages' own threads, such as the map's draw thread; the map bar stops
     * listening for positions, which later tests would otherwise hand it.
     */
    @After
    public void leave() {
        launcher.pause().stop();
        GlobalDataManager.getInstance().stopLocationListeners();
    }

    @Test
    public void headUpPageShowsItsInstructionOnEachHeartbeat() throws Exception {
        open(R.string.page_augmented_reality_hud);
        HUD2D hud = (HUD2D) view(R.id.hud_controls);
        // two heartbeats, 3 s apart; each hands the page's instruction to the head-up view
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Canvas canvas = new Canvas(Bitmap.createBitmap(hud.getWidth(), hud.getHeight(), Bitmap.Config.ARGB_8888));
        hud.draw(canvas);
        List<String> drawn = new ArrayList<String>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            drawn.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        // the instruction box: instruction, distance and duration to the next target
        assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList("Entfernung 0m", "Dauer 0min")));
    }

    @Test
    @Config(shadows = DrawnSurfaces.class)
    public void mapPageRequestsItsTilesOnItsOwn() throws Exception {
        int before = TileServer.servedTiles().size();
        open(R.string.tab_map);
        // The page starts at Map_InitZoomlevel 14; nothing on it is touched.
        Supplier<Boolean> requested = () -> TileServer.servedTiles().subList(before, TileServer.servedTiles().size())
                .stream().anyMatch(tile -> tile.startsWith("14/"));
        for (int i = 0; i < 100 && !requested.get(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        assertTrue("no tile of zoom level 14 requested", requested.get());
    }

    @Test
    public void timetablePdfOfALineOpensWithItsPages() throws Exception {
        open(R.string.tab_departures);
        choose(R.id.departure_point_input, "Markt", "Marktplatz");
        // Tram 2 towards Klinikum
        tap(find("08:14"));
        pick((AlertDialog) ShadowDialog.getLatestDialog(), "Fahrplan laden");
        MuPDFReaderView reader = (MuPDFReaderView) find(this::page, "the PDF", v -> v instanceof MuPDFReaderView);
        // The replacement's timetable of a line is one page.
        assertEquals(1, reader.getAdapter().getCount());
        assertNotNull(find(() -> reader, "the page", v -> v instanceof ImageView));
    }

    @Test
    public void timetablePdfKeptFromLongAgoIsShownOnce() throws Exception {
        timetablePdfOfALineOpensWithItsPages();
        File pdf = new File(activity.getExternalFilesDir(null), "pdf").listFiles()[0];
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // the same timetable, downloaded long ago: it is downloaded again
        Files.write(pdf.toPath(), bytes);
        pdf.setLastModified(0);
        tap(find("08:14"));
        pick((AlertDialog) ShadowDialog.getLatestDialog(), "Fahrplan laden");
        find(this::page, "the PDF", v -> v instanceof MuPDFReaderView);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(1, views(page(), MuPDFReaderView.class).size());
    }

    @Test
    public void departuresMapItemOpensTheMapOnItsStopWithTheLine() throws Exception {
        open(R.string.tab_departures);
        choose(R.id.departure_point_input, "Markt", "Marktplatz");
        // Tram 2 towards Klinikum; its line is asked for, and the answer opens the map
        tap(find("08:14"));
        pick((AlertDialog) ShadowDialog.getLatestDialog(), "Auf der Karte zeigen");
        MapOverlay map = (MapOverlay) find(() -> activity.findViewById(R.id.overlay_container), "the map",
                v -> v instanceof MapOverlay);
        // centred on Marktplatz
        assertEquals(1720105, map.getMapView().getCenter().getCoordX(), 1);
        assertEquals(6047541, map.getMapView().getCenter().getCoordY(), 1);
        // its top layer: the ends of the line and the stop
        List<RotatableLayer> layers = map.getMapView().getLayers();
        List<String> points = new ArrayList<String>();
        for (PointLayer.InteractablePoint point : ((PointLayer) layers.get(layers.size() - 1)).getPoints()) {
            points.add(point.odv.getNameWithoutPlatform());
        }
        assertEquals(Arrays.asList("Sportzentrum", "Klinikum", "Marktplatz"), points);
    }

    @Test
    public void unknownNameAfterAFoundStopFindsNothing() throws Exception {
        open(R.string.page_offlinedepartures);
        ((TextView) view(R.id.departure_point_input)).setText("Rath");
        tap(find("Rathaus"));
        find("08:03");
        ((TextView) view(R.id.departure_point_input)).setText("Xylophon");
        find("Nichts gefunden.");
    }

    /** A row of the departures list that showed a cancelled departure marks the late one it shows next as late. */
    @Test
    public void aLateDepartureInTheRowOfACancelledOneIsNotMarkedCancelled() {
        DepartureView row = new DepartureView(activity);
        Departure cancelled = new Departure();
        cancelled.setLineName("2");
        cancelled.setTowardsText("Klinikum");
        cancelled.setPlannedDepartureTime(DateTimeHelper.now() + 10 * 60000);
        cancelled.setRealtimeDepartureTime(DateTimeHelper.now() + 10 * 60000);
        cancelled.setOutfall(true);
        row.setDeparture(cancelled);
        Departure late = new Departure();
        late.setLineName("2");
        late.setTowardsText("Klinikum");
        late.setPlannedDepartureTime(DateTimeHelper.now() + 20 * 60000);
        late.setRealtimeDepartureTime(DateTimeHelper.now() + 25 * 60000);
        row.setDeparture(late);
        assertEquals(R.drawable.realtime_notify, shadowOf(row.getRealtimeIcon().getDrawable()).getCreatedFromResId());
    }
}

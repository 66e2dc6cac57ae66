/*
 * Lays out a MapSurfaceView at 600×400 px off-screen and checks where its layers put things. setUp
 * starts the stub servers, loads map configuration 1 and builds a fresh view. A test then adds a
 * layer, lays the view out, sets the viewport and draws onto a bitmap canvas, often one that
 * records draw calls instead of painting. Tiles are checked against the tile server's log, points
 * against zoom 16's metres-to-pixels factor, and touch against the zoom level after a pinch.
 */
package com.ixvatro.common.map.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.common.R;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import replacement.StubServers;
import replacement.maps.TileServer;

/** A map screen's MapSurfaceView with the STVG basemap and a point layer. */
@RunWith(RobolectricTestRunner.class)
public class MapSurfaceTilesTest {

    private static final int WIDTH = 600;
    private static final int HEIGHT = 400;
    /**
     * These map coordinates serve as Hauptbahnhof throughout; the other point used, Rathaus, lies
     * 600 units off in x and 300 in y.
     */
    private static final double HBF_X = 1719005;
    private static final double HBF_Y = 6046941;
    /** The basemap STVGAppConfig names (Map_OSM_Inverse_Layer1_BaseUrl). */
    private static final String BASEMAP = "http://maps1.wien.gv.at/basemap/geolandbasemap/normal/google3857";

    private Context context;
    private MapConfiguration config;
    private MapSurfaceView mapView;

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        context = RuntimeEnvironment.getApplication();
        AppConfig.init(new AppConfig() { });
        ProfileManager.getInstance(context);
        config = MapConfigurationTest.load(1);
        mapView = new MapSurfaceView(context, config, false);
    }

    /**
     * Fixes the view at exactly WIDTH×HEIGHT, so its centre is (300, 200) px, the origin of every
     * expected position below.
     */
    private void layout() {
        mapView.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, WIDTH, HEIGHT);
    }

    @Test
    public void theTilesOfTheVisibleAreaAreLoadedFromTheBasemapServer() throws Exception {
        TiledLayer tiles = new TiledLayer(context, mapView, config, BASEMAP, null, false, "osm_inverse", true);
        mapView.addLayer(tiles);
        layout();
        assertTrue(mapView.setViewport(HBF_X, HBF_Y, 16));

        Rect area = new Rect();
        // Fills area with the visible column range (left..right) and row range (top..bottom) for
        // the view's centre and size at zoom 16. Each tile is keyed row_column_zoom, the form
        // isLocalTile is asked with.
        TiledLayer.calculateDisplayedTiles(area, mapView.getCenter(), WIDTH, HEIGHT, config.getZoomlevel(16));
        List<String> keys = new ArrayList<String>();
        for (int column = area.left; column <= area.right; column++) {
            for (int row = area.top; row <= area.bottom; row++) {
                keys.add(row + "_" + column + "_16");
            }
        }
        assertTrue("several tiles visible: " + keys, keys.size() >= 4);

        Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
        // Tiles arrive in the background, so drawing asks for the missing ones. The loop polls
        // every 50 ms for up to 15 s and drops each key once it is held locally; iterating over a
        // copy lets keys be removed during the pass.
        long end = System.currentTimeMillis() + 15000;
        List<String> missing = new ArrayList<String>(keys);
        while (!missing.isEmpty() && System.currentTimeMillis() < end) {
            tiles.drawLayer(canvas);
            Thread.sleep(50);
            for (String key : new ArrayList<String>(missing)) {
                if (tiles.tileManager.isLocalTile(key)) {
                    missing.remove(key);
                }
            }
        }
        assertTrue("tiles not loaded: " + missing, missing.isEmpty());
        // Each was fetched in the basemap's zoom/row/column form.
        for (String key : keys) {
            // The key splits into row, column and zoom, so the path looked up is zoom/column/row;
            // for example 15_20_16 becomes 16/20/15.
            String[] rcz = key.split("_");
            assertTrue(key, TileServer.servedTiles().contains(rcz[2] + "/" + rcz[1] + "/" + rcz[0]));
        }
    }

    @Test
    public void aPointLayerDrawsItsPointWhereTheMapShowsItAndATapOpensItsTooltip() throws Exception {
        PointLayer points = new PointLayer(context, config, R.style.TooltipView, false);
        points.setMyMapView(mapView);
        final List<Tooltip> opened = new ArrayList<Tooltip>();
        points.setTooltipListener(new TooltipListener() {
            public void onTooltipClicked(Tooltip tooltip) {
            }

            public void onTooltipOpened(Tooltip tooltip) {
                opened.add(tooltip);
            }
        });
        mapView.addLayer(points);
        layout();
        // Rathaus in the middle; Hauptbahnhof lies 600 m west and 300 m north of it.
        assertTrue(mapView.setViewport(1719605, 6047241, 16));

        Odv hbf = new Odv();
        hbf.setCoords(HBF_X, HBF_Y);
        hbf.setName("Hauptbahnhof");
        // A 20 px square icon, so centring it puts its top-left corner 10 px left of and 10 px
        // above the point.
        hbf.setIcon(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        points.addPoint(hbf);

        final List<float[]> drawn = new ArrayList<float[]>();
        // This canvas paints nothing and only records the top-left corner of each bitmap drawn, so
        // exactly one entry means the point was drawn once.
        Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(new float[] { left, top });
            }
        };
        points.drawLayer(canvas);

        // Here f turns map distances into pixels; a tolerance of 1.5 px absorbs the rounding of
        // the projected position.
        double f = config.getZoomlevel(16).getPixelToWorldFactorX();
        assertEquals(1, drawn.size());
        // Icon centred on the point: 300 - 600 m * f, 200 - 300 m * f, less half the icon.
        assertEquals(WIDTH / 2 - 600 * f - 10, drawn.get(0)[0], 1.5);
        assertEquals(HEIGHT / 2 - 300 * f - 10, drawn.get(0)[1], 1.5);

        PointLayer.InteractablePoint ip = points.getPoints().get(0);
        // The tap lands 3 px right of and 3 px above the point's pixel position. It must open
        // exactly one tooltip, carrying the Odv that was added.
        assertTrue(points.handleTap(ip.pixelX + 3, ip.pixelY - 3));
        assertEquals(1, opened.size());
        assertNotNull(opened.get(0).getOdv());
        assertEquals("Hauptbahnhof", opened.get(0).getOdv().getName());
    }

    @Test
    public void theEntranceOfTheTripIsDrawnWhereTheMapShowsIt() {
        // This layer is not attached to the map view: its centre and zoom are set on it directly,
        // and its trip events come from a global value.
        SurroundingEntrancesLayer entrances = new SurroundingEntrancesLayer(context, config, null, null, R.style.TooltipView);
        // Rathaus in the middle; the entrance at Hauptbahnhof lies 600 m west and 300 m north.
        Odv rathaus = new Odv();
        rathaus.setCoords(1719605, 6047241);
        entrances.setCenter(rathaus);
        entrances.setZoomlevel(16);
        Odv entrance = new Odv();
        entrance.setCoords(HBF_X, HBF_Y);
        entrance.setName("Hauptbahnhof");
        // The global value outlives the test, so the finally block removes it even when an
        // assertion fails.
        GlobalDataManager.getInstance().saveGlobalValue("SurroundingEntrancesLayer.TripEvents",
                Collections.singleton(new TripEvent(entrance, TripEvent.Action.WALK)));
        try {
            final List<float[]> drawn = new ArrayList<float[]>();
            // Bitmaps and circles both count as drawn, so one entry means one mark for the single
            // entrance, however it is painted.
            Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                    drawn.add(new float[] { left, top });
                }

                @Override
                public void drawCircle(float cx, float cy, float radius, Paint paint) {
                    drawn.add(new float[] { cx, cy });
                }
            };
            entrances.drawLayer(canvas);

            assertEquals(1, drawn.size());
            double f = config.getZoomlevel(16).getPixelToWorldFactorX();
            PointLayer.InteractablePoint ip = entrances.getPoints().get(0);
            // The point's own pixel position is checked here, with no icon offset: x = 300 − 600f
            // and y = 200 − 300f.
            assertEquals(WIDTH / 2 - 600 * f, ip.pixelX, 1.5);
            assertEquals(HEIGHT / 2 - 300 * f, ip.pixelY, 1.5);
        } finally {
            GlobalDataManager.getInstance().removeGlobalValue("SurroundingEntrancesLayer.TripEvents");
        }
    }

    @Test
    public void aSlowPinchOfFortyPixelsLeavesTheZoomLevel() {
        mapView.initTouchHandler();
        layout();
        assertTrue(mapView.setViewport(HBF_X, HBF_Y, 16));

        // fingers 100 px apart drawn 2 px further apart on each of 20 moves: a scale of 1.1
        pinch(MotionEvent.ACTION_DOWN, 0);
        // widened runs 0, 2, … 40, so the fingers go from 100 px apart to 140 px apart; at 40 they
        // stand at x 230 and x 370.
        for (int widened = 0; widened <= 40; widened += 2) {
            pinch(MotionEvent.ACTION_MOVE, widened);
        }
        pinch(MotionEvent.ACTION_UP, 40);

        assertEquals(16, mapView.getZoomlevel());
    }

    /** Hands the map two fingers about its middle, 100 px plus widened apart. */
    private void pinch(int action, int widened) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits left of the centre and finger 1 right of it, each 50 + widened / 2 px
            // away, so the gap is 100 + widened px.
            at[i].x = WIDTH / 2 + (i == 0 ? -1 : 1) * (50 + widened / 2);
            at[i].y = HEIGHT / 2;
        }
        // Both pointers go in one event. recycle then returns it to MotionEvent's pool once the
        // handler has used it.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
        mapView.getTouchHandler().onTouchEvent(event);
        event.recycle();
    }
}

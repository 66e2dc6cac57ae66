package com.ixvatro.common.map.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import replacement.StubServers;

/** The zoom grid the map rests on, loaded from the replacement configuration server. */
@RunWith(RobolectricTestRunner.class)
public class MapConfigurationTest {

    /** The configuration file STVGAppConfig names. */
    static final String CONFIG_URL = "http://efa10.transit-network.example/basemap/mapSettingsBasemap4App.js";

    @BeforeClass
    public static void startServers() throws Exception {
        // Started once for the whole class; load() and MapSurfaceTilesTest both fetch from them.
        StubServers.start();
    }

    /** Loads the configuration and waits until its Runnable has run on the main thread. */
    static MapConfiguration load(float tileScaleFactor) throws Exception {
        // A one-element array, so the anonymous Runnable can set it.
        final boolean[] loaded = { false };
        MapConfiguration config = new MapConfiguration(CONFIG_URL, new Runnable() {
            @Override
            public void run() {
                loaded[0] = true;
            }
        });
        // Set before startLoading; the second test checks that the loaded levels are scaled by it.
        config.setTileScaleFactor(tileScaleFactor);
        config.startLoading(RuntimeEnvironment.getApplication());
        // Waits up to 10 s. The Runnable runs on the main thread, so the main looper is idled
        // every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!loaded[0] && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("configuration loaded", loaded[0]);
        return config;
    }

    @Test
    public void loadsTheGridAndPlacesTheStopsInTheirBasemapTiles() throws Exception {
        MapConfiguration config = load(1);
        assertTrue(config.hasStartedLoading());
        // Twenty levels, numbered 0 to 19, starting at 0.
        assertEquals(20, config.getNumberOfZoomlevels());
        assertEquals(19, config.getMaxZoomlevel());
        assertEquals(new ArrayList<Integer>(config.getZoomlevels().keySet()).get(0), Integer.valueOf(0));

        // Hauptbahnhof (MRCV 1719005/6046941) lies in basemap tile 10/555/359 (column/row).
        MapConfiguration.ZoomlevelConfiguration z10 = config.getZoomlevel(10);
        // Column and row are the metres from the level's offset divided by the tile size,
        // truncated.
        assertEquals(555, (int) ((1719005 - z10.realOffsetX) / z10.getRealTileWidth()));
        assertEquals(359, (int) ((6046941 - z10.realOffsetY) / z10.getRealTileHeight()));
        // 1024 tiles of 256 px over the world: about 0.00654 px per metre.
        assertEquals(256.0 * 1024 / z10.realWidth, z10.getPixelToWorldFactorX(), 1e-12);
    }

    @Test
    public void aTileScaleFactorSetBeforeLoadingScalesTheLoadedLevels() throws Exception {
        MapConfiguration config = load(2);
        MapConfiguration.ZoomlevelConfiguration z10 = config.getZoomlevel(10);
        // 256 px times the factor 2.
        assertEquals(512, z10.tilePixelWidth);
        // Twice the pixels per metre, the same metres per tile.
        assertEquals(2 * 256.0 * 1024 / z10.realWidth, z10.getPixelToWorldFactorX(), 1e-12);
        // Still 1024 tiles across the same width.
        assertEquals(z10.realWidth / 1024, z10.getRealTileWidth(), 1e-9);
    }

    @Test
    public void rotatedOffsetsTurnLikeTheTileCanvas() {
        // TiledLayer turns its canvas by -rotation; points placed with getRotatedX/Y must follow.
        float rotation = 30;
        Matrix m = new Matrix();
        m.setRotate(-rotation);
        float[] p = { 100, 40 };
        m.mapPoints(p);
        assertEquals(p[0], RotatableLayer.getRotatedX(100, 40, rotation), 0.01);
        assertEquals(p[1], RotatableLayer.getRotatedY(100, 40, rotation), 0.01);
        // A screen offset turned back with -rotation gives the map offset again.
        assertEquals(100, RotatableLayer.getRotatedX(p[0], p[1], -rotation), 0.01);
        assertEquals(40, RotatableLayer.getRotatedY(p[0], p[1], -rotation), 0.01);
    }
}

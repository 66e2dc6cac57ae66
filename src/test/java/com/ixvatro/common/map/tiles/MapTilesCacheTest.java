package com.ixvatro.common.map.tiles;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.util.storage.MapTilesCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The map tiles cache on disk, which keeps its tiles in zoom, column and row folders. */
@RunWith(RobolectricTestRunner.class)
public class MapTilesCacheTest {

    private static final long FORTY_DAYS = 40L * 24 * 3600000;

    @Rule
    public final TemporaryFolder root = new TemporaryFolder();

    private static void age(File file, long time) {
        file.setLastModified(time);
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                age(child, time);
            }
        }
    }

    @Test
    public void cleaningRemovesOldTilesOfAColumnThatGainedANewRowFolder() throws Exception {
        MapTilesCache cache = new MapTilesCache();
        cache.setRootDirectory(root.getRoot());
        cache.writeFile("250_1234_15", new byte[] { 1 });
        age(cache.getDirectory(), System.currentTimeMillis() - FORTY_DAYS);

        // A new tile of the same column lands in a new rows folder and so renews the column folder.
        cache.writeFile("350_1234_15", new byte[] { 2 });
        cache.cleanCache();

        assertFalse("the 40 days old tile is kept", cache.inCache("250_1234_15"));
        assertTrue(cache.inCache("350_1234_15"));
    }
}

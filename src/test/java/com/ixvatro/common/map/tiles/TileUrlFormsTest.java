/*
 * Checks how each tile storage formatter turns a row_column_zoom key into a URL. It pins the order
 * each form puts row, column and zoom in, and how the Mdv form groups columns and rows into
 * numbered blocks.
 */
package com.ixvatro.common.map.tiles;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The tile URL forms TileManager picks by map type. */
public class TileUrlFormsTest {

    private static final String BASEMAP = "http://maps1.wien.gv.at/basemap/geolandbasemap/normal/google3857";

    @Test
    public void keysGiveRowAndColumnInEachFormsOrder() {
        // Keys are row_column_zoom: Hauptbahnhof's tile at zoom 10 is row 359, column 555.
        assertEquals(BASEMAP + "/10/359/555.png", new OSMInverseTileStorageFormatter(BASEMAP).generateUrl("359_555_10"));
        // The plain OSM form puts column before row, so the same key gives 10/555/359.
        assertEquals("http://t.example/osm/10/555/359.png", new OSMTileStorageFormatter("http://t.example/osm").generateUrl("359_555_10"));
        // With a block size of 100, column 555 falls in columns500-599 and row 359 in rows300-399,
        // and the file name keeps the key.
        assertEquals("http://t.example/map/zoomlevel10/columns500-599/column555/rows300-399/359_555_10.png",
                new MdvTileStorageFormatter("http://t.example/map/", 100, "png").generateUrl("359_555_10"));
        MapBrokerTileStorageFormatter broker = new MapBrokerTileStorageFormatter("http://t.example/broker?");
        // Without a reference time the URL ends at the ampersand after zoom; once one is set, t=
        // follows it.
        assertEquals("http://t.example/broker?mapType=IT_LOS&c=555&r=359&zoom=10&", broker.generateUrl("359_555_10"));
        broker.setReferenceTime(1700000000);
        assertEquals("http://t.example/broker?mapType=IT_LOS&c=555&r=359&zoom=10&t=1700000000", broker.generateUrl("359_555_10"));
    }

    @Test
    public void mdvBlocksStartAtMultiplesOfTheBlockSize() {
        // This overload takes column, row and zoom. With blocks of 10, column 9 closes columns0-9,
        // while row 10 opens rows10-19.
        assertEquals("b/zoomlevel3/columns0-9/column9/rows10-19/10_9_3.gif",
                new MdvTileStorageFormatter("b/", 10, "gif").generateUrl(9, 10, 3));
    }
}

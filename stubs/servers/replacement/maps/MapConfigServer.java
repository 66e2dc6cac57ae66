/*
 * Replaces the server of the map configuration files (the AppConfig Map_*_ConfigFile URLs, e.g.
 * STVGAppConfig's http://efa10.transit-network.example/basemap/mapSettingsBasemap4App.js). It
 * answers in the JSON form com.ixvatro.common.map.layer.MapConfiguration reads: the Web Mercator
 * tile grid (google3857, zoom levels 0 to 19, 256 px tiles) in MRCV coordinates, the map system of
 * the shared tiny network (MRCV x = Mercator x, MRCV y = 12000000 - Mercator y).
 */
package replacement.maps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;

import replacement.StubServers;

public class MapConfigServer implements HttpHandler {

    /** Half the extent of the spherical Mercator world in metres. */
    static final double HALF_WORLD = 20037508.342789244;
    /** MRCV y = MRCV_Y_OFFSET - Mercator y. */
    static final double MRCV_Y_OFFSET = 12000000;
    static final int MAX_ZOOM = 19;

    public static final String BASEMAP_CONFIG = "/basemap/mapSettingsBasemap4App.js";

    /** The configuration of the google3857 grid in MRCV coordinates. */
    public static String basemapConfig() {
        StringBuilder sb = new StringBuilder("{\"zoomlevels\": [\n");
        for (int z = 0; z <= MAX_ZOOM; z++) {
            long tiles = 1L << z;
            sb.append(String.format(Locale.ROOT,
                    "  {\"zoomlevelIndex\": %d, \"tilePixelWidth\": 256, \"tilePixelHeight\": 256, "
                            + "\"numberOfTilesX\": %d, \"numberOfTilesY\": %d, \"realWidth\": %.6f, \"realHeight\": %.6f, "
                            + "\"realOffsetX\": %.6f, \"realOffsetY\": %.6f}%s\n",
                    z, tiles, tiles, 2 * HALF_WORLD, 2 * HALF_WORLD, -HALF_WORLD, MRCV_Y_OFFSET - HALF_WORLD,
                    z < MAX_ZOOM ? "," : ""));
        }
        return sb.append("]}\n").toString();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (BASEMAP_CONFIG.equals(exchange.getRequestURI().getPath())) {
            StubServers.send(exchange, 200, "application/javascript", basemapConfig(), "UTF-8");
        } else {
            StubServers.send(exchange, 404, "text/plain", "no map configuration " + exchange.getRequestURI(), "UTF-8");
        }
    }
}

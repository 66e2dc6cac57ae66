/*
 * Replaces the map tile servers (the AppConfig Map_*_BaseUrl hosts, e.g. STVGAppConfig's basemap
 * http://maps1.wien.gv.at/basemap/geolandbasemap/normal/google3857). A tile server is a renderer,
 * so each tile here is a plain 256x256 PNG: a solid colour computed from zoom, column and row,
 * a dark frame, and "zoom/column/row" written in segment digits, so tiles are told apart.
 *
 * It understands the URL forms of com.ixvatro.common.map.tiles:
 *  - osm_inverse, base/{zoom}/{row}/{column}.png, for paths under /basemap/geolandbasemap/ (the
 *    basemap's own order);
 *  - osm, base/{zoom}/{column}/{row}.png, for any other path;
 *  - Mdv, base/zoomlevel{z}/columns{a}-{b}/column{c}/rows{a}-{b}/{row}_{column}_{z}.{ext};
 *  - map broker, base?mapType=IT_LOS&c={column}&r={row}&zoom={z}&.
 * A tile outside the 2^zoom by 2^zoom grid gets 404.
 */
package replacement.maps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import replacement.StubServers;

public class TileServer implements HttpHandler {

    static final int SIZE = 256;

    private static final Pattern MDV = Pattern.compile(
            ".*/zoomlevel(\\d+)/columns\\d+-\\d+/column(\\d+)/rows\\d+-\\d+/(\\d+)_(\\d+)_(\\d+)\\.\\w+$");
    private static final Pattern XYZ = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.png$");
    private static final Pattern BROKER = Pattern.compile("mapType=IT_LOS&c=(\\d+)&r=(\\d+)&zoom=(\\d+)");

    /** Segments a-g of each digit: top, upper right, lower right, bottom, lower left, upper left, middle. */
    private static final String[] DIGITS = { "abcdef", "bc", "abged", "abgcd", "fgbc", "afgcd", "afgedc", "abc",
            "abcdefg", "abcdfg" };

    private static final List<String> served = Collections.synchronizedList(new ArrayList<String>());

    /** "zoom/column/row" of every tile served so far, in order. */
    public static List<String> servedTiles() {
        synchronized (served) {
            return new ArrayList<String>(served);
        }
    }

    /** The zoom, column and row a tile URL path (and query) asks for, or null. */
    public static int[] parse(String path, String query) {
        Matcher m = MDV.matcher(path);
        if (m.matches()) {
            int z = Integer.parseInt(m.group(1));
            int column = Integer.parseInt(m.group(2));
            int row = Integer.parseInt(m.group(3));
            // The file name repeats column and zoom; they must agree with the folders.
            if (column != Integer.parseInt(m.group(4)) || z != Integer.parseInt(m.group(5))) {
                return null;
            }
            return new int[] { z, column, row };
        }
        if (query != null) {
            m = BROKER.matcher(query);
            if (m.find()) {
                return new int[] { Integer.parseInt(m.group(3)), Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
            }
        }
        m = XYZ.matcher(path);
        if (m.matches()) {
            int z = Integer.parseInt(m.group(1));
            int a = Integer.parseInt(m.group(2));
            int b = Integer.parseInt(m.group(3));
            return path.contains("/basemap/geolandbasemap/") ? new int[] { z, b, a } : new int[] { z, a, b };
        }
        return null;
    }

    /** The tile's colour: a hue from zoom, column and row. */
    static Color colorOf(int z, int column, int row) {
        int h = (z * 7919 + column * 104729 + row * 1299709) & 0xffff;
        return Color.getHSBColor(h / 65536f, 0.35f, 0.95f);
    }

    static byte[] render(int z, int column, int row) throws IOException {
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colorOf(z, column, row));
        g.fillRect(0, 0, SIZE, SIZE);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, SIZE - 1, SIZE - 1);
        String text = z + "/" + column + "/" + row;
        int digitWidth = Math.min(20, (SIZE - 16) / text.length() - 4);
        int x = (SIZE - text.length() * (digitWidth + 4)) / 2;
        for (char c : text.toCharArray()) {
            drawChar(g, c, x, SIZE / 2 - digitWidth, digitWidth, digitWidth * 2);
            x += digitWidth + 4;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void drawChar(Graphics2D g, char c, int x, int y, int w, int h) {
        int t = Math.max(2, w / 6);
        if (c == '/') {
            for (int i = 0; i < h; i++) {
                g.fillRect(x + w - 1 - i * w / h, y + i, t, 1);
            }
            return;
        }
        String segments = DIGITS[c - '0'];
        int half = h / 2;
        for (char s : segments.toCharArray()) {
            switch (s) {
            case 'a': g.fillRect(x, y, w, t); break;
            case 'b': g.fillRect(x + w - t, y, t, half); break;
            case 'c': g.fillRect(x + w - t, y + half, t, half); break;
            case 'd': g.fillRect(x, y + h - t, w, t); break;
            case 'e': g.fillRect(x, y + half, t, half); break;
            case 'f': g.fillRect(x, y, t, half); break;
            default: g.fillRect(x, y + half - t / 2, w, t); break;
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int[] tile = parse(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery());
        if (tile == null || tile[0] > 30 || tile[1] >= (1L << tile[0]) || tile[2] >= (1L << tile[0])) {
            StubServers.send(exchange, 404, "text/plain", "no tile " + exchange.getRequestURI(), "UTF-8");
            return;
        }
        served.add(tile[0] + "/" + tile[1] + "/" + tile[2]);
        StubServers.send(exchange, 200, "image/png", render(tile[0], tile[1], tile[2]));
    }
}

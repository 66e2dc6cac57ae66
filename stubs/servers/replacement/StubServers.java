/*
 * Replacement servers for tests and start classes: the servers the app talks to can't be had here,
 * so one JDK HTTP server on 127.0.0.1:80 answers for all of them. The hosts file given to the JVM
 * (-Djdk.net.hosts.file, see src/test/resources/hosts) sends their host names to this machine;
 * each request goes to the replacement registered for its Host header.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServers {

    private static HttpServer server;
    private static final Map<String, HttpHandler> HOSTS = new HashMap<String, HttpHandler>();

    private StubServers() {
    }

    /** Starts the replacements once per JVM; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        register();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.port", 80)), 50);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String host = exchange.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
                HttpHandler handler = HOSTS.get(host);
                try {
                    if (handler == null) {
                        send(exchange, 404, "text/plain", "no replacement for host " + host, "UTF-8");
                    } else {
                        handler.handle(exchange);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", String.valueOf(e), "UTF-8");
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void register() {
        // Each replacement adds its host names here.
        host(new replacement.maps.MapConfigServer(), "efa10.transit-network.example");
        host(new replacement.maps.TileServer(), "maps1.wien.gv.at", "tiles.transit-network.example");
        host(new replacement.efa.JourneyPlanner(), "appefa10.transit-network.example", "jp.transit-network.example");
        host(new replacement.efa.Community(), "community.transit-network.example");
        host(new replacement.tickets.TicketPortal(), "ticketportal.transit-network.example", "handyticket.transit-network.example");
        host(new replacement.tickets.TicketService(), "ticket.transit-network.example");
        host(new replacement.tickets.CarrierBilling(), "mno.transit-network.example");
        host(new replacement.tickets.TicketShop(), "www.ticketshop.example");
    }

    /** Registers a handler under one or more host names. */
    static void host(HttpHandler handler, String... names) {
        for (String name : names) {
            HOSTS.put(name, handler);
        }
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        return in.readAllBytes();
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body, String charset)
            throws IOException {
        send(exchange, status, contentType + "; charset=" + charset, body.getBytes(Charset.forName(charset)));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}

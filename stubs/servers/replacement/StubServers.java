/*
 * Replacement servers for tests and start classes: the servers the app talks to can't be had here,
 * so one JDK HTTP server on 127.0.0.1:80 answers for all of them. The hosts file given to the JVM
 * (-Djdk.net.hosts.file, see src/test/resources/hosts) sends their host names to this machine;
 * each request goes to the replacement registered for its Host header. The web shop is asked over
 * https: an HTTPS server on 127.0.0.1:443 answers the same way, with the self-signed certificate of
 * www.ticketshop.example in the keystore that the test JVM trusts (javax.net.ssl.trustStore, see
 * pom.xml; src/test/resources/ticketshop.p12).
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {

    private static HttpServer server;
    private static HttpsServer https;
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
        HttpHandler dispatch = new HttpHandler() {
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
        };
        server.createContext("/", dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.httpsPort", 443)), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", dispatch);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    /** TLS with the key of the trusted keystore. */
    private static SSLContext tls() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            // Started before Robolectric puts Conscrypt first (a @BeforeClass of the first test
            // class), this is the JDK's TLS: its first engine, made now, sets up its curves while
            // the JDK's own EC parameters serve; made at the first request, Conscrypt's would
            // refuse the binary-field curves and break TLS for the rest of the run.
            tls.createSSLEngine();
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException("keystore", e);
        }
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
        host(new replacement.efa.JourneyFinder(), "journeys.transit-network.example");
        host(new replacement.hermes.LogReceiver(), "hermeslog.transit-network.example");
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

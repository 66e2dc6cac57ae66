/*
 * Replaces the receiver of the trip companion's log files (POST
 * /HermesSimulator/HermesFilesReceiver, Log.uploadLargeFile2Server): it stores the body, a zip of
 * the log files, under the name in the FILENAME_STR header in the directory RECEIVED and answers
 * 200, which the app takes as delivered.
 */
package replacement.hermes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import replacement.StubServers;

public final class LogReceiver implements HttpHandler {

    /** Where the uploads are stored. */
    public static final Path RECEIVED = Paths.get(System.getProperty("java.io.tmpdir"), "hermes-log-uploads");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestHeaders().getFirst("FILENAME_STR");
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/HermesFilesReceiver")
                || name == null || !name.matches("[\\w.-]+")) {
            StubServers.send(exchange, 400, "text/plain", "POST a file with its FILENAME_STR", "UTF-8");
            return;
        }
        Files.createDirectories(RECEIVED);
        Files.write(RECEIVED.resolve(name), StubServers.readBody(exchange));
        StubServers.send(exchange, 200, "text/plain", "stored " + name, "UTF-8");
    }
}

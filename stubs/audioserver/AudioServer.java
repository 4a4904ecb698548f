package audioserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the audio server the app names, which can't be reached here: answers
 * GET /mp3.php?q=NAME with the bytes of NAME.mp3 from a folder, and 404 when there is none.
 * Start by hand: java -cp target/classes audioserver.AudioServer FOLDER PORT. The app reaches it
 * through the JVM proxy properties http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
 */
public class AudioServer {

    /**
     * Starts the server on 127.0.0.1; port 0 takes a free one (see getAddress().getPort()).
     */
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mp3.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            File file = new File(folder, (query == null ? "" : query.replaceFirst("^q=", "")) + ".mp3");
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
    }
}

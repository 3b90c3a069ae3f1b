// Stand-in for the game's analytics upload server, for the example: a local HTTP server on
// 127.0.0.1 (free port) that takes POST /api/v2/applications/{apiKey}/uploads, gunzips the body,
// keeps and prints it, and answers 200.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class UploadServer {
    /** The uploaded bodies, unzipped, oldest first. */
    public final List<String> uploads = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v2/applications/", exchange -> {
            String body;
            try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toString(StandardCharsets.UTF_8);
            }
            uploads.add(body);
            System.out.println("upload server: " + exchange.getRequestURI().getPath() + " " + body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    /** The upload URL with "%s" for the api key. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v2/applications/%s/uploads";
    }

    public void stop() {
        server.stop(0);
    }
}

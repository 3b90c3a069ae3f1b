// Stand-in for the game's remote ads configuration service, for the example: a local HTTP server on
// 127.0.0.1 (free port) that answers GET /v1/configurations?...&configuration_scopes=<scope>... with
// {"configurations": {<scope>: <configuration>, ...}} for each requested scope it holds.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsConfigServer {
    /** The query strings received, oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** @param scopes configuration JSON by scope name, e.g. "ads-sdk" */
    public AdsConfigServer(Map<String, String> scopes) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/configurations", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(query == null ? "" : query);
            StringBuilder body = new StringBuilder("{\"configurations\":{");
            boolean first = true;
            for (String pair : (query == null ? "" : query).split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0 || !pair.substring(0, eq).equals("configuration_scopes")) continue;
                String scope = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                String config = scopes.get(scope);
                if (config == null) continue;
                if (!first) body.append(',');
                body.append('"').append(scope).append("\":").append(config);
                first = false;
            }
            byte[] bytes = body.append("}}").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** The configuration endpoint, to set as the client's base URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/configurations";
    }

    public void stop() {
        server.stop(0);
    }
}

// Stand-in for the game backend's receipts verifier, for the example: a local HTTP server on
// 127.0.0.1 (free port) that takes POST /google/receipts/verify (JSON, see ReceiptVerifierServer),
// keeps and prints each request, and refuses every receipt: 200 {"valid":false,"code":403,...}.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VerifierServer {
    /** The request bodies, oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public VerifierServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/google/receipts/verify", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(body);
            System.out.println("receipts verifier: " + body);
            byte[] answer = "{\"valid\":false,\"code\":403,\"message\":\"Receipt refused\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    /** The verifier's base URL, for ReceiptVerifierServer.baseUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}

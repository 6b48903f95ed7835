/*
 * Each handler funnels into take, which parses the body according to Content-Type and records the
 * request before checking required fields. So a request answered 400 for a missing field is still
 * listed, while an unreadable body is not; that includes JSON with a non-string value, since
 * getString rejects it. Fresh session and csrf cookies are added whenever the Cookie header lacks
 * session=, even on a 400. Callers read received, or filter it with at, once the server has
 * answered, and stop ends the server immediately.
 */
package ralterel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the SDK's server, which can't be had here: a small HTTP server on 127.0.0.1 at a
 * port it picks. It takes log requests (/log) and token requests (/token), as a form or as JSON,
 * keeps what it received for its caller to read, answers 400 when a required field is missing,
 * sets a session cookie when a request brings none, and serves a small image (/image.png).
 */
public class SdkServerStandIn {

    /** One request as the server received it. */
    public static class Received {
        public final String path;
        public final Map<String, String> params;
        public final String cookie;

        Received(String path, Map<String, String> params, String cookie) {
            this.path = path;
            this.params = params;
            this.cookie = cookie;
        }
    }

    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final byte[] image;

    public SdkServerStandIn() throws IOException {
        BufferedImage picture = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++)
                picture.setRGB(x, y, 0x1E88E5);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        image = png.toByteArray();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", exchange -> take(exchange, false, "tag", "message", "log_type", "counter"));
        server.createContext("/token", exchange -> take(exchange, true, "token_id", "api_key", "website_id"));
        server.createContext("/image.png", exchange -> send(exchange, 200, "image/png", image));
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests received so far at the path. */
    public List<Received> at(String path) {
        List<Received> at = new ArrayList<>();
        for (Received request : received)
            if (request.path.equals(path))
                at.add(request);
        return at;
    }

    private void take(HttpExchange exchange, boolean answerJson, String... required) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        try {
            if (type != null && type.contains("json")) {
                JSONObject json = new JSONObject(body);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, json.getString(key));
                }
            } else if (!body.isEmpty()) {
                for (String pair : body.split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
                }
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain", "unreadable body".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        received.add(new Received(exchange.getRequestURI().getPath(), params, cookie));

        if (cookie == null || !cookie.contains("session=")) {
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/; HttpOnly");
            exchange.getResponseHeaders().add("Set-Cookie", "csrf_token=" + UUID.randomUUID() + "; Path=/");
        }
        for (String field : required) {
            String value = params.get(field);
            if (value == null || value.isEmpty()) {
                send(exchange, 400, "text/plain", ("missing " + field).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        if (answerJson)
            send(exchange, 200, "application/json", new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8));
        else
            send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

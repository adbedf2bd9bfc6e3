/*
 * Stand-in for the two servers that the app reaches, as one loopback HTTP server
 * (com.sun.net.httpserver) behind the handler of Network:
 * - the recording host: serves the bytes of a file it is given at the path it is given, 404 for
 *   anything else;
 * - the push endpoint, GET /api/public/app-notifications with "Authorization: Bearer <token>":
 *   401 for a token that it was not given, else {"items":[{"id","title","body"}...],"now":...}
 *   with the items published after the "after" cursor (all without one) and its current cursor.
 * Items and tokens are handed to it by the run. Every request's path and query is kept in order.
 */
package life.masar.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Hosts implements AutoCloseable {
    public static final String PUSH = "/api/public/app-notifications";
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Path> files = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<JSONObject> items = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public Hosts() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        Network.install(server.getAddress().getPort());
    }

    public void serve(String path, Path file) {
        files.put(path, file);
    }

    public void grant(String token) {
        tokens.add(token);
    }

    public void revoke(String token) {
        tokens.remove(token);
    }

    public void publish(String id, String title, String body) throws Exception {
        items.add(new JSONObject().put("id", id).put("title", title).put("body", body));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        try {
            if (path.equals(PUSH)) push(exchange, query);
            else if (files.containsKey(path)) reply(exchange, 200, Files.readAllBytes(files.get(path)));
            else reply(exchange, 404, new byte[0]);
        } catch (Exception e) {
            reply(exchange, 500, new byte[0]);
        }
    }

    private void push(HttpExchange exchange, String query) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            reply(exchange, 401, new byte[0]);
            return;
        }
        // The cursor is the number of items published when it was handed out.
        int after = 0;
        if (query != null && query.startsWith("after="))
            after = Integer.parseInt(URLDecoder.decode(query.substring(6), StandardCharsets.UTF_8));
        int now = items.size();
        JSONArray list = new JSONArray();
        for (int i = after; i < now; i++) list.put(items.get(i));
        byte[] body = new JSONObject().put("items", list).put("now", String.valueOf(now)).toString()
            .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, 200, body);
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

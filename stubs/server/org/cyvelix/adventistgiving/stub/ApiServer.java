package org.cyvelix.adventistgiving.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's JSON:API server, which cannot be had here: a small in-memory server on a
 * loopback port, seeded from stubs/server/seed.json. It answers from its stored state; each
 * issue adds the endpoints its screens use.
 */
public class ApiServer {

    private final HttpServer server;
    private final Map<String, JsonObject> churches = new LinkedHashMap<>();
    /** When set, every request is answered with this status and a JSON:API error. */
    private volatile int failWithStatus;

    public ApiServer() throws IOException {
        try (Reader seed = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)) {
            JsonObject data = new Gson().fromJson(seed, JsonObject.class);
            for (JsonElement church : data.getAsJsonArray("churches")) {
                JsonObject c = church.getAsJsonObject();
                churches.put(c.get("id").getAsString(), c);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public void failWith(int status) {
        failWithStatus = status;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (failWithStatus != 0) {
                error(exchange, failWithStatus, "Server error", "The server is unavailable");
            } else if (exchange.getRequestMethod().equals("GET") && path.equals("/v1/churches/")) {
                listChurches(exchange, query);
            } else if (exchange.getRequestMethod().equals("GET") && path.startsWith("/v1/churches/")) {
                JsonObject church = churches.get(path.substring("/v1/churches/".length()));
                if (church == null) error(exchange, 404, "Not found", "No such church");
                else send(exchange, 200, document(organization(church)));
            } else {
                error(exchange, 404, "Not found", exchange.getRequestMethod() + " " + path);
            }
        } catch (RuntimeException e) {
            error(exchange, 500, "Server error", String.valueOf(e.getMessage()));
        }
    }

    private void listChurches(HttpExchange exchange, Map<String, String> query) throws IOException {
        String name = query.get("filter[name]");
        String city = query.get("filter[city]");
        String state = query.get("filter[state]");
        String status = query.get("filter[status]");
        int pageSize = query.containsKey("page[size]") ? Integer.parseInt(query.get("page[size]")) : 25;
        JsonArray data = new JsonArray();
        for (JsonObject church : churches.values()) {
            JsonObject a = church.getAsJsonObject("attributes");
            if (!"church".equals(text(a, "org-type"))) continue;
            if (name != null && !text(a, "name").toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) continue;
            if (city != null && !text(a, "city").equalsIgnoreCase(city)) continue;
            if (state != null && !text(a, "state").equalsIgnoreCase(state)) continue;
            if (status != null && !matchesStatus(status, text(a, "status"))) continue;
            if (data.size() < pageSize) data.add(organization(church));
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        send(exchange, 200, body);
    }

    /** "active" asks for every church that is open, enrolled or not; other values match exactly. */
    private static boolean matchesStatus(String filter, String status) {
        return filter.equals("active") ? !status.equals("inactive") : filter.equals(status);
    }

    private static JsonObject organization(JsonObject church) {
        JsonObject item = new JsonObject();
        item.addProperty("type", "organizations");
        item.addProperty("id", church.get("id").getAsString());
        item.add("attributes", church.getAsJsonObject("attributes"));
        return item;
    }

    private static String text(JsonObject attributes, String key) {
        JsonElement value = attributes.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject document(JsonObject data) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        return body;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.put(key, value);
        }
        return query;
    }

    private static void error(HttpExchange exchange, int status, String title, String detail) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("title", title);
        error.addProperty("detail", detail);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        send(exchange, status, body);
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.api+json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

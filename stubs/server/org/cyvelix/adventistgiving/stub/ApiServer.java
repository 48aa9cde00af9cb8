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
    private final Map<String, JsonObject> groups = new LinkedHashMap<>();
    /** Payment categories by id, each with its "organization" and "group" ids. */
    private final Map<String, JsonObject> categories = new LinkedHashMap<>();
    private final JsonArray videos;
    /** Users by id, each with its "password" and "attributes". */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** Access tokens and the id of the user each one signs in. */
    private final Map<String, String> tokens = new java.util.concurrent.ConcurrentHashMap<>();
    private int nextId = 1000;
    /** When set, every request is answered with this status and a JSON:API error. */
    private volatile int failWithStatus;

    public ApiServer() throws IOException {
        try (Reader seed = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)) {
            JsonObject data = new Gson().fromJson(seed, JsonObject.class);
            for (JsonElement church : data.getAsJsonArray("churches")) {
                JsonObject c = church.getAsJsonObject();
                churches.put(c.get("id").getAsString(), c);
            }
            for (JsonElement group : data.getAsJsonArray("payment-groups")) {
                groups.put(group.getAsJsonObject().get("id").getAsString(), group.getAsJsonObject());
            }
            // A template scoped "church" is copied to every church, one scoped "conference" to
            // every conference; the copy's id is the organization's id followed by the template's.
            for (JsonElement template : data.getAsJsonArray("payment-categories")) {
                JsonObject t = template.getAsJsonObject();
                for (JsonObject org : churches.values()) {
                    boolean isChurch = text(org.getAsJsonObject("attributes"), "org-type").equals("church");
                    if (isChurch != t.get("organization").getAsString().equals("church")) continue;
                    JsonObject category = t.deepCopy();
                    String id = org.get("id").getAsString() + t.get("id").getAsString();
                    category.addProperty("id", id);
                    category.addProperty("organization", org.get("id").getAsString());
                    categories.put(id, category);
                }
            }
            videos = data.getAsJsonArray("featured-videos");
            for (JsonElement user : data.getAsJsonArray("users")) {
                users.put(user.getAsJsonObject().get("id").getAsString(), user.getAsJsonObject());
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

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            JsonObject body = readBody(exchange);
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (failWithStatus != 0) {
                error(exchange, failWithStatus, "Server error", "The server is unavailable");
            } else if (exchange.getRequestMethod().equals("GET") && path.equals("/v1/churches/")) {
                listChurches(exchange, query);
            } else if (exchange.getRequestMethod().equals("GET") && path.startsWith("/v1/churches/")) {
                JsonObject church = churches.get(path.substring("/v1/churches/".length()));
                if (church == null) error(exchange, 404, "Not found", "No such church");
                else send(exchange, 200, document(organization(church)));
            } else if (exchange.getRequestMethod().equals("GET") && path.equals("/v1/payment-categories/")) {
                listCategories(exchange, query);
            } else if (exchange.getRequestMethod().equals("GET") && path.equals("/v1/featured-videos/")) {
                listVideos(exchange);
            } else if (exchange.getRequestMethod().equals("GET") && path.matches("/video/[^/]+/config")) {
                videoConfig(exchange, path.split("/")[2]);
            } else if (method.equals("POST") && path.equals("/oauth/token")) {
                token(exchange, body);
            } else if (method.equals("POST") && path.equals("/v1/user")) {
                register(exchange, body.getAsJsonObject("data").getAsJsonObject("attributes"), false);
            } else if (method.equals("POST") && path.equals("/v1/user/guest")) {
                register(exchange, body.getAsJsonObject("data").getAsJsonObject("attributes"), true);
            } else if (method.equals("POST") && path.equals("/v1/user/request-password-reset")) {
                if (findUserByEmail(text(body, "email")) == null) error(exchange, 404, "Not found", "No account uses that email address");
                else send(exchange, 200, new JsonObject());
            } else if (path.startsWith("/v1/user") && signedIn(exchange) == null) {
                error(exchange, 401, "Unauthorized", "The access token is missing, unknown or ended");
            } else if (method.equals("GET") && path.equals("/v1/user")) {
                send(exchange, 200, document(userResource(signedIn(exchange))));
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

    /** The password grant: a stored email and its password get a new token. */
    private void token(HttpExchange exchange, JsonObject body) throws IOException {
        JsonObject user = findUserByEmail(text(body, "username"));
        if (user == null || user.has("guest") || !user.get("password").getAsString().equals(text(body, "password"))) {
            JsonObject refused = new JsonObject();
            refused.addProperty("error", "invalid_grant");
            refused.addProperty("error_description", "The email or password is not right");
            send(exchange, 401, refused);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", newToken(user));
        answer.addProperty("token_type", "bearer");
        answer.addProperty("created_at", System.currentTimeMillis() / 1000);
        answer.addProperty("expires_in", 7200);
        send(exchange, 200, answer);
    }

    /**
     * Registration checks the required fields, the password rules (eight characters, three of
     * upper case, lower case, digit and symbol), the confirmations and that the email is free; the
     * new user's email is not yet verified. A guest needs none of that and gets a token in meta.
     */
    private void register(HttpExchange exchange, JsonObject attributes, boolean guest) throws IOException {
        String problem = null;
        if (!guest) {
            for (String key : new String[]{"first-name", "last-name", "email", "password", "address", "city", "postal-code", "country"}) {
                if (text(attributes, key).trim().isEmpty()) problem = key + " is required";
            }
            String password = text(attributes, "password");
            int kinds = (password.matches(".*[A-Z].*") ? 1 : 0) + (password.matches(".*[a-z].*") ? 1 : 0)
                    + (password.matches(".*[0-9].*") ? 1 : 0) + (password.matches(".*[^A-Za-z0-9 ].*") ? 1 : 0);
            if (problem == null && (password.length() < 8 || kinds < 3)) problem = "The password is too weak";
            if (problem == null && !text(attributes, "email").equals(text(attributes, "email-confirmation"))) problem = "The emails do not match";
            if (problem == null && !text(attributes, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) problem = "The email is not valid";
            if (problem == null && findUserByEmail(text(attributes, "email")) != null) problem = "The email is already taken";
        }
        if (problem != null) {
            error(exchange, 422, "Unprocessable entity", problem);
            return;
        }
        JsonObject user = new JsonObject();
        String id = Integer.toString(nextId++);
        user.addProperty("id", id);
        user.addProperty("password", text(attributes, "password"));
        if (guest) user.addProperty("guest", true);
        JsonObject stored = attributes.deepCopy();
        stored.remove("password");
        stored.remove("email-confirmation");
        stored.addProperty("email-verified", false);
        stored.addProperty("accepted-privacy-policy", false);
        user.add("attributes", stored);
        users.put(id, user);
        JsonObject answer = document(userResource(user));
        if (guest) {
            JsonObject meta = new JsonObject();
            meta.addProperty("access-token", newToken(user));
            answer.add("meta", meta);
        }
        send(exchange, 201, answer);
    }

    private String newToken(JsonObject user) {
        String token = java.util.UUID.randomUUID().toString();
        tokens.put(token, user.get("id").getAsString());
        return token;
    }

    /** The user whose bearer token the request carries, or null. */
    private JsonObject signedIn(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String id = tokens.get(authorization.substring("Bearer ".length()));
        return id == null ? null : users.get(id);
    }

    private JsonObject findUserByEmail(String email) {
        for (JsonObject user : users.values()) {
            if (text(user.getAsJsonObject("attributes"), "email").equalsIgnoreCase(email) && !email.isEmpty()) return user;
        }
        return null;
    }

    private static JsonObject userResource(JsonObject user) {
        JsonObject item = new JsonObject();
        item.addProperty("type", "users");
        item.addProperty("id", user.get("id").getAsString());
        item.add("attributes", user.getAsJsonObject("attributes"));
        return item;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if (bytes.length == 0) return new JsonObject();
        return new Gson().fromJson(new String(bytes, StandardCharsets.UTF_8), JsonObject.class);
    }

    /**
     * filter[organization-id] is "id" or "id,parents": the church's own categories, and with
     * "parents" those of its conference too. filter[world-approved-by-canada]=true leaves out the
     * categories not approved for Canada. The groups and organizations go in "included".
     */
    private void listCategories(HttpExchange exchange, Map<String, String> query) throws IOException {
        String[] orgFilter = query.getOrDefault("filter[organization-id]", "").split(",");
        java.util.Set<String> orgs = new java.util.HashSet<>();
        orgs.add(orgFilter[0]);
        JsonObject church = churches.get(orgFilter[0]);
        if (orgFilter.length > 1 && orgFilter[1].equals("parents") && church != null && church.has("parent")) {
            orgs.add(church.get("parent").getAsString());
        }
        String status = query.get("filter[status]");
        boolean canada = "true".equals(query.get("filter[world-approved-by-canada]"));
        JsonArray data = new JsonArray();
        java.util.Set<String> usedGroups = new java.util.LinkedHashSet<>();
        java.util.Set<String> usedOrgs = new java.util.LinkedHashSet<>();
        for (JsonObject category : categories.values()) {
            JsonObject a = category.getAsJsonObject("attributes");
            if (!orgs.contains(category.get("organization").getAsString())) continue;
            if (status != null && !status.equals(text(a, "status"))) continue;
            if (canada && a.has("world-approved-by-canada") && !a.get("world-approved-by-canada").getAsBoolean()) continue;
            JsonObject item = new JsonObject();
            item.addProperty("type", "payment-categories");
            item.addProperty("id", category.get("id").getAsString());
            item.add("attributes", a);
            JsonObject relationships = new JsonObject();
            relationships.add("payment-group", relationship("payment-groups", category.get("group").getAsString()));
            relationships.add("organization", relationship("organizations", category.get("organization").getAsString()));
            item.add("relationships", relationships);
            data.add(item);
            usedGroups.add(category.get("group").getAsString());
            usedOrgs.add(category.get("organization").getAsString());
        }
        JsonArray included = new JsonArray();
        for (String group : usedGroups) {
            JsonObject item = new JsonObject();
            item.addProperty("type", "payment-groups");
            item.addProperty("id", group);
            item.add("attributes", groups.get(group).getAsJsonObject("attributes"));
            included.add(item);
        }
        for (String org : usedOrgs) included.add(organization(churches.get(org)));
        JsonObject body = new JsonObject();
        body.add("data", data);
        body.add("included", included);
        send(exchange, 200, body);
    }

    /** The featured videos, their dates set from the seed's days before or after today. */
    private void listVideos(HttpExchange exchange) throws IOException {
        JsonArray data = new JsonArray();
        for (JsonElement video : videos) {
            JsonObject v = video.getAsJsonObject();
            JsonObject a = v.getAsJsonObject("attributes").deepCopy();
            a.addProperty("start-date", java.time.LocalDate.now().plusDays(v.get("start-days-from-today").getAsInt()).toString());
            a.addProperty("end-date", java.time.LocalDate.now().plusDays(v.get("end-days-from-today").getAsInt()).toString());
            JsonObject item = new JsonObject();
            item.addProperty("type", "featured-videos");
            item.addProperty("id", v.get("id").getAsString());
            item.add("attributes", a);
            data.add(item);
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        send(exchange, 200, body);
    }

    /** A video's player config: its progressive files, one per quality, served from here. */
    private void videoConfig(HttpExchange exchange, String videoId) throws IOException {
        boolean known = false;
        for (JsonElement video : videos) {
            known |= video.getAsJsonObject().getAsJsonObject("attributes").get("url").getAsString().endsWith("/" + videoId);
        }
        if (!known) {
            error(exchange, 404, "Not found", "No such video");
            return;
        }
        JsonArray progressive = new JsonArray();
        for (String quality : new String[]{"360p", "540p", "720p", "1080p"}) {
            JsonObject file = new JsonObject();
            file.addProperty("quality", quality);
            file.addProperty("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/media/" + videoId + "-" + quality + ".mp4");
            progressive.add(file);
        }
        JsonObject files = new JsonObject();
        files.add("progressive", progressive);
        JsonObject request = new JsonObject();
        request.add("files", files);
        JsonObject body = new JsonObject();
        body.add("request", request);
        send(exchange, 200, body);
    }

    private static JsonObject relationship(String type, String id) {
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("id", id);
        JsonObject relationship = new JsonObject();
        relationship.add("data", data);
        return relationship;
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

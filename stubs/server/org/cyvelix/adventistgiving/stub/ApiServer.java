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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's JSON:API server, which cannot be had here: a small in-memory server on a
 * loopback port, seeded from stubs/server/seed.json. It answers from its stored state.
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
    /** One-time payments and recurring gifts, newest last, each with its "user" and "line-items". */
    private final List<JsonObject> payments = new ArrayList<>();
    private final List<JsonObject> recurring = new ArrayList<>();
    /** Recurring line items created but not yet part of a gift. */
    private final Map<String, JsonObject> newLineItems = new LinkedHashMap<>();
    /** When set, every request whose path and query hold failPath is answered with this status and a JSON:API error. */
    private volatile int failWithStatus;
    private volatile String failPath = "/";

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
            for (JsonElement gift : data.getAsJsonArray("payments")) payments.add(seededGift(gift.getAsJsonObject()));
            for (JsonElement gift : data.getAsJsonArray("recurring-payments")) recurring.add(seededGift(gift.getAsJsonObject()));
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

    /** The stored user with that email, for tests to check what the app changed. */
    public synchronized JsonObject user(String email) {
        return findUserByEmail(email);
    }

    /** The stored one-time payments and recurring gifts, for tests to check what the app sent. */
    public synchronized List<JsonObject> payments() {
        return new ArrayList<>(payments);
    }

    public synchronized List<JsonObject> recurringGifts() {
        return new ArrayList<>(recurring);
    }

    public void failWith(int status) {
        failWith(status, "/");
    }

    public void failWith(int status, String pathOrQuery) {
        failPath = pathOrQuery;
        failWithStatus = status;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            JsonObject body = readBody(exchange);
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (failWithStatus != 0 && exchange.getRequestURI().toString().contains(failPath)) {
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
            } else if (method.equals("GET") && path.equals("/v1/user/resend-confirmation")) {
                JsonObject user = users.get(query.getOrDefault("user_id", ""));
                if (user == null) error(exchange, 404, "Not found", "No such user");
                else send(exchange, user.getAsJsonObject("attributes").get("email-verified").getAsBoolean() ? 202 : 200, null);
            } else if (signedIn(exchange) == null && (path.startsWith("/v1/user") || path.startsWith("/v1/payments")
                    || path.startsWith("/v1/recurring"))) {
                error(exchange, 401, "Unauthorized", "The access token is missing, unknown or ended");
            } else if (method.equals("GET") && path.equals("/v1/user")) {
                send(exchange, 200, document(userResource(signedIn(exchange))));
            } else if (method.equals("PATCH") && path.equals("/v1/user")) {
                updateUser(exchange, signedIn(exchange), body.getAsJsonObject("data").getAsJsonObject("attributes"));
            } else if (method.equals("DELETE") && path.equals("/v1/user/logout")) {
                tokens.remove(exchange.getRequestHeaders().getFirst("Authorization").substring("Bearer ".length()));
                send(exchange, 204, null);
            } else if (method.equals("POST") && path.matches("/v1/payments/create-(auth-)?and-capture")) {
                createPayment(exchange, signedIn(exchange), body.getAsJsonObject("data"), path.contains("auth-"));
            } else if (method.equals("POST") && path.equals("/v1/recurring-payments")) {
                createRecurring(exchange, signedIn(exchange), body.getAsJsonObject("data"));
            } else if (method.equals("GET") && path.equals("/v1/payments")) {
                listGifts(exchange, payments, signedIn(exchange), query);
            } else if (method.equals("GET") && path.equals("/v1/recurring-payments")) {
                listGifts(exchange, recurring, signedIn(exchange), query);
            } else if (method.equals("GET") && path.matches("/v1/recurring-payments/[0-9]+")) {
                showGift(exchange, recurring, signedIn(exchange), path.substring("/v1/recurring-payments/".length()));
            } else if (path.matches("/v1/recurring-payments/[0-9]+(/disable|/enable)?")) {
                changeRecurring(exchange, method, path, signedIn(exchange), body);
            } else if (method.equals("POST") && path.equals("/v1/recurring-line-items")) {
                JsonObject data = body.getAsJsonObject("data");
                String category = text(data.getAsJsonObject("relationships").getAsJsonObject("payment-category").getAsJsonObject("data"), "id");
                double amount = data.getAsJsonObject("attributes").get("amount").getAsDouble();
                if (amount <= 0 || !categories.containsKey(category)) {
                    error(exchange, 422, "Unprocessable entity", "Each amount must be above zero and for a known category");
                } else {
                    JsonObject item = lineItem(category, amount);
                    newLineItems.put(item.get("id").getAsString(), item);
                    send(exchange, 201, document(lineItemResource(item)));
                }
            } else if (method.equals("PATCH") && path.startsWith("/v1/recurring-line-items/")) {
                JsonObject item = findLineItem(path.substring("/v1/recurring-line-items/".length()));
                double amount = body.getAsJsonObject("data").getAsJsonObject("attributes").get("amount").getAsDouble();
                if (item == null) error(exchange, 404, "Not found", "No such line item");
                else if (amount <= 0) error(exchange, 422, "Unprocessable entity", "Each amount must be above zero");
                else {
                    item.addProperty("amount", amount);
                    for (JsonObject gift : recurring) gift.getAsJsonObject("attributes").addProperty("amount", total(gift));
                    send(exchange, 200, document(lineItemResource(item)));
                }
            } else if (method.equals("GET") && path.matches("/v1/payments/[0-9]+")) {
                showGift(exchange, payments, signedIn(exchange), path.substring("/v1/payments/".length()));
            } else if (path.startsWith("/v1/user/saved-payment-methods")) {
                savedMethods(exchange, method, path, signedIn(exchange), body);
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
        // Under OAuth 2, expires_in is the token's lifetime in seconds, but this stub never ends a
        // token and accepts it until logout.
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
        user.add("saved-payment-methods", new JsonArray());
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

    /** Profile fields, the privacy flag, and a new password when the current one is given right. */
    private void updateUser(HttpExchange exchange, JsonObject user, JsonObject changes) throws IOException {
        JsonObject attributes = user.getAsJsonObject("attributes");
        if (changes.has("password")) {
            if (!user.get("password").getAsString().equals(text(changes, "current-password"))) {
                error(exchange, 422, "Unprocessable entity", "The current password is not right");
                return;
            }
            user.addProperty("password", text(changes, "password"));
        }
        for (Map.Entry<String, JsonElement> change : changes.entrySet()) {
            String key = change.getKey();
            if (key.equals("accepted-privacy-policy")) {
                attributes.addProperty(key, Boolean.parseBoolean(change.getValue().getAsString()));
            } else if (key.equals("new-email")) {
                attributes.add("email", change.getValue());
            } else if (!key.contains("password")) {
                attributes.add(key, change.getValue());
            }
        }
        send(exchange, 200, document(userResource(user)));
    }

    /**
     * A user's saved cards and bank accounts. A new card needs a number that passes the Luhn
     * check and an expiration month not yet past; only its last digits and expiration date are
     * kept. A bank account needs a nine-digit routing number and an account number.
     */
    private void savedMethods(HttpExchange exchange, String method, String path, JsonObject user, JsonObject body) throws IOException {
        JsonArray methods = user.getAsJsonArray("saved-payment-methods");
        String id = path.replaceFirst("/v1/user/saved-payment-methods/?", "");
        JsonObject found = null;
        for (JsonElement m : methods) {
            if (m.getAsJsonObject().get("id").getAsString().equals(id)) found = m.getAsJsonObject();
        }
        if (method.equals("GET")) {
            JsonArray data = new JsonArray();
            for (JsonElement m : methods) data.add(savedMethod(m.getAsJsonObject()));
            JsonObject answer = new JsonObject();
            answer.add("data", data);
            send(exchange, 200, answer);
        } else if (method.equals("POST")) {
            JsonObject a = body.getAsJsonObject("data").getAsJsonObject("attributes");
            String problem = paymentDetailsProblem(a);
            if (problem != null) {
                error(exchange, 422, "Unprocessable entity", problem);
                return;
            }
            JsonObject stored = new JsonObject();
            stored.addProperty("id", Integer.toString(nextId++));
            stored.add("attributes", storedPaymentDetails(a));
            methods.add(stored);
            send(exchange, 201, document(savedMethod(stored)));
        } else if (found == null) {
            error(exchange, 404, "Not found", "No such payment method");
        } else if (method.equals("PATCH")) {
            found.getAsJsonObject("attributes").addProperty("nickname",
                    text(body.getAsJsonObject("data").getAsJsonObject("attributes"), "nickname"));
            send(exchange, 200, document(savedMethod(found)));
        } else {
            methods.remove(found);
            send(exchange, 204, null);
        }
    }

    /**
     * A one-time payment with a saved method of the user, or (auth-and-capture) with card or bank
     * details checked as when saving them. Its line items come from "bulk-create"; every amount
     * must be above zero.
     */
    private void createPayment(HttpExchange exchange, JsonObject user, JsonObject data, boolean oneTimeDetails) throws IOException {
        JsonObject relationships = data.getAsJsonObject("relationships");
        JsonObject methodData = relationships.getAsJsonObject("payment-method").getAsJsonObject("data");
        JsonObject paidWith;
        if (oneTimeDetails) {
            String problem = paymentDetailsProblem(methodData.getAsJsonObject("attributes"));
            if (problem != null) {
                error(exchange, 422, "Unprocessable entity", problem);
                return;
            }
            paidWith = storedPaymentDetails(methodData.getAsJsonObject("attributes"));
        } else {
            paidWith = savedMethodOf(user, text(methodData, "id"));
            if (paidWith == null) {
                error(exchange, 422, "Unprocessable entity", "No such saved payment method");
                return;
            }
        }
        JsonObject gift = newGift(exchange, user, relationships);
        if (gift == null) return;
        gift.add("payment-method", paidWith);
        gift.getAsJsonObject("attributes").addProperty("status", "captured");
        gift.getAsJsonObject("attributes").addProperty("created-at", java.time.LocalDate.now().toString());
        payments.add(gift);
        send(exchange, 201, document(giftResource(gift, "payments")));
    }

    /**
     * A recurring gift with a saved method: its period and start date decide the next charge
     * date, one period after the start.
     */
    private void createRecurring(HttpExchange exchange, JsonObject user, JsonObject data) throws IOException {
        JsonObject relationships = data.getAsJsonObject("relationships");
        JsonObject paidWith = savedMethodOf(user, text(relationships.getAsJsonObject("saved-payment-method").getAsJsonObject("data"), "id"));
        String period = text(data.getAsJsonObject("attributes"), "period");
        java.time.LocalDate start;
        try {
            start = java.time.LocalDate.parse(text(data.getAsJsonObject("attributes"), "start-date"));
        } catch (RuntimeException e) {
            start = null;
        }
        String problem = paidWith == null ? "No such saved payment method"
                : start == null || start.isBefore(java.time.LocalDate.now()) ? "The start date must be today or later"
                : nextCharge(start, period) == null ? "Unknown period " + period : null;
        if (problem != null) {
            error(exchange, 422, "Unprocessable entity", problem);
            return;
        }
        JsonObject gift = newGift(exchange, user, relationships);
        if (gift == null) return;
        gift.add("payment-method", paidWith);
        JsonObject attributes = gift.getAsJsonObject("attributes");
        attributes.addProperty("period", period);
        attributes.addProperty("start-date", start.toString());
        attributes.addProperty("first-charge-date", start.toString());
        attributes.addProperty("created-at", java.time.LocalDate.now().toString());
        attributes.addProperty("next-charge-date", nextCharge(start, period).toString());
        attributes.addProperty("status", "active");
        recurring.add(gift);
        send(exchange, 201, document(giftResource(gift, "recurring-payments")));
    }

    private static java.time.LocalDate nextCharge(java.time.LocalDate from, String period) {
        switch (period) {
            case "weekly": return from.plusWeeks(1);
            case "biweekly": return from.plusWeeks(2);
            case "semimonthly": return from.plusDays(15);
            case "monthly": return from.plusMonths(1);
            case "bimonthly": return from.plusMonths(2);
            case "quarterly": return from.plusMonths(3);
            case "yearly": return from.plusYears(1);
            default: return null;
        }
    }

    /** The organization and line items of a new gift, or null after refusing them. */
    private JsonObject newGift(HttpExchange exchange, JsonObject user, JsonObject relationships) throws IOException {
        String organization = text(relationships.getAsJsonObject("organization").getAsJsonObject("data"), "id");
        JsonArray items = new JsonArray();
        double total = 0;
        for (JsonElement requested : relationships.getAsJsonObject("line-items").getAsJsonArray("bulk-create")) {
            JsonObject r = requested.getAsJsonObject();
            double amount = r.has("amount") && !r.get("amount").isJsonNull() ? r.get("amount").getAsDouble() : 0;
            if (amount <= 0 || !categories.containsKey(text(r, "payment-category-id"))) {
                error(exchange, 422, "Unprocessable entity", "Each amount must be above zero and for a known category");
                return null;
            }
            items.add(lineItem(text(r, "payment-category-id"), amount));
            total += amount;
        }
        if (items.size() == 0 || !churches.containsKey(organization)) {
            error(exchange, 422, "Unprocessable entity", "A gift needs a church and at least one amount");
            return null;
        }
        JsonObject gift = new JsonObject();
        gift.addProperty("id", Integer.toString(nextId++));
        gift.addProperty("user", user.get("id").getAsString());
        gift.addProperty("organization", organization);
        JsonObject attributes = new JsonObject();
        attributes.addProperty("amount", total);
        gift.add("attributes", attributes);
        gift.add("line-items", items);
        return gift;
    }

    /**
     * Disabling, enabling, deleting a recurring gift, or changing its saved method or the line
     * items it is made of (by their ids, those just created included).
     */
    private void changeRecurring(HttpExchange exchange, String method, String path, JsonObject user, JsonObject body) throws IOException {
        String id = path.split("/")[3];
        JsonObject gift = null;
        for (JsonObject g : recurring) {
            if (g.get("id").getAsString().equals(id) && g.get("user").getAsString().equals(user.get("id").getAsString())) gift = g;
        }
        if (gift == null) {
            error(exchange, 404, "Not found", "No such recurring gift");
            return;
        }
        JsonObject attributes = gift.getAsJsonObject("attributes");
        if (path.endsWith("/disable") || path.endsWith("/enable")) {
            if (path.endsWith("/enable") && !gift.getAsJsonObject("payment-method").has("id")) {
                error(exchange, 422, "Unprocessable entity", "A gift needs a saved payment method to be enabled");
                return;
            }
            attributes.addProperty("status", path.endsWith("/enable") ? "active" : "inactive");
        } else if (method.equals("DELETE")) {
            recurring.remove(gift);
            send(exchange, 204, null);
            return;
        } else {
            JsonObject relationships = body.getAsJsonObject("data").getAsJsonObject("relationships");
            if (relationships.has("saved-payment-method")) {
                JsonObject paidWith = savedMethodOf(user, text(relationships.getAsJsonObject("saved-payment-method").getAsJsonObject("data"), "id"));
                if (paidWith == null) {
                    error(exchange, 422, "Unprocessable entity", "No such saved payment method");
                    return;
                }
                gift.add("payment-method", paidWith);
            }
            if (relationships.has("line-items")) {
                JsonArray items = new JsonArray();
                for (JsonElement ref : relationships.getAsJsonObject("line-items").getAsJsonArray("data")) {
                    JsonObject item = findLineItem(text(ref.getAsJsonObject(), "id"));
                    if (item == null) {
                        error(exchange, 422, "Unprocessable entity", "No such line item " + text(ref.getAsJsonObject(), "id"));
                        return;
                    }
                    items.add(item);
                }
                if (items.size() == 0) {
                    error(exchange, 422, "Unprocessable entity", "A recurring gift cannot be empty");
                    return;
                }
                for (JsonElement item : items) newLineItems.remove(item.getAsJsonObject().get("id").getAsString());
                gift.add("line-items", items);
                attributes.addProperty("amount", total(gift));
            }
        }
        send(exchange, 200, document(giftResource(gift, "recurring-payments")));
    }

    private JsonObject findLineItem(String id) {
        if (newLineItems.containsKey(id)) return newLineItems.get(id);
        for (JsonObject gift : recurring) {
            for (JsonElement item : gift.getAsJsonArray("line-items")) {
                if (item.getAsJsonObject().get("id").getAsString().equals(id)) return item.getAsJsonObject();
            }
        }
        return null;
    }

    private static double total(JsonObject gift) {
        double total = 0;
        for (JsonElement item : gift.getAsJsonArray("line-items")) total += item.getAsJsonObject().get("amount").getAsDouble();
        return total;
    }

    private static JsonObject lineItemResource(JsonObject item) {
        JsonObject resource = new JsonObject();
        resource.addProperty("type", "line-items");
        resource.addProperty("id", item.get("id").getAsString());
        JsonObject attributes = new JsonObject();
        attributes.addProperty("amount", item.get("amount").getAsDouble());
        resource.add("attributes", attributes);
        JsonObject relationships = new JsonObject();
        relationships.add("payment-category", relationship("payment-categories", item.get("category").getAsString()));
        resource.add("relationships", relationships);
        return resource;
    }

    /** A gift of the seed: its user, church, method id and [category, amount] pairs. */
    private JsonObject seededGift(JsonObject seed) {
        JsonObject gift = new JsonObject();
        gift.addProperty("id", Integer.toString(nextId++));
        gift.add("user", seed.get("user"));
        gift.add("organization", seed.get("organization"));
        JsonObject method = seed.get("method").isJsonNull() ? null : savedMethodOf(users.get(seed.get("user").getAsString()), seed.get("method").getAsString());
        gift.add("payment-method", method == null ? new JsonObject() : method);
        JsonArray items = new JsonArray();
        double total = 0;
        for (JsonElement pair : seed.getAsJsonArray("line-items")) {
            items.add(lineItem(pair.getAsJsonArray().get(0).getAsString(), pair.getAsJsonArray().get(1).getAsDouble()));
            total += pair.getAsJsonArray().get(1).getAsDouble();
        }
        gift.add("line-items", items);
        JsonObject attributes = new JsonObject();
        for (String key : new String[]{"created-at", "period", "start-date", "next-charge-date", "status"}) {
            if (seed.has(key)) attributes.add(key, seed.get(key));
        }
        if (!attributes.has("status")) attributes.addProperty("status", "captured");
        if (seed.has("start-date")) {
            attributes.add("created-at", seed.get("start-date"));
            attributes.add("first-charge-date", seed.get("start-date"));
        }
        attributes.addProperty("amount", total);
        gift.add("attributes", attributes);
        return gift;
    }

    private JsonObject lineItem(String category, double amount) {
        JsonObject item = new JsonObject();
        item.addProperty("id", Integer.toString(nextId++));
        item.addProperty("category", category);
        item.addProperty("amount", amount);
        return item;
    }

    /** A page of the user's gifts, newest first, with their churches and methods included. */
    private void listGifts(HttpExchange exchange, List<JsonObject> gifts, JsonObject user, Map<String, String> query) throws IOException {
        int size = Integer.parseInt(query.getOrDefault("page[size]", "10"));
        int number = Integer.parseInt(query.getOrDefault("page[number]", "1"));
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject gift : gifts) {
            if (gift.get("user").getAsString().equals(user.get("id").getAsString())) mine.add(0, gift);
        }
        JsonArray data = new JsonArray();
        JsonArray included = new JsonArray();
        java.util.Set<String> orgs = new java.util.LinkedHashSet<>();
        for (int i = (number - 1) * size; i < Math.min(mine.size(), number * size); i++) {
            data.add(giftResource(mine.get(i), gifts == payments ? "payments" : "recurring-payments"));
            orgs.add(mine.get(i).get("organization").getAsString());
            if (mine.get(i).getAsJsonObject("payment-method").has("id")) included.add(savedMethod(mine.get(i).getAsJsonObject("payment-method")));
        }
        for (String org : orgs) included.add(organization(churches.get(org)));
        JsonObject body = new JsonObject();
        body.add("data", data);
        body.add("included", included);
        send(exchange, 200, body);
    }

    /** One gift with its line items, their categories and groups, its church and its method. */
    private void showGift(HttpExchange exchange, List<JsonObject> gifts, JsonObject user, String id) throws IOException {
        JsonObject gift = null;
        for (JsonObject g : gifts) {
            if (g.get("id").getAsString().equals(id) && g.get("user").getAsString().equals(user.get("id").getAsString())) gift = g;
        }
        if (gift == null) {
            error(exchange, 404, "Not found", "No such gift");
            return;
        }
        String type = gifts == payments ? "payments" : "recurring-payments";
        JsonArray included = new JsonArray();
        java.util.Set<String> groupIds = new java.util.LinkedHashSet<>();
        java.util.Set<String> orgIds = new java.util.LinkedHashSet<>();
        orgIds.add(gift.get("organization").getAsString());
        for (JsonElement element : gift.getAsJsonArray("line-items")) {
            JsonObject item = element.getAsJsonObject();
            JsonObject category = categories.get(item.get("category").getAsString());
            included.add(lineItemResource(item));
            included.add(categoryResource(category));
            groupIds.add(category.get("group").getAsString());
            orgIds.add(category.get("organization").getAsString());
        }
        for (String group : groupIds) included.add(resource("payment-groups", groups.get(group)));
        for (String org : orgIds) included.add(organization(churches.get(org)));
        if (gift.getAsJsonObject("payment-method").has("id")) included.add(savedMethod(gift.getAsJsonObject("payment-method")));
        JsonObject body = document(giftResource(gift, type));
        body.add("included", included);
        send(exchange, 200, body);
    }

    private JsonObject giftResource(JsonObject gift, String type) {
        JsonObject item = new JsonObject();
        item.addProperty("type", type);
        item.addProperty("id", gift.get("id").getAsString());
        JsonObject attributes = gift.getAsJsonObject("attributes").deepCopy();
        JsonObject method = gift.getAsJsonObject("payment-method").has("attributes")
                ? gift.getAsJsonObject("payment-method").getAsJsonObject("attributes") : gift.getAsJsonObject("payment-method");
        attributes.add("last-digits", method.get("last-digits"));
        item.add("attributes", attributes);
        JsonObject relationships = new JsonObject();
        relationships.add("organization", relationship("organizations", gift.get("organization").getAsString()));
        JsonArray items = new JsonArray();
        for (JsonElement lineItem : gift.getAsJsonArray("line-items")) {
            JsonObject data = new JsonObject();
            data.addProperty("type", "line-items");
            data.addProperty("id", lineItem.getAsJsonObject().get("id").getAsString());
            items.add(data);
        }
        JsonObject lineItems = new JsonObject();
        lineItems.add("data", items);
        relationships.add("line-items", lineItems);
        if (gift.getAsJsonObject("payment-method").has("id")) {
            relationships.add("saved-payment-method", relationship("saved-payment-methods",
                    gift.getAsJsonObject("payment-method").get("id").getAsString()));
        } else {
            JsonObject none = new JsonObject();
            none.add("data", com.google.gson.JsonNull.INSTANCE);
            relationships.add("saved-payment-method", none);
        }
        if (type.equals("recurring-payments")) addCharges(attributes);
        item.add("relationships", relationships);
        return item;
    }

    /**
     * A recurring gift's figures: the charges its schedule has made from its start date up to
     * today, each at its amount; the year to date sums those of this year.
     */
    private static void addCharges(JsonObject attributes) {
        java.time.LocalDate today = java.time.LocalDate.now();
        double amount = attributes.get("amount").getAsDouble();
        double yearToDate = 0;
        double grandTotal = 0;
        java.time.LocalDate last = null;
        for (java.time.LocalDate charge = java.time.LocalDate.parse(text(attributes, "start-date")); !charge.isAfter(today);
                charge = nextCharge(charge, text(attributes, "period"))) {
            grandTotal += amount;
            if (charge.getYear() == today.getYear()) yearToDate += amount;
            last = charge;
        }
        attributes.addProperty("ytd-amount", yearToDate);
        attributes.addProperty("grand-total-amount", grandTotal);
        if (last != null) attributes.addProperty("last-charge-date", last.toString());
    }

    private static JsonObject savedMethodOf(JsonObject user, String id) {
        for (JsonElement m : user.getAsJsonArray("saved-payment-methods")) {
            if (m.getAsJsonObject().get("id").getAsString().equals(id)) return m.getAsJsonObject();
        }
        return null;
    }

    /** Why card or bank details would be refused, or null when they are fine. */
    private static String paymentDetailsProblem(JsonObject a) {
        if (text(a, "kind").equals("CreditCard")) {
            String number = text(a, "card-number").replaceAll("\\s", "");
            int sum = 0;
            for (int i = 0; i < number.length(); i++) {
                int digit = number.charAt(number.length() - 1 - i) - '0';
                if (digit < 0 || digit > 9) return "The card number is not valid";
                sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
            }
            if (number.length() < 13 || sum % 10 != 0) return "The card number is not valid";
            try {
                java.time.YearMonth expires = java.time.YearMonth.of(Integer.parseInt(text(a, "expiration-year")),
                        Integer.parseInt(text(a, "expiration-month")));
                if (expires.isBefore(java.time.YearMonth.now())) return "The card has expired";
            } catch (RuntimeException e) {
                return "The expiration date is not valid";
            }
        } else if (!text(a, "routing-number").matches("[0-9]{9}") || !text(a, "account-number").matches("[0-9]{4,17}")) {
            return "The routing or account number is not valid";
        }
        return null;
    }

    /** What is kept of card or bank details: kind, nickname, country, last digits, expiry or type. */
    private static JsonObject storedPaymentDetails(JsonObject a) {
        JsonObject stored = new JsonObject();
        boolean card = text(a, "kind").equals("CreditCard");
        String number = (card ? text(a, "card-number") : text(a, "account-number")).replaceAll("\\s", "");
        stored.addProperty("kind", card ? "CreditCard" : "ElectronicCheck");
        stored.addProperty("nickname", text(a, "nickname"));
        stored.addProperty("country-of-use", text(a, "country-of-use"));
        stored.addProperty("last-digits", number.substring(number.length() - 4));
        if (card) {
            stored.addProperty("expiration-date", java.time.YearMonth.of(Integer.parseInt(text(a, "expiration-year")),
                    Integer.parseInt(text(a, "expiration-month"))).atEndOfMonth().toString());
        } else {
            stored.addProperty("account-type", text(a, "account-type"));
        }
        return stored;
    }

    private static JsonObject savedMethod(JsonObject stored) {
        return resource("saved-payment-methods", stored);
    }

    /** The JSON:API resource of a stored object: its type, id and attributes. */
    private static JsonObject resource(String type, JsonObject stored) {
        JsonObject item = new JsonObject();
        item.addProperty("type", type);
        item.addProperty("id", stored.get("id").getAsString());
        item.add("attributes", stored.getAsJsonObject("attributes"));
        return item;
    }

    /** A payment category with its group and organization. */
    private static JsonObject categoryResource(JsonObject category) {
        JsonObject item = resource("payment-categories", category);
        JsonObject relationships = new JsonObject();
        relationships.add("payment-group", relationship("payment-groups", category.get("group").getAsString()));
        relationships.add("organization", relationship("organizations", category.get("organization").getAsString()));
        item.add("relationships", relationships);
        return item;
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
        return resource("users", user);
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
            data.add(categoryResource(category));
            usedGroups.add(category.get("group").getAsString());
            usedOrgs.add(category.get("organization").getAsString());
        }
        JsonArray included = new JsonArray();
        for (String group : usedGroups) included.add(resource("payment-groups", groups.get(group)));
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
        return resource("organizations", church);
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
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.api+json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/* Stand-in for the Belnovel mobile API server, for tests and tries (described in the class comment below). */
package com.belnovel.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the Belnovel mobile API (APIClient.URL_MAIN), which can't be had here. A small
 * in-memory server on the JDK's HTTP server, listening on 127.0.0.1, that serves just the requests
 * APIClient makes under {org}/users/{user}/{type}: POST one record or an array of one type, PUT and
 * DELETE by record ID, PUT by activity_id (upsert) and the media upload ({record ID}/media). It
 * checks the authentication_token, gives each record a record_id and answers with the record, or
 * the array, under its type name; errors go under "errors" as {code, message, activity_id}.
 * Start: java -cp gson.jar stubs/api-server/com/belnovel/stub/BelnovelAPIServer.java PORT [TOKEN]
 */
public class BelnovelAPIServer implements HttpHandler {
    public static final String PATH = "/v1/organizations/";

    private final HttpServer server;
    private final String token;
    /** org/users/user/type -> record ID -> record */
    private final Map<String, Map<String, JsonObject>> records = new HashMap<String, Map<String, JsonObject>>();
    private int lastID = 0;

    public BelnovelAPIServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BelnovelAPIServer server = new BelnovelAPIServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "token");
        System.out.println("Belnovel API stand-in at " + server.getURL());
    }

    /** The URL that stands for APIClient.URL_MAIN. */
    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** The records held for one user and type, in the order they came. */
    public synchronized List<JsonObject> getRecords(String organizationID, String userID, String type) {
        return new ArrayList<JsonObject>(held(organizationID + "/users/" + userID + "/" + type).values());
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length()).replaceFirst("\\.json$", "");
        String[] parts = path.split("/");
        String method = exchange.getRequestMethod();
        byte[] body = read(exchange.getRequestBody());
        if (parts.length < 4 || !parts[1].equals("users")) {
            answer(exchange, 404, errors(404, "No such resource", null));
            return;
        }
        String type = parts[3];
        Map<String, JsonObject> held = held(parts[0] + "/users/" + parts[2] + "/" + type);
        boolean media = parts.length == 6 && parts[5].equals("media") && method.equals("POST");
        JsonObject request = media ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String given = media ? query(exchange, "authentication_token")
                : request.has("authentication_token") ? request.get("authentication_token").getAsString() : null;
        if (!token.equals(given)) {
            answer(exchange, 401, errors(401, "Invalid authentication token", null));
        } else if (media) {
            JsonObject record = held.get(parts[4]);
            if (record == null || !new String(body, StandardCharsets.ISO_8859_1).contains("name=\"media\"")) {
                answer(exchange, record == null ? 404 : 422, errors(record == null ? 404 : 422, "No record or no media part", null));
                return;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", String.valueOf(++lastID));
            item.addProperty("url", getURL() + path + "/" + lastID);
            if (!record.has("media") || !record.get("media").isJsonArray()) {
                record.add("media", new JsonArray());
            }
            record.getAsJsonArray("media").add(item);
            JsonObject result = new JsonObject();
            result.add("media", item);
            answer(exchange, 201, result);
        } else if (method.equals("DELETE") && parts.length == 5) {
            JsonObject record = held.remove(parts[4]);
            answer(exchange, record == null ? 404 : 200, record == null ? errors(404, "No " + type + " record " + parts[4], null) : under(type, record));
        } else if (!request.has(type) || !(request.get(type).isJsonObject() || request.get(type).isJsonArray() && method.equals("POST"))) {
            answer(exchange, 422, errors(422, "The body holds no " + type + " record", null));
        } else if (method.equals("POST") && parts.length == 4 && request.get(type).isJsonArray()) {
            JsonArray added = new JsonArray();
            JsonArray refused = new JsonArray();
            for (JsonElement element : request.getAsJsonArray(type)) {
                if (element.isJsonObject()) {
                    added.add(add(held, element.getAsJsonObject(), String.valueOf(++lastID)));
                } else {
                    refused.add(error(422, "A record must be an object", null));
                }
            }
            JsonObject result = under(type, added);
            if (refused.size() > 0) {
                result.add("errors", refused);
            }
            answer(exchange, refused.size() > 0 ? 422 : 201, result);
        } else if (method.equals("POST") && parts.length == 4) {
            answer(exchange, 201, under(type, add(held, request.getAsJsonObject(type), String.valueOf(++lastID))));
        } else if (method.equals("PUT") && parts.length == 6 && parts[4].equals("activity_id")) {
            String recordID = null;
            for (JsonObject record : held.values()) {
                if (record.has("activity_id") && record.get("activity_id").getAsString().equals(parts[5])) {
                    recordID = record.get("record_id").getAsString();
                }
            }
            JsonObject record = request.getAsJsonObject(type);
            record.addProperty("activity_id", parts[5]);
            answer(exchange, 200, under(type, add(held, record, recordID != null ? recordID : String.valueOf(++lastID))));
        } else if (method.equals("PUT") && parts.length == 5 && held.containsKey(parts[4])) {
            answer(exchange, 200, under(type, add(held, request.getAsJsonObject(type), parts[4])));
        } else {
            answer(exchange, 404, errors(404, "No such resource", null));
        }
    }

    private Map<String, JsonObject> held(String key) {
        if (!records.containsKey(key)) {
            records.put(key, new LinkedHashMap<String, JsonObject>());
        }
        return records.get(key);
    }

    private static JsonObject add(Map<String, JsonObject> held, JsonObject record, String recordID) {
        record.addProperty("record_id", recordID);
        held.put(recordID, record);
        return record;
    }

    private static JsonObject under(String key, JsonElement value) {
        JsonObject result = new JsonObject();
        result.add(key, value);
        return result;
    }

    private static JsonObject error(int code, String message, String activityID) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.addProperty("activity_id", activityID);
        return error;
    }

    private static JsonObject errors(int code, String message, String activityID) {
        JsonArray errors = new JsonArray();
        errors.add(error(code, message, activityID));
        return under("errors", errors);
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, JsonObject result) throws IOException {
        byte[] bytes = result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}

/*
 * Stand-in for the PlayAround web service (WebServiceConstant's endpoint), a server that can't be
 * had here: a small working HTTP server of ours, JDK only, doing just what the SDK calls.
 *
 *   java stubs/PlayAroundService.java PORT BEHAVIOUR     (BEHAVIOUR: get_matching_users or webview)
 *
 * Each request names its caller by the PA-Host-User header (JSON with id and, when set, nickname)
 * and the Application-Id header. The service keeps the users it has seen for each application,
 * gives each a numeric PlayAround id in order, and records who played with whom.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayAroundService {
    private static final Pattern JSON_STRING_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private static final class User {
        final int id;
        final String hostUserId;
        String nickname;
        final Set<User> playedWith = new LinkedHashSet<>();

        User(int id, String hostUserId) {
            this.id = id;
            this.hostUserId = hostUserId;
        }
    }

    private final String behaviour;
    private final HttpServer server;
    /** Application id, then host user id, to user. */
    private final Map<String, Map<String, User>> usersByApplication = new HashMap<>();
    private int lastId;

    public PlayAroundService(int port, String behaviour) throws IOException {
        this.behaviour = behaviour;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new PlayAroundService(Integer.parseInt(args[0]), args[1]);
        System.out.println("PlayAround service stand-in on http://localhost:" + args[0] + ", behaviour " + args[1]);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            boolean post = exchange.getRequestMethod().equals("POST");
            Headers headers = exchange.getRequestHeaders();
            if ((path.startsWith("/users/") || path.startsWith("/events")) && !hasToken(headers)) {
                send(exchange, 401, "{\"error\": \"no token\"}");
                return;
            }
            Map<String, User> users = usersByApplication.computeIfAbsent(
                    String.valueOf(headers.getFirst("Application-Id")), k -> new LinkedHashMap<>());
            User caller = caller(headers, users);
            if (caller == null) {
                send(exchange, 400, "{\"error\": \"no PA-Host-User\"}");
            } else if (!post && path.equals("/guests/behaviour")) {
                send(exchange, 200, "{\"data\": " + quote(behaviour) + "}");
            } else if (!post && (path.equals("/users/matching_users") || path.equals("/guests/matching_users"))) {
                List<String> others = new ArrayList<>();
                for (User user : users.values()) {
                    if (user != caller) others.add(toJson(user));
                }
                send(exchange, 200, "{\"data\": [" + String.join(", ", others) + "]}");
            } else if (post && (path.equals("/events") || path.equals("/guest_events"))) {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                User other = null;
                for (User user : users.values()) {
                    if (String.valueOf(user.id).equals(form.get("id"))) other = user;
                }
                if (!"acquaintance".equals(form.get("type")) || other == null) {
                    send(exchange, 404, "{\"error\": \"unknown user\"}");
                } else {
                    caller.playedWith.add(other);
                    send(exchange, 201, "{}");
                }
            } else if (!post && (path.equals("/events/acquaintance") || path.equals("/guest_events/acquaintance"))) {
                List<String> entries = new ArrayList<>();
                for (User user : caller.playedWith) {
                    entries.add("{\"user\": " + toJson(user) + "}");
                }
                send(exchange, 200, "{\"data\": [" + String.join(", ", entries) + "]}");
            } else {
                send(exchange, 404, "{\"error\": \"not found\"}");
            }
        }
    }

    private static boolean hasToken(Headers headers) {
        String authorization = headers.getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Token token=")) return false;
        String token = authorization.substring("Token token=".length());
        return !token.isEmpty() && !token.equals("null");
    }

    /** The caller named by PA-Host-User, added to its application's users when first seen. */
    private User caller(Headers headers, Map<String, User> users) {
        String hostUser = headers.getFirst("PA-Host-User");
        if (hostUser == null) return null;
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = JSON_STRING_FIELD.matcher(hostUser);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2).replaceAll("\\\\(.)", "$1"));
        }
        String id = fields.get("id");
        if (id == null) return null;
        User user = users.computeIfAbsent(id, k -> new User(++lastId, k));
        if (fields.containsKey("nickname")) user.nickname = fields.get("nickname");
        return user;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String toJson(User user) {
        String name = user.nickname != null ? user.nickname : user.hostUserId;
        return "{\"id\": " + user.id + ", \"host_user_id\": " + quote(user.hostUserId) + ", \"name\": " + quote(name)
                + (user.nickname != null ? ", \"nickname\": " + quote(user.nickname) : "") + "}";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

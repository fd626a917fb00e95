// Stand-in for the tracking server (https://203.0.113.10/index.php/...), which can't be had here.
// JDK only: java stubs/server/TrackingServer.java PORT DATA
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logs users in with two session cookies and answers the logged-in user's vehicles, as the app
 * reads them. The data file is read afresh on each request; its lines, fields split by "|":
 * user|name|password
 * vehicle|owner|id|name|plate|lat|lon|location|status|speed|dir|color|GPS time (UTC)|server time (GMT+7)
 * trail|vehicle id|lat|lon|time|location|road type
 */
public class TrackingServer {
    static final String LOGGED_IN = "Login berhasil.";
    static final String[] VEHICLE_FIELDS = {"rvehicle_id", "rvehicle_name", "rvehicle_nopol",
            "lvoperation_lat", "lvoperation_lon", "lvoperation_location", "lvoperation_status",
            "lvoperation_speed", "lvoperation_dir", "color", "lvoperation_time", "lvoperation_rtime"};
    static final String[] TRAIL_FIELDS = {"rvehicle_id", "hvoperation_lat", "hvoperation_lon",
            "hvoperation_time", "location", "tipe_jalan"};

    private final Path data;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    TrackingServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Tracking server stand-in on port " + server.getAddress().getPort());
    }

    /** Starts on 127.0.0.1 at the port (0: a free one). */
    public static HttpServer start(int port, Path data) throws IOException {
        TrackingServer stub = new TrackingServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/index.php/welcome/login", stub::login);
        server.createContext("/index.php/tracking/getpositions", stub::positions);
        server.start();
        return server;
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String user = form.getOrDefault("username", "");
        String password = null;
        for (String[] row : rows("user")) {
            if (row[1].equals(user)) {
                password = row[2];
            }
        }
        if (password == null || !password.equals(form.get("password"))) {
            reply(exchange, "{\"message\":\"Username atau password salah.\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        exchange.getResponseHeaders().add("Set-Cookie", "ci_session=" + token + "; Path=/");
        exchange.getResponseHeaders().add("Set-Cookie", "track_user=" + user + "; Path=/");
        reply(exchange, "{\"message\":\"" + LOGGED_IN + "\"}");
    }

    private void positions(HttpExchange exchange) throws IOException {
        Map<String, String> cookies = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : header == null ? new String[0] : header.split(";")) {
            String[] kv = cookie.trim().split("=", 2);
            if (kv.length == 2) {
                cookies.put(kv[0], kv[1]);
            }
        }
        String user = sessions.get(cookies.getOrDefault("ci_session", ""));
        StringBuilder json = new StringBuilder("{");
        if (user != null && user.equals(cookies.get("track_user"))) {
            List<String[]> trails = rows("trail");
            int n = 0;
            for (String[] v : rows("vehicle")) {
                if (!v[1].equals(user)) {
                    continue;
                }
                json.append(n == 0 ? "" : ",").append(quote(String.valueOf(n++))).append(':');
                object(json, VEHICLE_FIELDS, v, 2);
                json.setLength(json.length() - 1);
                json.append(",\"trail\":{");
                int t = 0;
                for (String[] p : trails) {
                    if (p[1].equals(v[2])) {
                        json.append(t == 0 ? "" : ",").append(quote(String.valueOf(t++))).append(':');
                        object(json, TRAIL_FIELDS, p, 1);
                    }
                }
                json.append("}}");
            }
        }
        reply(exchange, json.append('}').toString());
    }

    /** The data file's rows of one kind, each split into its fields. */
    private List<String[]> rows(String kind) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\\|", -1);
            if (fields[0].equals(kind)) {
                rows.add(fields);
            }
        }
        return rows;
    }

    private static void object(StringBuilder json, String[] names, String[] values, int first) {
        json.append('{');
        for (int i = 0; i < names.length; i++) {
            json.append(i == 0 ? "" : ",").append(quote(names[i])).append(':').append(quote(values[first + i]));
        }
        json.append('}');
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

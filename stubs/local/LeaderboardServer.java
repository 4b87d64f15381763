// Stand-in for the LViS leaderboard server (the maker's service, which can't be had): a small
// HTTP server on 127.0.0.1 (ephemeral port) serving the leaderboard API that
// co.evrato.fancompanion.lvis.Leaderboard calls. It keeps each user's latest value per project
// and ranks users by value. Its address goes into the LViS project's assets as the
// read_endpoint and write_endpoint.
package local;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LeaderboardServer implements HttpHandler {

    private static final Pattern RECORDS = Pattern.compile("/api/projects/([^/]+)/leaderboards/overall/records(?:/([^/]+))?/?");

    /** project uuid -> user id -> latest record */
    private final Map<String, Map<String, JSONObject>> records = new ConcurrentHashMap<>();
    private HttpServer server;

    /** Starts on 127.0.0.1 at a free port and returns the endpoint, e.g. "http://127.0.0.1:40123". */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/projects/", this);
        server.start();
        return getEndpoint();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher m = RECORDS.matcher(exchange.getRequestURI().getPath());
            if (!m.matches()) {
                reply(exchange, 404, "{\"error\":\"not found\"}");
            } else if ("POST".equals(exchange.getRequestMethod()) && m.group(2) == null) {
                JSONObject record = new JSONObject(read(exchange.getRequestBody()));
                record.getLong("value");
                projectRecords(m.group(1)).put(record.getString("user_id"), record);
                reply(exchange, 201, record.toString());
            } else if ("GET".equals(exchange.getRequestMethod()) && m.group(2) != null) {
                JSONObject record = projectRecords(m.group(1)).get(m.group(2));
                if (record == null) {
                    reply(exchange, 404, "{\"error\":\"unknown user\"}");
                } else {
                    JSONObject answer = new JSONObject(record.toString());
                    answer.put("rank", rank(m.group(1), record.getLong("value")));
                    reply(exchange, 200, answer.toString());
                }
            } else {
                reply(exchange, 405, "{\"error\":\"method not allowed\"}");
            }
        } catch (Exception e) {
            reply(exchange, 400, JSONObject.quote(String.valueOf(e.getMessage())));
        }
    }

    private Map<String, JSONObject> projectRecords(String projectUuid) {
        Map<String, JSONObject> project = records.get(projectUuid);
        if (project == null) {
            records.putIfAbsent(projectUuid, new ConcurrentHashMap<String, JSONObject>());
            project = records.get(projectUuid);
        }
        return project;
    }

    /** 1 plus the number of users with a higher value; equal values share a rank. */
    private int rank(String projectUuid, long value) throws Exception {
        int higher = 0;
        for (JSONObject other : projectRecords(projectUuid).values()) {
            if (other.getLong("value") > value) {
                higher++;
            }
        }
        return higher + 1;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}

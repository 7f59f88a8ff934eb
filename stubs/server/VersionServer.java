// Stand-in for the app's API server (not available here). Answers the newest version published for
// an app id and platform, read from a data file on every request, and records login access logs.
// Start: java stubs/server/VersionServer.java PORT [DATA_FILE, default stubs/server/versions.tsv]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersionServer {
    public static void main(String[] args) throws IOException {
        String dataFile = args.length > 1 ? args[1] : "stubs/server/versions.tsv";
        List<String> accessLogs = new ArrayList<>();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        // Lines: appId, platform, version, forceUpgrade, url, releaseNotes (tab separated; # comments).
        server.createContext("/app/version/latest", exchange -> {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String[] latest = null;
            for (String line : Files.readAllLines(Paths.get(dataFile))) {
                String[] row = line.split("\t");
                if (row.length == 6 && row[0].equals(query.get("appId")) && row[1].equals(query.get("platform"))
                        && (latest == null || compareVersions(row[2], latest[2]) > 0)) {
                    latest = row;
                }
            }
            if (latest == null) {
                reply(exchange, 404, "null");
            } else {
                reply(exchange, 200, String.format("{\"version\":%s,\"forceUpgrade\":%s,\"url\":%s,\"releaseNotes\":%s}",
                        quote(latest[2]), Boolean.parseBoolean(latest[3]), quote(latest[4]), quote(latest[5])));
            }
        });
        // POST records a form of the log; GET lists the records.
        server.createContext("/app/access-log", exchange -> {
            synchronized (accessLogs) {
                if ("POST".equals(exchange.getRequestMethod())) {
                    Map<String, String> log = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    StringBuilder json = new StringBuilder("{\"time\":" + System.currentTimeMillis());
                    log.forEach((key, value) -> json.append(",").append(quote(key)).append(":").append(quote(value)));
                    accessLogs.add(json.append("}").toString());
                }
                reply(exchange, 200, "[" + String.join(",", accessLogs) + "]");
            }
        });
        server.start();
        System.out.println("VersionServer listening on " + server.getAddress());
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) return diff;
        }
        return 0;
    }

    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

/*
 * Stand-in for the ad SDK's ad and conversion server (a server, not rebuilt): a small loopback
 * HTTP server, started with the zones it serves. A served zone's GET (?r=<zone>) is answered with
 * a JSON ad whose HTML names the zone, any other with 404; GETs to /register are recorded as
 * conversions. Point BelvovikView.BELVOVIK_BASEURL at url() and
 * BelvovikConversionTracker.CONVERSION_TRACK_URL at url() + "register".
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {

    private final Map<String, Integer> refreshRates = new HashMap<>();
    private final Map<String, Boolean> videoZones = new HashMap<>();
    private final List<Map<String, String>> conversions = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** Serves the zone with the refresh rate in seconds, as a video ad or not. */
    public AdServer serve(String zone, int refreshRate, boolean video) {
        refreshRates.put(zone, refreshRate);
        videoZones.put(zone, video);
        return this;
    }

    public AdServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                if (exchange.getRequestURI().getPath().startsWith("/register")) {
                    conversions.add(query);
                    answer(exchange, 200, "OK");
                } else if (refreshRates.containsKey(query.get("r"))) {
                    answer(exchange, 200, ad(query.get("r")));
                } else {
                    answer(exchange, 404, "Unknown zone");
                }
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL, ending in "/". */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    /** The query parameters of each conversion received, in order. */
    public List<Map<String, String>> conversions() {
        return conversions;
    }

    private String ad(String zone) {
        String html = videoZones.get(zone)
                ? "<VAST version=\"2.0\"><Ad id=\"zone-" + zone + "\"></Ad></VAST>"
                : "<a href=\"mraid://open?url=" + url() + "landing%3Fr%3D" + zone + "\">Ad for zone " + zone + "</a>";
        return "{\"url\":" + quote(url()) + ",\"html\":" + quote(html) + ",\"refresh\":\"" + refreshRates.get(zone)
                + "\",\"video\":" + videoZones.get(zone) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

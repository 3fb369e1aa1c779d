/*
 * Replacement for the app's own backend, which cannot be had here: the start-up call
 * (apps.<app_host>/<package>/1.3/appStart.php), the feedback the app sends (feedback.php), and the
 * user-agent sync pages under app_useragent_server (index.php, return.php) with their images. It
 * registers each device it hears from and answers with the settings it holds.
 */
package com.pelnovio.replacement;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class Backend {
    /** Registered devices by number, each with the fields of its last start-up call. */
    public final Map<Long, Map<String, String>> devices = new ConcurrentHashMap<>();
    public final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();
    /** User agents of the TV browsers that opened index.php, by the app user's id. */
    public final Map<String, String> userAgents = new ConcurrentHashMap<>();
    private final AtomicLong nextDeviceNo = new AtomicLong(1000);

    /** The settings every start-up call is answered with; a run may change them. */
    public volatile boolean updateStatus = false;
    public volatile String updateMessage = "A new version is available.";
    public volatile String updatePackageName = "";
    public volatile String updateServer = "";
    public volatile int adsPeriod = 0;
    public volatile int adsTimeout = 0;
    public volatile boolean adMobBannerAds = false;
    public volatile boolean adMobInterstitialAds = false;

    /** apps.<app_host>: the start-up call and the feedback. */
    public void handleApps(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        if (path.endsWith("/appStart.php")) {
            send(exchange, 200, "application/json", register(form).getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/feedback.php")) {
            feedback.add(form);
            send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Registers a new device, or updates a known one whose hash matches, and returns the settings. */
    public String register(Map<String, String> form) {
        long deviceNo = parseLong(form.get("DeviceNo"));
        Map<String, String> known = devices.get(deviceNo);
        if (known == null || !known.get("DeviceHash").equals(form.get("DeviceHash"))) {
            deviceNo = nextDeviceNo.incrementAndGet();
        }
        Map<String, String> device = new LinkedHashMap<>(form);
        device.put("DeviceNo", String.valueOf(deviceNo));
        device.put("DeviceHash", md5(deviceNo + ":" + form.get("UserID")));
        devices.put(deviceNo, device);
        return "{\"deviceNo\":" + deviceNo + ",\"deviceHash\":\"" + device.get("DeviceHash") + "\",\"deviceStatus\":true"
                + ",\"updateMessage\":" + quote(updateMessage) + ",\"updatePackageName\":" + quote(updatePackageName)
                + ",\"updateServer\":" + quote(updateServer) + ",\"updateStatus\":" + updateStatus
                + ",\"adsPeriod\":" + adsPeriod + ",\"adsTimeout\":" + adsTimeout
                + ",\"adMobBannerAds\":" + adMobBannerAds + ",\"adMobInterstitialAds\":" + adMobInterstitialAds + "}";
    }

    /** www.<app_host>: index.php records the visiting browser's user agent, return.php answers it. */
    public void handleWww(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String id = parse(exchange.getRequestURI().getRawQuery()).getOrDefault("id", "");
        if (path.endsWith("/index.php")) {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            if (agent != null) userAgents.put(id, agent);
            send(exchange, 200, "text/html", "<html><body>Synchronised</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/return.php")) {
            send(exchange, 200, "text/plain", userAgents.getOrDefault(id, "error").getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith(".png")) {
            send(exchange, 200, "image/png", Png.square(64, 0x3949AB));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (Exception e) {
            return 0;
        }
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

package app.cast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Test helpers: raw HTTP requests to the app's servers and an origin server on 127.0.0.1. */
public class LocalHttp {

    /**
     * Header names are stored lowercased, so lookups must use lowercase keys.
     */
    public static class Response {
        public int status;
        public Map<String, String> headers = new HashMap<>();
        public byte[] body;
        /**
         * ISO-8859-1 maps each byte to exactly one char, so text() keeps every byte as it was.
         */
        public String text() { return new String(body, StandardCharsets.ISO_8859_1); }
    }

    /** Sends one request and reads until the server closes; a chunked body is joined. */
    public static Response request(int port, String method, String path, String... headerLines) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A 30 s read timeout makes a server that never closes fail the test instead of
            // hanging it.
            socket.setSoTimeout(30000);
            StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
            for (String line : headerLines) request.append(line).append("\r\n");
            // No Connection header is sent, so the read loop below depends on the server closing
            // the socket to end the response.
            socket.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) all.write(buffer, 0, read);
            byte[] raw = all.toByteArray();
            String text = new String(raw, StandardCharsets.ISO_8859_1);
            // The header block ends at the first blank line; with none, everything is treated as
            // headers and the body is empty.
            int split = text.indexOf("\r\n\r\n");
            Response response = new Response();
            String[] lines = text.substring(0, split < 0 ? text.length() : split).split("\r\n");
            // The status is the second space-separated word of the status line, e.g. 206 from
            // "HTTP/1.1 206 Partial Content".
            response.status = Integer.parseInt(lines[0].split(" ")[1]);
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                // A later header with the same name replaces an earlier one.
                if (colon > 0) response.headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
            }
            byte[] body = split < 0 ? new byte[0] : java.util.Arrays.copyOfRange(raw, split + 4, raw.length);
            if ("chunked".equals(response.headers.get("transfer-encoding"))) {
                ByteArrayOutputStream joined = new ByteArrayOutputStream();
                int at = 0;
                while (at < body.length) {
                    int end = indexOf(body, at);
                    // Each chunk starts with a hex size line, e.g. "1a" is 26 bytes.
                    int size = Integer.parseInt(new String(body, at, end - at, StandardCharsets.ISO_8859_1).trim(), 16);
                    // The zero-size chunk ends the body; anything after it is dropped.
                    if (size == 0) break;
                    joined.write(body, end + 2, size);
                    // Skips the size line's CRLF, the data and the CRLF after the data. For
                    // "3\r\nhi\n\r\n" starting at 0, end is 1, data is read from 3, and the next
                    // chunk starts at 1 + 2 + 3 + 2 = 8.
                    at = end + 2 + size + 2;
                }
                body = joined.toByteArray();
            }
            response.body = body;
            return response;
        }
    }

    /**
     * Returns the index of the first CRLF at or after from, or the array length when there is
     * none, so the size parse then takes the rest.
     */
    private static int indexOf(byte[] data, int from) {
        // The loop stops one byte short of the end so data[i + 1] stays in range.
        for (int i = from; i < data.length - 1; i++) if (data[i] == '\r' && data[i + 1] == '\n') return i;
        return data.length;
    }

    /**
     * An origin server on 127.0.0.1 that serves fixed bodies by path and records request headers; a
     * path in failures answers 404 that many times first.
     */
    public static class Origin {
        /**
         * Bound to port 0 so the system picks a free port; url reads the chosen port back.
         */
        public final HttpServer server;
        public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
        /**
         * Per path, how many 404s remain to be sent before the real body.
         */
        public final Map<String, Integer> failures = new ConcurrentHashMap<>();
        /**
         * Only the last User-Agent and Referer seen for each path are kept.
         */
        public final Map<String, String> userAgents = new ConcurrentHashMap<>();
        public final Map<String, String> referers = new ConcurrentHashMap<>();

        public Origin() throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                if (agent != null) userAgents.put(path, agent);
                String referer = exchange.getRequestHeaders().getFirst("Referer");
                if (referer != null) referers.put(path, referer);
                byte[] body = bodies.get(path);
                // A path with failures left gets a 404 and uses one up, so a count of 2 gives 404,
                // 404, then 200.
                if (failures.getOrDefault(path, 0) > 0) {
                    failures.merge(path, -1, Integer::sum);
                    body = null;
                }
                if (body == null) {
                    // A length of -1 tells the JDK server there is no response body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    // A known length makes the JDK server send Content-Length rather than a
                    // chunked body.
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
                }
                exchange.close();
            });
            server.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        public void stop() {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    public static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** AES-128-CBC with PKCS#7 padding, the way an HLS packager encrypts a segment. */
    public static byte[] encrypt(byte[] key, byte[] iv, byte[] plain) throws Exception {
        // Java's PKCS5Padding name yields PKCS#7 padding for AES's 16-byte blocks.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(plain);
    }

    /** The IV an HLS segment gets from its media sequence number. */
    public static byte[] sequenceIv(int sequence) {
        byte[] iv = new byte[16];
        // Writes the sequence number big-endian into the last four of sixteen bytes and leaves the
        // rest zero; sequence 258 gives iv[14] = 1 and iv[15] = 2.
        iv[12] = (byte) (sequence >>> 24); iv[13] = (byte) (sequence >>> 16); iv[14] = (byte) (sequence >>> 8); iv[15] = (byte) sequence;
        return iv;
    }

    /** Distinct, recognisable bytes of a given length. */
    public static byte[] payload(String tag, int length) {
        byte[] data = new byte[length];
        byte[] t = bytes(tag);
        // Every seventh byte is the next tag character, cycling through the tag, and the other
        // bytes are the low byte of their index. For tag "ab": data[0] is 'a', data[7] is 'b',
        // data[14] is 'a' again, and data[1] is 1.
        for (int i = 0; i < length; i++) data[i] = (byte) (i % 7 == 0 ? t[(i / 7) % t.length] : i);
        return data;
    }
}

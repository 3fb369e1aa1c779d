/*
 * Runs a small local HTTP server for a cast device. It serves a bundled crossdomain.xml asset and
 * subtitle files from the subtitle folder, and proxies every other path to a remote origin,
 * rewriting HLS playlists and decrypting AES-128 segments on the way. run accepts one connection,
 * starts another thread on the same object to accept the next, and passes the socket to
 * handleClient, which parses the request headers, picks a branch by path and writes the whole
 * response itself. A playlist response fills shared maps keyed by a hash of proxy paths, and later
 * segment and variant requests look up their upstream URL, key line and sequence number there. The
 * maps, the cached key and IV, lastKeyLine and running are shared by all client threads; stop
 * clears running, which ends streaming loops and the accept chain.
 */
package app.cast;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.util.CryptoUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves every connection. run is both the accept step and the Runnable that each new
 * accept thread executes, so all fields below are shared across threads.
 */
public class HttpProxyServer implements Runnable {
    /**
     * Used to open the bundled asset and to locate the subtitle folder through CryptoUtils.
     */
    public Context context;
    /**
     * Created by the first run call and shared by every accept thread; stop closes it and sets it
     * back to null.
     */
    public ServerSocket serverSocket;
    /**
     * A JSON object whose names and values are copied as request headers onto upstream key and
     * segment requests. Range and User-Agent are always skipped, and Cookie is also skipped when
     * the key lives on another host.
     */
    public String headersJson;
    /**
     * Sent as User-Agent upstream only when non-null and non-empty.
     */
    public String userAgent;
    /**
     * Must already be true when run starts, since run accepts nothing otherwise. It is volatile so
     * that stop on one thread is seen by the streaming loops on others.
     */
    public volatile boolean running;
    /**
     * The listening port, also written into the CaptionInfo.sec URL so the cast device fetches the
     * subtitle back from this server.
     */
    public int port;
    /**
     * Scheme, host and optional port of the remote origin. Proxy paths with no map entry are
     * appended to it, and it is replaced by the post-redirect origin the first time a playlist
     * hash is recorded.
     */
    public String baseUrl;
    /**
     * IV cached alongside key for the key line held in lastKeyLine; both are written together
     * under the object's lock.
     */
    public byte[] iv = null;
    /**
     * Raw AES key bytes as downloaded from the key URI of lastKeyLine, or null when the last fetch
     * failed.
     */
    public byte[] key = null;
    /**
     * Maps the hash of a proxy segment path to the #EXT-X-KEY line in force when that segment was
     * listed. Only segments under a key line get an entry.
     */
    public Map<String, String> keyLines;
    /**
     * Maps the hash of a proxy segment path to its media sequence number, which becomes the IV
     * when the key line has no IV attribute.
     */
    public Map<String, Integer> segmentSequences;
    /**
     * Maps the hash of a proxy path to the upstream URL of a playlist, either a variant listed
     * under #EXT-X-STREAM-INF or a playlist already fetched. It is checked first when resolving a
     * request.
     */
    public Map<String, String> playlistUrls;
    /**
     * Maps the hash of a proxy path to the upstream URL of a media segment; it is cleared and
     * refilled each time a playlist is rewritten.
     */
    public Map<String, String> segmentUrls;
    /**
     * The key line whose key was last fetched successfully. A request whose key line equals it
     * reuses key and IV instead of fetching again.
     */
    public String lastKeyLine = null;

    public HttpProxyServer(Context context, int port, String uri, String headersJson, String userAgent) {
        this.context = context;
        this.port = port;
        this.headersJson = headersJson;
        this.userAgent = userAgent;
        try {
            URL l_uri = new URL(uri);
            baseUrl = l_uri.getProtocol() + "://" + l_uri.getHost();
            if (l_uri.getPort() != -1) {
                baseUrl += ":" + l_uri.getPort();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        keyLines = new ConcurrentHashMap<>();
        segmentSequences = new ConcurrentHashMap<>();
        playlistUrls = new ConcurrentHashMap<>();
        segmentUrls = new ConcurrentHashMap<>();
    }

    /**
     * Takes the text after the last dot of the whole path, lower-cased, and asks UrlUtils for the
     * type; "x/subtitle.SRT" looks up "srt". A dot at position zero, or no dot at all, gives an
     * empty extension. Null or empty input returns null.
     */
    public final String getMimeType(String resourcePath) {
        if (TextUtils.isEmpty(resourcePath)) {
            return null;
        }
        String extension = "";
        int dotIndex = resourcePath.lastIndexOf(".");

        if (dotIndex > 0) {
            extension = resourcePath.substring(dotIndex + 1);
        }
        return UrlUtils.getMimeType(extension.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Handles one connection on the calling thread, from request to close. Headers are read first,
     * then one branch answers: no request line gives 500, crossdomain.xml comes from the assets,
     * app/file/proxy/ serves local subtitle files, and every other path is proxied upstream. Every
     * exception is printed and swallowed, so a failure mid-response simply ends the connection.
     */
    public final void handleClient(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Stays null unless a GET or HEAD request line is seen; null selects the 500 branch
            // below.
            String resourcePath = null;
            // Set only when the request carries the headers matched below by their exact names.
            // They add DLNA and caption headers to the response and change nothing else.
            boolean captionInfo = false;
            boolean contentFeatures = false;
            boolean headRequest = false;
            // range keeps the raw header value for forwarding upstream. rangeStart and rangeEnd
            // are the parsed bounds, used only for local files, and either may stay null for an
            // open-ended range.
            String range = null;
            Long rangeStart = null;
            Long rangeEnd = null;

            String headerLine;

            // Reads until the blank line that ends the headers. readLine returns null at end of
            // stream and TextUtils.isEmpty treats that as empty, so a client that closes early
            // also ends the loop.
            while (true) {
                headerLine = in.readLine();
                if (TextUtils.isEmpty(headerLine)) {
                    break;
                }
                // For "GET /live/a.ts HTTP/1.1" the path is the text between the first slash and
                // the next space, "live/a.ts", without its leading slash. A request line with no
                // space after the path makes substring throw into the outer catch.
                if (headerLine.startsWith("GET /")) {
                    int start = headerLine.indexOf('/') + 1;
                    int end = headerLine.indexOf(' ', start);
                    resourcePath = headerLine.substring(start, end);
                    headRequest = false;
                } else if (headerLine.startsWith("HEAD /")) {
                    int start = headerLine.indexOf('/') + 1;
                    int end = headerLine.indexOf(' ', start);
                    resourcePath = headerLine.substring(start, end);
                    headRequest = true;
                } else if (headerLine.startsWith("getCaptionInfo.sec:")) {
                    captionInfo = true;
                } else if (headerLine.startsWith("getcontentFeatures.dlna.org:")) {
                    contentFeatures = true;
                } else if (headerLine.startsWith("Range:")) {
                    // Captures everything after "Range:", including any leading space, as the
                    // value to forward upstream.
                    Pattern p = Pattern.compile("Range:(.*?)$");
                    Matcher m = p.matcher(headerLine);
                    if (m.find()) {
                        range = m.group(1);
                    }

                    // "bytes=0-499" gives 0 and 499, "bytes=500-" gives only a start, and
                    // "bytes=-500" gives only an end. Only the first range before a comma is read.
                    p = Pattern.compile("bytes=(.*?)-(.*?)(,|$)");
                    m = p.matcher(headerLine);
                    if (m.find()) {
                        try {
                            // An empty part leaves that bound null, while a non-numeric part
                            // throws NumberFormatException and lands in the catch.
                            if (!m.group(1).trim().equals(""))
                                rangeStart = Long.valueOf(m.group(1).trim());
                            if (!m.group(2).trim().equals(""))
                                rangeEnd = Long.valueOf(m.group(2).trim());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            // a malformed range drops all range information read so far
                            range = null;
                            rangeStart = null;
                            rangeEnd = null;
                        }
                    }
                }
            }

            PrintStream output = new PrintStream(socket.getOutputStream());
            ChunkedPrintStream chunked = new ChunkedPrintStream(output);
            // The Date header uses this pattern with the device's local time and a numeric zone
            // offset such as +0000.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            Calendar now = Calendar.getInstance();
            // Set by whichever branch opens a body stream, so the final cleanup can close it.
            InputStream source = null;
            // Decided once the headers are written. It selects whether the body goes through
            // chunked or straight to output, and which of the two is closed at the end.
            boolean chunkedTransfer = false;

            if (resourcePath == null) {
                writeServerError(output);
            } else if (resourcePath.equals("crossdomain.xml")) {
                output.print("HTTP/1.1 200 OK\r\n");
                output.print("Connection: keep-alive\r\n");
                output.print("Content-Length: 273\r\n");
                output.print("Content-Type: text/html\r\n");
                output.print("Date: " + formatter.format(now.getTime()) + "\r\n");
                output.print("\r\n");
                output.flush();
                source = context.getAssets().open(resourcePath);
                if (!headRequest) {
                    byte[] buf = new byte[4096];
                    int len;
                    // Stops early once the client has gone, which PrintStream reports through
                    // checkError rather than by throwing.
                    while ((len = source.read(buf)) != -1) {
                        output.write(buf, 0, len);
                        output.flush();
                        if (output.checkError()) {
                            break;
                        }
                    }
                }
            } else if (resourcePath.startsWith("app/file/proxy/")) {
                // Only the local scheme is served. Proxy paths naming http or https, or not
                // matching the pattern at all, get a 500.
                Pattern pathPattern = Pattern.compile("app/file/proxy/(http|https|local)/(.*)");
                Matcher pathMatcher = pathPattern.matcher(resourcePath);
                if (pathMatcher.find()) {
                    if (pathMatcher.group(1).startsWith("local")) {
                        // The rest of the path becomes an absolute file path after URL decoding;
                        // "local/data/subs/a%20b.srt" gives "/data/subs/a b.srt".
                        File local = new File(URLDecoder.decode("/" + pathMatcher.group(2), "UTF-8"));
                        try {
                            // Only the subtitle folder, whose files the cast device is told
                            // of, is served.
                            if (!local.exists() || local.isDirectory() || !local.getCanonicalPath().startsWith(new File(CryptoUtils.getSubtitleDirectory(context)).getCanonicalPath() + File.separator)) {
                                writeServerError(output);
                            } else {
                                long fileLen = local.length();
                                source = new FileInputStream(local);

                                if (range != null) {
                                    if (fileLen < 0) {
                                        writeServerError(output);
                                        source.close();
                                        return;
                                    }

                                    // A Range header whose bounds are both empty, or failed to
                                    // parse, cannot be served.
                                    if (rangeStart == null && rangeEnd == null) {
                                        writeServerError(output);
                                        source.close();
                                        return;
                                    }
                                    // A suffix range counts back from the end. For a 2000-byte
                                    // file, "bytes=-500" gives 1500 to 1999 and "bytes=100-" gives
                                    // 100 to 1999. A suffix longer than the file starts at 0.
                                    if (rangeStart == null) {
                                        rangeStart = Math.max(0, fileLen - rangeEnd);
                                        rangeEnd = fileLen - 1;
                                    } else if (rangeEnd == null) {
                                        rangeEnd = fileLen - 1;
                                    }
                                    // Range 可能会超过文件大小，这里返回错误
                                    if (rangeEnd >= fileLen || rangeStart >= fileLen || rangeStart > rangeEnd) {
                                        writeServerError(output);
                                        source.close();
                                        return;
                                    }

                                    // 206 offset
                                    output.print("HTTP/1.1 206 Partial Content\r\n");
                                    // 数据的偏移
                                    output.print("Content-Range: bytes " + rangeStart + "-" + rangeEnd + "/" + fileLen + "\r\n");
                                    // Both bounds are inclusive, so 1500 to 1999 announces 500
                                    // bytes.
                                    output.print("Content-Length: " + (rangeEnd - rangeStart + 1) + "\r\n");
                                } else {
                                    output.print("HTTP/1.1 200 OK\r\n");
                                    if (fileLen >= 0) {
                                        output.print("Content-Length: " + fileLen + "\r\n");
                                    }
                                }
                                // The same CORS and content headers go out for full and partial
                                // responses; Accept-Ranges tells the client it may seek with
                                // Range.
                                output.print("Server: nginx\r\n");
                                output.print("Date: " + formatter.format(now.getTime()) + "\r\n");
                                output.print("Content-Type: " + getMimeType(resourcePath) + "\r\n");
                                output.print("Connection: keep-alive\r\n");
                                output.print("Accept-Ranges: bytes\r\n");
                                output.print("Cache-Control: no-cache\r\n");
                                output.print("Access-Control-Allow-Origin: *\r\n");
                                output.print("Access-Control-Allow-Credentials: true\r\n");
                                output.print("Access-Control-Allow-Methods: GET, HEAD\r\n");
                                output.print("Access-Control-Allow-Headers: Content-Type, User-Agent, Cache-Control, Range\r\n");
                                output.print("Access-Control-Expose-Headers: Date, Server, Content-Type, Content-Length\r\n");
                                output.print("X-Content-Type-Options: nosniff\r\n");
                                output.print("X-XSS-Protection: 1; mode=block\r\n");
                                // When the client asked for caption info and a subtitle.srt exists
                                // in the subtitle folder, the response points the device at that
                                // file through this server's local route. Spaces are written as
                                // %20 so the URL stays a single header token.
                                if (captionInfo) {
                                    String subtitle = CryptoUtils.getSubtitleDirectory(context);
                                    if (!(subtitle.equals("error"))) {
                                        File subtitleFile = new File(subtitle + "/subtitle.srt");
                                        if (subtitleFile.exists()) {
                                            output.print("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n");
                                            output.print("CaptionInfo.sec: http://" + UrlUtils.getLocalIpAddress() + ":" + port + "/app/file/proxy/local" + subtitleFile.getAbsolutePath().replace(" ", "%20") + "\r\n");
                                        }
                                    }
                                }
                                // DLNA streaming headers are added only when the request carried
                                // the matching header.
                                if (contentFeatures) {
                                    output.print("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n");
                                    output.print("TransferMode.DLNA.ORG: Streaming\r\n");
                                    output.print("RealTimeInfo.DLNA.ORG: DLNA.ORG_TLAG=*\r\n");
                                }
                                output.print("\r\n");
                                output.flush();
                                // HEAD stops after the headers. For a range, skip moves the file
                                // to rangeStart, and its return value, the number of bytes
                                // actually skipped, is logged.
                                if (!headRequest) {
                                    if (range != null) {
                                        Log.i("export", String.valueOf(source.skip(rangeStart)));
                                    }
                                    byte[] buf = new byte[4096];
                                    int len = 0;
                                    if (range != null) {
                                        // Full buffers are sent while at least 4096 bytes remain,
                                        // then the remainder is read into a buffer of exactly that
                                        // size so nothing past rangeEnd goes out. For 0 to 9999,
                                        // 10000 bytes are due; if two reads fill the buffer, 1808
                                        // remain for the final buffer.
                                        long sendLen = rangeEnd - rangeStart + 1;
                                        // The loop also ends when running is cleared or the file
                                        // ends early.
                                        while (sendLen >= buf.length && (len = source.read(buf)) != -1 && running) {
                                            sendLen -= len;
                                            output.write(buf, 0, len);
                                            output.flush();
                                            if (output.checkError()) {
                                                // Zeroing sendLen skips the remainder step once the
                                                // client has disconnected.
                                                sendLen = 0;
                                                break;
                                            }
                                        }
                                        if (sendLen > 0 && sendLen < buf.length && running) {
                                            byte[] extraBuf = new byte[(int) sendLen];
                                            while (sendLen > 0 && (len = source.read(extraBuf)) != -1) {
                                                if (!running) {
                                                    break;
                                                }
                                                sendLen -= len;
                                                output.write(extraBuf, 0, len);
                                                output.flush();
                                                if (output.checkError()) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        // Without a range, the whole file is copied until end of
                                        // file, a stop, or a client disconnect.
                                        while ((len = source.read(buf)) != -1) {
                                            if (!running) {
                                                break;
                                            }
                                            output.write(buf, 0, len);
                                            output.flush();
                                            if (output.checkError()) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Errors here may come after the headers were already written; they
                            // are only printed, and the connection is closed below.
                            e.printStackTrace();
                        }
                    } else {
                        writeServerError(output);
                    }
                } else {
                    writeServerError(output);
                }
            } else {
                // The hash of the requested path is the key into all four maps and matches the
                // keys written while rewriting a playlist.
                String resourcePathMd5 = CryptoUtils.hash(resourcePath);
                HttpURLConnection httpConnSegment = null;
                try {
                    String url;
                    String keyLine;
                    Integer segmentSequence;
                    byte[] iv;
                    byte[] key;
                    // A playlist refresh on another client thread replaces the maps, and the cached
                    // key, IV and key line belong together, so all are used under one lock.
                    synchronized (this) {
                        // Lookup order is known playlist, then known segment, then the origin plus
                        // the path with the "-new-proxy-playlist.m3u8" suffix removed.
                        // "live/index.m3u8-new-proxy-playlist.m3u8" with no map entry fetches
                        // baseUrl + "/live/index.m3u8".
                        url = playlistUrls.get(resourcePathMd5);
                        if (url == null) {
                            url = segmentUrls.get(resourcePathMd5);
                            if (url == null) {
                                url = baseUrl + "/" + resourcePath.replace("-new-proxy-playlist.m3u8", "");
                            }
                        }

                        // Both stay null for paths not listed under an #EXT-X-KEY line, and a null
                        // keyLine means the body is passed through unchanged.
                        keyLine = keyLines.get(resourcePathMd5);
                        segmentSequence = segmentSequences.get(resourcePathMd5);

                        if (keyLine != null) {
                            // A key line equal to the last successful fetch reuses the cached key.
                            // For sequence 5 without an IV attribute, "%032x" gives thirty-one
                            // zeros and a 5, which is 16 bytes ending in 0x05; with an IV
                            // attribute, the IV parsed from that same line is reused.
                            if (lastKeyLine != null && lastKeyLine.equals(keyLine)) {
                                // Without an IV attribute each segment's IV is its own sequence number.
                                iv = !keyLine.contains("IV=") && segmentSequence != null ? CryptoUtils.hexToBytes(String.format("%032x", segmentSequence)) : this.iv;
                                key = this.key;
                            } else {
                                // The METHOD attribute decides the path. Only values starting with
                                // AES-128 lead to a key fetch; anything else clears iv, key and
                                // keyLine, so the segment is proxied unchanged.
                                Matcher keyMatcher = Pattern.compile("METHOD=\"?([^,\"]*)\"?").matcher(keyLine);
                                if (keyMatcher.find() && keyMatcher.group(1).startsWith("AES-128")) {
                                    key = null;
                                    keyMatcher = Pattern.compile("URI=\"?([^\"]*)\"?").matcher(keyLine);
                                    if (keyMatcher.find()) {
                                        try {
                                            // The key URI is resolved against the URL being
                                            // proxied, so relative key paths work. UrlUtils
                                            // signals failure with the string "error", in which
                                            // case key stays null.
                                            String keyUrl = UrlUtils.resolveUrl(url, keyMatcher.group(1));
                                            if (!keyUrl.equals("error")) {
                                                HttpURLConnection httpConnKey = (HttpURLConnection) (new URL(keyUrl)).openConnection();
                                                httpConnKey.setInstanceFollowRedirects(true);
                                                // Both timeouts are 15 seconds, as for the segment
                                                // request below.
                                                httpConnKey.setConnectTimeout(15000);
                                                httpConnKey.setReadTimeout(15000);
                                                if (userAgent != null) {
                                                    if (!userAgent.equals(""))
                                                        httpConnKey.setRequestProperty("User-Agent", userAgent);
                                                }
                                                // Header forwarding depends on whether the key host
                                                // matches the host of the URL being proxied.
                                                if (!new URL(url).getHost().equals(new URL(keyUrl).getHost())) {
                                                    // the key lives on another host: cookies are not forwarded
                                                    if (headersJson != null && !headersJson.equals("")) {
                                                        try {
                                                            JSONObject jHeaders = new JSONObject(headersJson);
                                                            for (int i = 0; i < jHeaders.length(); i++) {
                                                                if (!jHeaders.names().getString(i).toLowerCase(Locale.ENGLISH).equals("cookie") && !jHeaders.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !jHeaders.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent"))
                                                                    httpConnKey.setRequestProperty(jHeaders.names().getString(i), jHeaders.get(jHeaders.names().getString(i)).toString());
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                } else {
                                                    if (headersJson != null && !headersJson.equals("")) {
                                                        try {
                                                            JSONObject jHeaders = new JSONObject(headersJson);
                                                            for (int i = 0; i < jHeaders.length(); i++) {
                                                                if (!jHeaders.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !jHeaders.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent"))
                                                                    httpConnKey.setRequestProperty(jHeaders.names().getString(i), jHeaders.get(jHeaders.names().getString(i)).toString());
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                                InputStream in3 = httpConnKey.getInputStream();
                                                byte[] buf2 = new byte[4096];
                                                int len2;

                                                // The whole response body, read to the end into
                                                // memory, becomes the raw AES key.
                                                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                                                while ((len2 = in3.read(buf2)) != -1) {
                                                    bout.write(buf2, 0, len2);
                                                }
                                                key = bout.toByteArray();
                                                try {
                                                    // Close failures are only printed, since the key has
                                                    // already been read.
                                                    in3.close();
                                                    httpConnKey.disconnect();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Any failure while fetching leaves key null; the IV
                                            // is still parsed below.
                                            e.printStackTrace();
                                            key = null;
                                        }
                                    }
                                    // An explicit IV attribute wins and is read as hex with a
                                    // leading 0x removed. Otherwise the segment's sequence number
                                    // is used, padded to 32 hex digits; with neither, the IV is
                                    // sixteen zero bytes.
                                    keyMatcher = Pattern.compile("IV=\"?([^,\"]*)\"?").matcher(keyLine);
                                    if (keyMatcher.find()) {
                                        iv = CryptoUtils.hexToBytes(keyMatcher.group(1).replaceAll("^0x", ""));
                                    } else if (segmentSequence != null) {
                                        // without an explicit IV the media sequence number is used, as 32 hex digits
                                        String hex = Integer.toHexString(segmentSequence);
                                        // Sequence 255 gives "ff" and 30 padding zeros, so the IV
                                        // ends in 0xff.
                                        int padding = 32 - hex.length();
                                        StringBuilder padded = new StringBuilder(32);
                                        for (int i = 0; i < padding; i++) {
                                            padded.append("0");
                                        }
                                        iv = CryptoUtils.hexToBytes(padded.append(hex).toString());
                                    } else {
                                        iv = new byte[16];
                                    }
                                } else {
                                    iv = null;
                                    key = null;
                                    keyLine = null;
                                }
                                // A key that could not be fetched is not cached, so the next
                                // segment asks for it again.
                                lastKeyLine = key != null ? keyLine : null;
                                // The IV and key are cached together with lastKeyLine for the next
                                // request that uses the same line.
                                this.iv = iv;
                                this.key = key;
                            }
                        } else {
                            // Without a key line, the segment is passed through without
                            // decryption.
                            iv = null;
                            key = null;
                        }
                    }

                    // The segment or playlist request follows redirects and uses 15-second
                    // timeouts. It carries all configured headers except Range and User-Agent,
                    // which are set separately.
                    httpConnSegment = (HttpURLConnection) (new URL(url)).openConnection();
                    httpConnSegment.setInstanceFollowRedirects(true);
                    httpConnSegment.setConnectTimeout(15000);
                    httpConnSegment.setReadTimeout(15000);
                    if (userAgent != null) {
                        if (!userAgent.equals(""))
                            httpConnSegment.setRequestProperty("User-Agent", userAgent);
                    }
                    if (headersJson != null && !headersJson.equals("")) {
                        try {
                            JSONObject jHeaders = new JSONObject(headersJson);
                            for (int i = 0; i < jHeaders.length(); i++) {
                                if (!jHeaders.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !jHeaders.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent"))
                                    httpConnSegment.setRequestProperty(jHeaders.names().getString(i), jHeaders.get(jHeaders.names().getString(i)).toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The client's Range is forwarded only for pass-through bodies. CBC decryption
                    // starts from the segment's IV and its first block, so a partial upstream body
                    // would not decrypt in order.
                    if (range != null && keyLine == null) {
                        httpConnSegment.setRequestProperty("Range", range);
                    }
                    int code = httpConnSegment.getResponseCode();
                    // Only 200 and 206 are relayed with a body; any other upstream status is
                    // passed back as a bare status line.
                    if (code == 200 || code == 206) {
                        String contentDisposition = httpConnSegment.getHeaderField("Content-Disposition");
                        String contentLength = httpConnSegment.getHeaderField("Content-Length");
                        String contentRange = httpConnSegment.getHeaderField("Content-Range");

                        // Stays -1 when Content-Length is missing or not a number. The decrypt
                        // loop compares its byte count against it to find the last chunk.
                        long streamSize = -1;
                        if (contentLength != null) {
                            try {
                                streamSize = Long.parseLong(contentLength);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        source = httpConnSegment.getInputStream();

                        // A 206 is passed on only for a GET of a pass-through body that came back
                        // with both a length and a range. A HEAD or a decrypted body is answered
                        // as 200.
                        if (contentLength != null && contentRange != null && !headRequest && keyLine == null) {
                            output.print("HTTP/1.1 206 Partial Content\r\n");
                            output.print("Content-Range: " + contentRange + "\r\n");
                            output.print("Content-Length: " + contentLength + "\r\n");
                        } else {
                            output.print("HTTP/1.1 200 OK\r\n");
                            // A decrypted body gets no Content-Length here and goes out chunked,
                            // as decided further down.
                            if (contentLength != null && keyLine == null)
                                output.print("Content-Length: " + contentLength + "\r\n");
                        }
                        output.print("Server: nginx\r\n");
                        output.print("Date: " + formatter.format(now.getTime()) + "\r\n");
                        // Content-Type and Content-Disposition are copied from upstream when
                        // present.
                        String contentType = httpConnSegment.getContentType();
                        if (contentType != null) {
                            output.print("Content-Type: " + httpConnSegment.getContentType() + "\r\n");
                        }
                        if (contentDisposition != null)
                            output.print("Content-Disposition: " + contentDisposition + "\r\n");
                        output.print("Connection: keep-alive\r\n");
                        output.print("Cache-Control: no-cache\r\n");
                        output.print("Access-Control-Allow-Origin: *\r\n");
                        output.print("Access-Control-Allow-Credentials: true\r\n");
                        output.print("Access-Control-Allow-Methods: GET, HEAD\r\n");
                        if (contentLength == null || keyLine != null) {
                            // unknown or changing length: the body is sent chunked
                            chunkedTransfer = true;
                            output.print("Access-Control-Allow-Headers: Content-Type, User-Agent, Cache-Control\r\n");
                            output.print("Access-Control-Expose-Headers: Date, Server, Content-Type\r\n");
                            output.print("Transfer-Encoding: chunked\r\n");
                        } else {
                            // With a fixed, known length, Range is allowed and advertised.
                            output.print("Accept-Ranges: bytes\r\n");
                            output.print("Access-Control-Allow-Headers: Content-Type, User-Agent, Cache-Control, Range\r\n");
                            output.print("Access-Control-Expose-Headers: Date, Server, Content-Type, Content-Length\r\n");
                        }
                        output.print("X-Content-Type-Options: nosniff\r\n");
                        output.print("X-XSS-Protection: 1; mode=block\r\n");
                        // Same caption and DLNA header logic as for local files.
                        if (captionInfo) {
                            String subtitle = CryptoUtils.getSubtitleDirectory(context);
                            if (!(subtitle.equals("error"))) {
                                File subtitleFile = new File(subtitle + "/subtitle.srt");
                                if (subtitleFile.exists()) {
                                    output.print("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n");
                                    output.print("CaptionInfo.sec: http://" + UrlUtils.getLocalIpAddress() + ":" + port + "/app/file/proxy/local" + subtitleFile.getAbsolutePath().replace(" ", "%20") + "\r\n");
                                }
                            }
                        }
                        if (contentFeatures) {
                            output.print("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n");
                            output.print("TransferMode.DLNA.ORG: Streaming\r\n");
                            output.print("RealTimeInfo.DLNA.ORG: DLNA.ORG_TLAG=*\r\n");
                        }
                        output.print("\r\n");
                        output.flush();

                        if (!headRequest) {
                            int read;
                            long totalRead = 0;
                            byte[] buf = new byte[4096];
                            // leftoverBuffer carries the bytes past the last 16-byte boundary into
                            // the next read. hlsPlaylistBuffer collects a playlist body, which is
                            // rewritten only after the upstream body ends.
                            byte[] leftoverBuffer = new byte[0];
                            ByteArrayOutputStream hlsPlaylistBuffer = new ByteArrayOutputStream();
                            boolean hlsPlaylistStart = true;
                            boolean hlsPlaylist = false;
                            HLS_FILE_STREAM_LABEL:
                            while ((read = source.read(buf)) != -1) {
                                if (!running) {
                                    break;
                                }

                                // Only the first read is inspected. If it starts with #EXTM3U,
                                // ignoring case and leading whitespace, every read is buffered and
                                // nothing is written until the loop ends; otherwise the body
                                // streams as it arrives.
                                if (hlsPlaylistStart) {
                                    hlsPlaylistBuffer.write(buf, 0, read);
                                    String currString = new String(hlsPlaylistBuffer.toByteArray(), "US-ASCII");
                                    if (currString.trim().toLowerCase().startsWith("#extm3u")) {
                                        hlsPlaylist = true;
                                    }
                                    hlsPlaylistStart = false;
                                } else if (hlsPlaylist) {
                                    hlsPlaylistBuffer.write(buf, 0, read);
                                }
                                if (hlsPlaylist) {
                                    continue;
                                }

                                if (keyLine != null) {
                                    // only whole AES blocks are decrypted; the rest waits for the next read
                                    byte[] readBytes = new byte[leftoverBuffer.length + read];
                                    System.arraycopy(leftoverBuffer, 0, readBytes, 0, leftoverBuffer.length);
                                    System.arraycopy(buf, 0, readBytes, leftoverBuffer.length, read);
                                    // totalRead counts raw upstream bytes, including those held
                                    // back as leftover.
                                    totalRead += read;
                                    // A 1000-byte read alone keeps 8 bytes back and decrypts 992.
                                    // Those 8 bytes plus a following 1000-byte read make 1008, and
                                    // since 1008 % 16 = 0, all of them are decrypted.
                                    int leftoverSize = readBytes.length % 16;
                                    int validDataSize = readBytes.length - leftoverSize;
                                    byte[] encryptedBuffer = Arrays.copyOfRange(readBytes, 0, validDataSize);
                                    if (leftoverSize > 0) {
                                        leftoverBuffer = Arrays.copyOfRange(readBytes, validDataSize, readBytes.length);
                                    } else {
                                        leftoverBuffer = new byte[0];
                                    }
                                    // A chunk shorter than one block is held back entirely until
                                    // more data arrives.
                                    if (encryptedBuffer.length >= 16) {
                                        byte[] decryptedBuffer = null;
                                        // padding is only removed from the last block of the stream
                                        if (totalRead == streamSize) {
                                            decryptedBuffer = CryptoUtils.decrypt(key, iv, encryptedBuffer, "AES/CBC/PKCS5PADDING");
                                        } else {
                                            decryptedBuffer = CryptoUtils.decrypt(key, iv, encryptedBuffer, "AES/CBC/NOPADDING");
                                        }
                                        if (decryptedBuffer != null) {
                                            // The next chunk's IV is the last ciphertext block of
                                            // this one, so successive chunks decrypt as one
                                            // continuous CBC stream.
                                            if (iv != null)
                                                iv = Arrays.copyOfRange(encryptedBuffer, encryptedBuffer.length - 16, encryptedBuffer.length);
                                            if (chunkedTransfer) {
                                                chunked.write(decryptedBuffer, 0, decryptedBuffer.length);
                                                chunked.flush();
                                                if (chunked.checkError()) {
                                                    break HLS_FILE_STREAM_LABEL;
                                                }
                                            } else {
                                                output.write(decryptedBuffer, 0, decryptedBuffer.length);
                                                output.flush();
                                                if (output.checkError()) {
                                                    break HLS_FILE_STREAM_LABEL;
                                                }
                                            }
                                        } else {
                                            // A null result from CryptoUtils.decrypt ends the
                                            // body.
                                            break HLS_FILE_STREAM_LABEL;
                                        }
                                    }
                                } else {
                                    // Pass-through bodies are relayed read by read, through the
                                    // chunked stream when no length was announced.
                                    if (chunkedTransfer) {
                                        chunked.write(buf, 0, read);
                                        chunked.flush();
                                        if (chunked.checkError()) {
                                            break HLS_FILE_STREAM_LABEL;
                                        }
                                    } else {
                                        output.write(buf, 0, read);
                                        output.flush();
                                        if (output.checkError()) {
                                            break HLS_FILE_STREAM_LABEL;
                                        }
                                    }
                                }
                            }
                            // After the body ends, a buffered playlist is rewritten and sent in
                            // place of the original.
                            if (hlsPlaylist) {
                                // getURL gives the URL after redirects. It is rebuilt from origin,
                                // path and query, so later relative entries resolve against where
                                // the playlist actually came from.
                                URL confirmedUrl = httpConnSegment.getURL();
                                String confirmedBaseUrl = confirmedUrl.getProtocol()
                                        + "://" + confirmedUrl.getHost();

                                if (confirmedUrl.getPort() != -1)
                                    confirmedBaseUrl += ":" + confirmedUrl.getPort();

                                url = confirmedBaseUrl + confirmedUrl.getPath();
                                if (confirmedUrl.getQuery() != null) {
                                    url += "?" + confirmedUrl.getQuery();
                                }
                                // The stored URL and the shared baseUrl are replaced only the
                                // first time this proxy path is seen as a playlist; later
                                // refreshes keep the stored URL.
                                if (!playlistUrls.containsKey(resourcePathMd5)) {
                                    playlistUrls.put(resourcePathMd5, url);
                                    baseUrl = confirmedBaseUrl;
                                }

                                String totalDuration = null;
                                String averageBandwidth = null;
                                String maximumBandwidth = null;
                                String endlist = null;
                                String extinf = null;

                                // relativePattern is the directory part of the requested path, so
                                // "live/index.m3u8" gives "/live/". Absolute URIs starting with
                                // the origin plus that directory are cut down to relative ones.
                                // replaceAll treats the pattern as a regular expression.
                                URL verificar = new URL(baseUrl + "/" + resourcePath);
                                String relativePattern = verificar.getPath().substring(0, verificar.getPath().lastIndexOf("/") + 1);
                                String playlistUrl = new String(hlsPlaylistBuffer.toByteArray(), "US-ASCII");
                                playlistUrl = playlistUrl.replaceAll(baseUrl + relativePattern, "");

                                // Numbering of encrypted segments starts at the playlist's
                                // #EXT-X-MEDIA-SEQUENCE value, or at 0 when there is none.
                                Matcher m = Pattern.compile("#EXT-X-MEDIA-SEQUENCE:\\s*(\\d+)").matcher(playlistUrl);
                                boolean findSecuenceNumber = m.find();
                                int mediaSequenceNumber = findSecuenceNumber ? Integer.parseInt(m.group(1)) : 0;

                                StringBuilder sb = new StringBuilder();
                                String currExtinfStream = null;
                                // Header tags keep their last value and are written at the top in
                                // a fixed order; body lines are collected in sb in playlist order.
                                String currExtKey = null, currExtXVersion = null, currExtXIndependent = null, currExtXPlaylistType = null, currExtXAllowCache = null;
                                String currExtXDiscontinuitySequence = null, currExtXMediaSequence = null, currExtXTargetDuration = null;
                                // Segment requests on other client threads look the maps up under the same lock.
                                synchronized (this) {
                                    // The three segment maps are rebuilt from this playlist alone,
                                    // while playlistUrls is only added to and never cleared.
                                    keyLines.clear();
                                    segmentSequences.clear();
                                    segmentUrls.clear();
                                    // trim also removes the \r of CRLF playlists, and blank lines
                                    // are skipped.
                                    for (String c : playlistUrl.split("\n")) {
                                        c = c.trim();
                                        if (c.equals("")) {
                                            continue;
                                        }
                                        if (c.startsWith("#EXT-X-VERSION")) {
                                            currExtXVersion = c;
                                        } else if (c.startsWith("#EXT-X-INDEPENDENT-SEGMENTS")) {
                                            currExtXIndependent = c;
                                        } else if (c.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                                            currExtXPlaylistType = c;
                                        } else if (c.startsWith("#EXT-X-ALLOW-CACHE")) {
                                            currExtXAllowCache = c;
                                        } else if (c.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE")) {
                                            currExtXDiscontinuitySequence = c;
                                        } else if (c.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                                            currExtXMediaSequence = c;
                                        } else if (c.startsWith("#EXT-X-TARGETDURATION")) {
                                            currExtXTargetDuration = c;
                                        } else if (c.startsWith("#EXT-X-STREAM-INF")) {
                                            currExtinfStream = c;
                                        } else if (c.startsWith("#EXT-X-DISCONTINUITY")) {
                                            // Discontinuity markers stay in place between
                                            // segments.
                                            sb.append(c).append("\n");
                                        } else if (c.startsWith("#EXT-X-KEY")) {
                                            // The last #EXT-X-KEY line applies to every following
                                            // segment. Key lines are never written out, so the
                                            // client requests plain segments and this proxy
                                            // decrypts them when they are fetched.
                                            currExtKey = c;
                                        } else if (c.startsWith("#EXTINF")) {
                                            extinf = c;
                                        } else if (!c.startsWith("#")) {
                                            String finals;
                                            boolean stream;
                                            // A URI line is paired with the pending
                                            // #EXT-X-STREAM-INF tag, or else with the pending
                                            // #EXTINF, and that tag is written just before it.
                                            if (currExtinfStream != null) {
                                                stream = true;
                                                finals = currExtinfStream;
                                                currExtinfStream = null;
                                                sb.append(finals).append("\n");
                                            } else if (extinf != null) {
                                                stream = false;
                                                finals = extinf;
                                                extinf = null;
                                                sb.append(finals).append("\n");
                                            } else {
                                                // a URI without a preceding tag is dropped
                                                continue;
                                            }
                                            if (c.startsWith("http://") || c.startsWith("https://")) {
                                                String path = c.replaceAll("(http|https)://((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}[:0-9]{0,6}/", "");
                                                // The map key comes from the stripped path, built
                                                // the same way as for relative lines below, while
                                                // the map value keeps the full original URI.
                                                String lSegment = CryptoUtils.hash(UrlUtils.resolveUrl("http://example.com/" + resourcePath, path).replace("http://example.com/", ""));
                                                // Variant playlists go to playlistUrls so that their
                                                // later requests are rewritten too. Media segments
                                                // go to segmentUrls and, under a key line, also get
                                                // the key line and the next sequence number.
                                                if (stream) {
                                                    playlistUrls.put(lSegment, c);
                                                } else {
                                                    segmentUrls.put(lSegment, c);
                                                    if (currExtKey != null) {
                                                        keyLines.put(lSegment, currExtKey);
                                                        segmentSequences.put(lSegment, mediaSequenceNumber);
                                                        mediaSequenceNumber++;
                                                    }
                                                }
                                                sb.append(path).append("\n");
                                            } else {
                                                // Resolving the line against a placeholder origin
                                                // plus the requested path, then removing that
                                                // origin, gives the proxy path a client will ask
                                                // for. "seg1.ts" listed in "live/index.m3u8" gives
                                                // "live/seg1.ts", and its hash is the map key.
                                                String lSegment = CryptoUtils.hash(UrlUtils.resolveUrl("http://example.com/" + resourcePath, c).replace("http://example.com/", ""));
                                                if (stream) {
                                                    // Relative entries are stored resolved against the
                                                    // playlist's final URL.
                                                    playlistUrls.put(lSegment, UrlUtils.resolveUrl(url, c));
                                                } else {
                                                    segmentUrls.put(lSegment, UrlUtils.resolveUrl(url, c));
                                                    if (currExtKey != null) {
                                                        keyLines.put(lSegment, currExtKey);
                                                        segmentSequences.put(lSegment, mediaSequenceNumber);
                                                        mediaSequenceNumber++;
                                                    }
                                                }
                                                sb.append(c).append("\n");
                                            }
                                        } else if (c.startsWith("#ZEN-TOTAL-DURATION")) {
                                            // These lines are collected and appended after all
                                            // segments, with #EXT-X-ENDLIST last.
                                            totalDuration = c;
                                        } else if (c.startsWith("#ZEN-AVERAGE-BANDWIDTH")) {
                                            averageBandwidth = c;
                                        } else if (c.startsWith("#ZEN-MAXIMUM-BANDWIDTH")) {
                                            maximumBandwidth = c;
                                        } else if (c.startsWith("#EXT-X-ENDLIST")) {
                                            endlist = c;
                                        }
                                    }
                                }
                                if (totalDuration != null) {
                                    sb.append(totalDuration).append("\n");
                                }
                                if (averageBandwidth != null) {
                                    sb.append(averageBandwidth).append("\n");
                                }
                                if (maximumBandwidth != null) {
                                    sb.append(maximumBandwidth).append("\n");
                                }
                                if (endlist != null) {
                                    sb.append(endlist).append("\n");
                                }
                                StringBuilder finalSb = new StringBuilder();
                                // #EXTM3U always comes first, followed by whichever header tags
                                // were found.
                                finalSb.append("#EXTM3U").append("\n");
                                if (currExtXVersion != null) {
                                    finalSb.append(currExtXVersion).append("\n");
                                }
                                if (currExtXIndependent != null) {
                                    finalSb.append(currExtXIndependent).append("\n");
                                }
                                if (currExtXPlaylistType != null) {
                                    finalSb.append(currExtXPlaylistType).append("\n");
                                }
                                if (currExtXAllowCache != null) {
                                    finalSb.append(currExtXAllowCache).append("\n");
                                }
                                if (currExtXDiscontinuitySequence != null) {
                                    finalSb.append(currExtXDiscontinuitySequence).append("\n");
                                }
                                if (currExtXMediaSequence != null) {
                                    finalSb.append(currExtXMediaSequence).append("\n");
                                }
                                if (currExtXTargetDuration != null) {
                                    finalSb.append(currExtXTargetDuration).append("\n");
                                }
                                finalSb.append(sb.toString());
                                String finalString = finalSb.toString();
                                // #EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS="x",RESOLUTION=640x360
                                // becomes #EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360.
                                // The second alternative removes the attribute together with its
                                // leading comma when it is last on the line.
                                finalString = finalString.replaceAll("(AUDIO=\"(.*?)\",)|,(AUDIO=\"(.*?)\")", "");
                                finalString = finalString.replaceAll("(CODECS=\"(.*?)\",)|,(CODECS=\"(.*?)\")", "");
                                finalString = finalString.replaceAll("(SUBTITLES=\"(.*?)\",)|,(SUBTITLES=\"(.*?)\")", "");
                                // The rewritten text goes out in one piece through whichever
                                // stream the headers announced.
                                if (chunkedTransfer) {
                                    chunked.println(finalString);
                                    chunked.flush();
                                } else {
                                    output.println(finalString);
                                    output.flush();
                                }
                                if (!chunkedTransfer) {
                                    // pad with empty lines up to the announced Content-Length
                                    long outMax = finalString.getBytes().length + 1;
                                    // println adds a one-byte line end on Android, hence the +1.
                                    // For 900 bytes of text and an announced length of 1000, 901
                                    // bytes go out and 99 empty lines follow.
                                    while (outMax < streamSize) {
                                        outMax++;
                                        output.println();
                                        output.flush();
                                        if (output.checkError()) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // writeStatus sends the upstream status with no headers and no body.
                        writeStatus(output, code);
                    }
                } catch (Exception e) {
                    // Upstream, key and decrypt failures are printed, and the connection still
                    // goes through the close step below.
                    e.printStackTrace();
                } finally {
                    if (httpConnSegment != null) {
                        httpConnSegment.disconnect();
                    }
                }
            }

            try {
                // After every response the thread waits half a second before closing the streams;
                // the wait also happens after errors.
                TimeUnit.MILLISECONDS.sleep(500L);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream the body went through is closed; the chunked stream was built on top
                // of output.
                if (chunkedTransfer) {
                    chunked.close();
                } else {
                    output.close();
                }
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // source may be an asset, file or upstream stream, or null when no branch opened
                // one.
                if (source != null) {
                    try {
                        source.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing running makes streaming loops stop at their next check. Closing the socket makes a
     * thread blocked in accept throw, which run's inner catch prints.
     */
    public void stop() {
        try {
            running = false;
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a status line with its usual reason phrase, followed straight by the blank line, so
     * the response has no headers and no body. Codes without an HttpURLConnection constant are
     * looked up in the inner switch: 416 gives "Requested Range Not Satisfiable" and 418 gives
     * "Unknown".
     */
    public final void writeStatus(PrintStream output, int httpStatus) {
        String reason;
        switch (httpStatus) {
            case HttpURLConnection.HTTP_OK:
                reason = "OK";
                break;
            case HttpURLConnection.HTTP_CREATED:
                reason = "Created";
                break;
            case HttpURLConnection.HTTP_ACCEPTED:
                reason = "Accepted";
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
                reason = "Bad Request";
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                reason = "Internal Server Error";
                break;
            case HttpURLConnection.HTTP_UNAVAILABLE:
                reason = "Service Unavailable";
                break;
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                reason = "Gateway Timeout";
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                reason = "Not Found";
                break;
            case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                reason = "Not Implemented";
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                reason = "Forbidden";
                break;
            case HttpURLConnection.HTTP_PARTIAL:
                reason = "Partial Content";
                break;
            case HttpURLConnection.HTTP_MOVED_PERM:
                reason = "Moved Permanently";
                break;
            case HttpURLConnection.HTTP_MOVED_TEMP:
                reason = "Found";
                break;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                reason = "Not Modified";
                break;
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                reason = "Not Acceptable";
                break;
            case HttpURLConnection.HTTP_PROXY_AUTH:
                reason = "Proxy Authentication Required";
                break;
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                reason = "Request Timeout";
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                reason = "Unauthorized";
                break;
            case HttpURLConnection.HTTP_REQ_TOO_LONG:
                reason = "Request-URI Too Long";
                break;
            case HttpURLConnection.HTTP_SEE_OTHER:
                reason = "See Other";
                break;
            case HttpURLConnection.HTTP_BAD_GATEWAY:
                reason = "Bad Gateway";
                break;
            case HttpURLConnection.HTTP_GONE:
                reason = "Gone";
                break;
            case HttpURLConnection.HTTP_NO_CONTENT:
                reason = "No Content";
                break;
            case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
                reason = "Request Entity Too Large";
                break;
            case HttpURLConnection.HTTP_RESET:
                reason = "Reset Content";
                break;
            case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
                reason = "Unsupported Media Type";
                break;
            case HttpURLConnection.HTTP_VERSION:
                reason = "HTTP Version Not Supported";
                break;
            case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                reason = "Payment Required";
                break;
            case HttpURLConnection.HTTP_MULT_CHOICE:
                reason = "Multiple Choices";
                break;
            case HttpURLConnection.HTTP_LENGTH_REQUIRED:
                reason = "Length Required";
                break;
            case HttpURLConnection.HTTP_CONFLICT:
                reason = "Conflict";
                break;
            case HttpURLConnection.HTTP_USE_PROXY:
                reason = "Use Proxy";
                break;
            case HttpURLConnection.HTTP_PRECON_FAILED:
                reason = "Precondition Failed";
                break;
            case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
                reason = "Non-Authoritative Information";
                break;
            case HttpURLConnection.HTTP_BAD_METHOD:
                reason = "Method Not Allowed";
                break;
            default:
                switch (httpStatus) {
                    case 100:
                        reason = "Continue";
                        break;
                    case 101:
                        reason = "Switching Protocols";
                        break;
                    case 306:
                        reason = "(Unused)";
                        break;
                    case 307:
                        reason = "Temporary Redirect";
                        break;
                    case 416:
                        reason = "Requested Range Not Satisfiable";
                        break;
                    case 417:
                        reason = "Expectation Failed";
                        break;
                    default:
                        reason = "Unknown";
                }
        }
        output.print("HTTP/1.1 " + httpStatus + " " + reason + "\r\n\r\n");
        output.flush();
    }

    /**
     * A fixed 500 with no headers and no body, used for every request this server rejects itself.
     */
    public final void writeServerError(PrintStream output) {
        output.print("HTTP/1.1 500 Internal Server Error\r\n\r\n");
        output.flush();
    }

    @Override
    public void run() {
        try {
            // The first thread creates the listening socket, and later threads reuse it.
            if (serverSocket == null) {
                serverSocket = new ServerSocket(port);
            }
            if (running) {
                Socket clientSocket = null;
                try {
                    clientSocket = serverSocket.accept();
                    new Thread(this).start();
                    handleClient(clientSocket);
                    // Closes once handleClient returns; the close below also runs when handling
                    // threw.
                    clientSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (clientSocket != null) {
                    clientSocket.close();
                }
            }
        } catch (Exception e) {
            // Failures outside the accept step, such as being unable to bind the port, stop the
            // server.
            stop();
        }
    }

}

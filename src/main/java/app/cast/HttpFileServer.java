/*
 * Runs a small HTTP server that streams files under rootDir, plus one bundled asset, to clients on
 * the local network, with byte ranges and extra headers for DLNA and caption-aware renderers. run
 * opens the shared ServerSocket once, accepts one connection, starts a new thread on this same
 * object to accept the next, and then handles its own client in serveClient. serveClient reads the
 * request headers up to the blank line, records the method, URI, range and flag headers, then
 * writes the response headers and streams the body. Stop clears running and closes the shared
 * socket; the streaming loops check running between buffers.
 */
package app.cast;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import b.d.b.c.i.a.bn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpFileServer implements Runnable {
    public Context context;
    public int port;
    /**
     * The decoded request path is appended to this string as is, with no separator inserted
     * between them.
     */
    public String rootDir;
    /**
     * Created lazily by the first run call and then shared by every accept thread; Stop closes it
     * and sets it to null.
     */
    public ServerSocket serverSocket;
    /**
     * Volatile because Stop writes it while other threads read it in run and in the streaming
     * loops.
     */
    public volatile boolean running;

    public HttpFileServer(Context context, int port, String rootDir) {
        this.context = context;
        this.port = port;
        this.rootDir = rootDir;
    }

    /**
     * Handles exactly one request per connection, even though the response says keep-alive. Errors
     * anywhere outside the file branch land in the outer catch and are only printed.
     */
    public final void serveClient(Socket s) {
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(s.getInputStream()));

            String uri = null;
            boolean method_head = false;
            boolean captioninfo = false;
            boolean dlnafeatures = false;

            boolean hasRange = false;
            Long startFrom = null;
            Long endAt = null;

            String line;
            Matcher matcher;
            long fileLength;
            InputStream inputStream = null;

            // Reads header lines until the blank line that ends them. readLine returns null at end
            // of stream, and TextUtils.isEmpty treats null as empty, so a dropped connection also
            // ends the loop.
            while (true) {
                line = reader.readLine();

                if (TextUtils.isEmpty(line)) {
                    break;
                }

                // For "GET /movies/a%20b.mp4 HTTP/1.1", uri becomes "movies/a%20b.mp4": no leading
                // slash, still URL-encoded, with any query string kept.
                if (line.startsWith("GET /")) {
                    int start = line.indexOf('/') + 1;
                    int end = line.indexOf(' ', start);
                    uri = line.substring(start, end);
                    method_head = false;
                } else if (line.startsWith("HEAD /")) {
                    int start = line.indexOf('/') + 1;
                    int end = line.indexOf(' ', start);
                    uri = line.substring(start, end);
                    method_head = true;
                } else if (line.startsWith("getCaptionInfo.sec:")) {
                    captioninfo = true;
                } else if (line.startsWith("getcontentFeatures.dlna.org:")) {
                    dlnafeatures = true;
                } else if (line.startsWith("Range:")) {
                    // "bytes=100-199" gives startFrom 100 and endAt 199, "bytes=500-" gives only
                    // startFrom, and "bytes=-200" gives only endAt (a suffix length). Only the
                    // first range in a comma list is read.
                    matcher = Pattern.compile("bytes=(.*?)-(.*?)(,|$)").matcher(line);
                    if (matcher.find()) {
                        try {
                            if (matcher.group(1) != null && !matcher.group(1).trim().equals("")) {
                                startFrom = Long.valueOf(matcher.group(1).trim());
                            }
                            if (matcher.group(2) != null && !matcher.group(2).trim().equals("")) {
                                endAt = Long.valueOf(matcher.group(2).trim());
                            }
                            hasRange = true;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            hasRange = false;
                            startFrom = null;
                            endAt = null;
                        }
                    }
                }
            }

            PrintStream ps = new PrintStream(s.getOutputStream());
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            Calendar calendar = Calendar.getInstance();

            // A missing request line, or a bare "GET / ", leaves uri null or empty and gets the
            // 500 reply.
            if (uri != null && !uri.equals("")) {
                // This name is served from the app's assets, not from rootDir. The headers carry a
                // fixed Content-Length of 273 and are flushed before the asset is opened.
                if (uri.equals("crossdomain.xml")) {
                    ps.print("HTTP/1.1 200 OK\r\n");
                    ps.print("Connection: keep-alive\r\n");
                    ps.print("Content-Length: 273\r\n");
                    ps.print("Content-Type: text/html\r\n");
                    ps.print("Date: " + sdf.format(calendar.getTime()) + "\r\n");
                    ps.print("\r\n");
                    ps.flush();
                    inputStream = context.getAssets().open(uri);
                    if (!method_head) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            ps.write(buffer, 0, bytesRead);
                            ps.flush();
                            if (ps.checkError()) {
                                break;
                            }
                        }
                    }
                } else {
                    // Decoding turns escapes such as %20 back into the characters of the real file
                    // name before the path is built.
                    File file = new File(rootDir + URLDecoder.decode(uri, "UTF-8"));
                    // Failures while serving the file are logged; the connection is still closed below
                    try {
                        // isInsideRoot rejects paths that resolve outside rootDir, for example
                        // through "../". Directories and missing files also get the 500 reply.
                        if (isInsideRoot(file) && file.exists() && !file.isDirectory()) {
                            fileLength = file.length();
                            inputStream = new FileInputStream(file);

                            if (hasRange) {
                                // A Range header in which neither bound was parsed, such as
                                // "bytes=-", is answered with 500.
                                if (fileLength >= 0 && (startFrom != null || endAt != null)) {
                                    // Suffix range: with a 1000-byte file and "bytes=-200",
                                    // startFrom is 800 and endAt is 999; "bytes=-2000" is the
                                    // whole file.
                                    if (startFrom == null) {
                                        startFrom = Math.max(0, fileLength - endAt);
                                        endAt = fileLength - 1;
                                    } else {
                                        // Open-ended range: on a 1000-byte file, "bytes=500-"
                                        // becomes 500..999.
                                        if (endAt == null) {
                                            endAt = fileLength - 1;
                                        }
                                    }

                                    // Bounds are never clamped. On a 1000-byte file,
                                    // "bytes=0-1500" and "bytes=1000-" are both rejected, as is a
                                    // start past the end.
                                    if (endAt >= fileLength || (startFrom >= fileLength || startFrom > endAt)) {
                                        sendError(ps);
                                        inputStream.close();
                                        return;
                                    }

                                    ps.print("HTTP/1.1 206 Partial Content\r\n");
                                    ps.print("Content-Range: bytes " + startFrom + "-" + endAt + "/" + fileLength + "\r\n");
                                    // Both ends are inclusive, so "bytes=100-199" sends a
                                    // Content-Length of 100.
                                    ps.print("Content-Length: " + (endAt - startFrom + 1) + "\r\n");
                                } else {
                                    sendError(ps);
                                    inputStream.close();
                                    return;
                                }
                            } else {
                                ps.print("HTTP/1.1 200 OK\r\n");
                                if (fileLength >= 0) {
                                    ps.print("Content-Length: " + fileLength + "\r\n");
                                }
                            }

                            ps.print("Server: nginx\r\n");
                            ps.print("Date: " + sdf.format(calendar.getTime()) + "\r\n");

                            // The MIME type comes from the last extension in the URI, lowercased:
                            // "Movie.MP4" looks up "mp4". With no dot, or a dot only at index 0,
                            // an empty string is looked up.
                            String mime = "";
                            if (!TextUtils.isEmpty(uri)) {
                                int dot = uri.lastIndexOf(".");
                                if (dot > 0) {
                                    mime = uri.substring(dot + 1);
                                }
                                mime = UrlUtils.getMimeType(mime.toLowerCase(Locale.ENGLISH));
                            }
                            ps.print("Content-Type: " + mime + "\r\n");

                            ps.print("Connection: keep-alive\r\n");
                            ps.print("Accept-Ranges: bytes\r\n");
                            ps.print("Cache-Control: no-cache\r\n");
                            ps.print("Access-Control-Allow-Origin: *\r\n");
                            ps.print("Access-Control-Allow-Credentials: true\r\n");
                            ps.print("Access-Control-Allow-Methods: GET, HEAD\r\n");
                            ps.print("Access-Control-Allow-Headers: Content-Type, User-Agent, Cache-Control, Range\r\n");
                            ps.print("Access-Control-Expose-Headers: Date, Server, Content-Type, Content-Length\r\n");
                            ps.print("X-Content-Type-Options: nosniff\r\n");
                            ps.print("X-XSS-Protection: 1; mode=block\r\n");

                            // The caption header is added only when the storage path lookup does
                            // not return "error" and a subtitle.srt exists there. The advertised
                            // URL is this server plus the file's absolute path, so a later GET for
                            // it goes through the file branch above.
                            if (captioninfo) {
                                String git_path = bn.getStoragePath(context);
                                if (!git_path.equals("error")) {
                                    File subtitle = new File(git_path + "/subtitle.srt");
                                    if (subtitle.exists()) {
                                        ps.print("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n");
                                        ps.print("CaptionInfo.sec: http://" + UrlUtils.getLocalIpAddress() + ":" + port + subtitle.getAbsolutePath().replace(" ", "%20") + "\r\n");
                                    }
                                }
                            }

                            if (dlnafeatures) {
                                ps.print("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n");
                                ps.print("TransferMode.DLNA.ORG: Streaming\r\n");
                                ps.print("RealTimeInfo.DLNA.ORG: DLNA.ORG_TLAG=*\r\n");
                            }

                            ps.print("\r\n");
                            ps.flush();

                            // A HEAD request gets the same headers but no body.
                            if (!method_head) {
                                if (hasRange) {
                                    // The number of bytes actually skipped is only logged and is
                                    // not checked against startFrom.
                                    Log.i("export", String.valueOf(inputStream.skip(startFrom)));
                                }

                                byte[] buffer = new byte[4096];
                                int bytesRead;
                                if (hasRange) {
                                    // Send full buffers first, then the remaining tail of the range
                                    long remainder = endAt - startFrom + 1;
                                    while (remainder >= 4096 && (bytesRead = inputStream.read(buffer)) != -1) {
                                        if (!running) break;
                                        remainder -= bytesRead;
                                        ps.write(buffer, 0, bytesRead);
                                        ps.flush();
                                        if (ps.checkError()) {
                                            // After a client write error, remainder is set to zero
                                            // so the tail loop below is skipped.
                                            remainder = 0;
                                            break;
                                        }
                                    }

                                    if (remainder > 0 && remainder < 4096 && running) {
                                        byte[] buffer2 = new byte[(int) remainder];
                                        while (remainder > 0 && (bytesRead = inputStream.read(buffer2)) != -1) {
                                            if (!running) break;
                                            remainder -= bytesRead;
                                            ps.write(buffer2, 0, bytesRead);
                                            ps.flush();
                                            if (ps.checkError()) break;
                                        }
                                    }
                                } else {
                                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                                        if (!running) break;
                                        ps.write(buffer, 0, bytesRead);
                                        ps.flush();
                                        if (ps.checkError()) break;
                                    }
                                }
                            }
                        } else {
                            sendError(ps);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                sendError(ps);
            }

            // Every connection is held open at least 500 ms after its response has been written.
            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The nested try and finally close the file stream even if closing the print stream or
            // the reader throws.
            try {
                ps.close();
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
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
     * Closing the socket makes a thread blocked in accept throw, which ends the accept chain. A
     * later run call would create a new socket because the field is set to null here.
     */
    public void Stop() {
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
     * Canonical paths resolve "..", "." and symbolic links before the comparison. Adding the
     * trailing separator stops a root of "/data/media" from matching "/data/media2/x".
     */
    private boolean isInsideRoot(File file) throws IOException {
        String base = new File(rootDir).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Writes only the status line and the blank line that ends the headers. Missing files, bad
     * ranges and empty URIs all end up here.
     */
    public final void sendError(PrintStream ps) {
        // No headers or body follow, so a client sees the same 500 for a missing file, an invalid
        // range and an empty URI.
        ps.print("HTTP/1.1 500 Internal Server Error\r\n\r\n");
        ps.flush();
    }

    /**
     * Each call accepts and serves a single connection. The thread it starts runs this same method
     * to wait for the next one, which forms a chain of one waiting thread at a time.
     */
    @Override
    public void run() {
        Socket client = null;

        try {
            if (serverSocket == null) {
                serverSocket = new ServerSocket(port);
            }

            // When running is false, the method returns without accepting, and the chain of accept
            // threads ends.
            if (running) {
                try {
                    client = serverSocket.accept();
                    // Keep accepting further connections on a new thread
                    new Thread(this).start();
                    serveClient(client);
                    client.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (client != null) {
                    client.close();
                }
            }
        } catch (Exception e) {
            // Any failure outside the inner handler, such as being unable to bind the port, shuts
            // the whole server down.
            Stop();
        }
    }
}

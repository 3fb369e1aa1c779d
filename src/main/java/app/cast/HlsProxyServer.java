/*
 * Serves a single local HTTP endpoint, stream.mpeg, that turns an HLS playlist into one continuous
 * chunked MPEG body for a casting receiver. run accepts a client, starts another thread on this
 * same object to wait for the next client, and passes the socket to handleClient. handleClient
 * answers the request headers, then repeatedly calls parsePlaylist and copies each new segment,
 * decrypting AES-128 segments with keys it downloads. The three timeline helpers turn a requested
 * start position into a reported position and a first segment, and resultReceiver carries that
 * back. All client threads share this object's fields, including running, playlistUrl, live and
 * the cached key.
 */
package app.cast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import b.d.b.c.i.a.bn;
import app.browser.list.MediaInfoItem;

import com.pelnovio.free.service.TranscodeService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * running must be set true by the caller before the first thread starts; this class only ever sets
 * it false, in stop.
 */
public class HlsProxyServer implements Runnable {
    /**
     * Used only to pass to bn.getStoragePath when looking for subtitle.srt and to stop
     * TranscodeService after repeated empty live polls.
     */
    public Context context;
    /**
     * Read by run and by every client thread's loops; once stop clears it, segment copying ends at
     * the next check and run no longer accepts.
     */
    public volatile boolean running;
    /**
     * Created by the first run call that finds it null and then shared by every accept thread;
     * stop closes it and sets it back to null.
     */
    public ServerSocket serverSocket;
    public int port;
    /**
     * Starts as the address the caller gave, either http(s) or a local file path. parsePlaylist
     * overwrites it with the address reached after redirects and with the chosen variant of a
     * master playlist, so later polls fetch the media playlist directly.
     */
    public String playlistUrl;
    /**
     * JSON object whose names and values are copied as request headers onto segment and key
     * requests, always leaving out Range and User-Agent entries.
     */
    public String headersJson;
    public String userAgent;
    /**
     * iv, key and keyUri cache the last AES-128 key. keyUri holds the whole #EXT-X-KEY line the
     * key came from, so a segment with an identical line reuses key without another download.
     */
    public byte[] iv = null;
    public byte[] key = null;
    public String keyUri = null;
    /**
     * Receives result code 100 with a "duration" and "position" bundle on each playlist poll that
     * yields segments; duration is -1 for live streams.
     */
    public ResultReceiver resultReceiver;
    /**
     * Cleared by parsePlaylist when it sees #EXT-X-ENDLIST; nothing in this class sets it back to
     * true, so after a playlist has ended it is not polled again.
     */
    public boolean live = true;

    /**
     * Only stores its arguments; the listening socket is opened later, in run.
     */
    public HlsProxyServer(Context context, int port, String playlistUrl, String headersJson, String userAgent, ResultReceiver resultReceiver) {
        this.context = context;
        this.port = port;
        this.playlistUrl = playlistUrl;
        this.headersJson = headersJson;
        this.userAgent = userAgent;
        this.resultReceiver = resultReceiver;
    }

    /**
     * Sums, over all items, the number between "#EXTINF:" and the first comma in each item's
     * getUrl() text. For "#EXTINF:9.5," and "#EXTINF:10.0," it returns 19.5. Items without the tag
     * add nothing, and a value that fails to parse is printed and skipped.
     */
    public final double totalDuration(List<MediaInfoItem> playlist) {
        double duration = 0;
        for (MediaInfoItem segment : playlist) {
            Pattern durationPattern = Pattern.compile("#EXTINF:(.*?),");
            Matcher durationMatcher = durationPattern.matcher(segment.getUrl());
            if(durationMatcher.find()) {
                try {
                    String durationString = durationMatcher.group(1);
                    if(durationString != null) {
                        duration += Double.parseDouble(durationString.trim());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return duration;
    }

    /**
     * Returns the start time of the segment that contains startPos by adding durations while the
     * running total stays at or below startPos. With durations 10, 10, 10 and startPos 25 it keeps
     * 10 and 20, stops at 30 and returns 20. With startPos 20 it also returns 20, because the
     * check is strictly greater. A start past the end returns the full duration.
     */
    public final double positionAt(List<MediaInfoItem> playlist, Double startPos) {
        double position = 0;
        for (MediaInfoItem segment : playlist) {
            Pattern durationPattern = Pattern.compile("#EXTINF:(.*?),");
            Matcher durationMatcher = durationPattern.matcher(segment.getUrl());
            if(durationMatcher.find()) {
                try {
                    String durationString = durationMatcher.group(1);
                    if(durationString != null) {
                        double nextPosition = position + Double.parseDouble(durationString.trim());
                        // stop before the segment that passes the start position
                        if(nextPosition > startPos) {
                            break;
                        }
                        position = nextPosition;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return position;
    }

    /**
     * Counts #EXTINF items up to and including the one whose end passes startPos, giving that
     * segment's zero-based index. It pairs with positionAt, so the reported position is where the
     * chosen segment begins. With durations 10, 10, 10 and startPos 25 the totals are 10, 20 and
     * 30, and it returns 2. A startPos past the end gives the last index, and a list with no
     * #EXTINF item gives -1, clamped to 0.
     */
    public final int segmentIndexAt(List<MediaInfoItem> playlist, Double startPos) {
        int segmentIndex = -1;
        double position = 0;
        for (MediaInfoItem segment : playlist) {
            Pattern durationPattern = Pattern.compile("#EXTINF:(.*?),");
            Matcher durationMatcher = durationPattern.matcher(segment.getUrl());
            if(durationMatcher.find()) {
                segmentIndex += 1;
                try {
                    String durationString = durationMatcher.group(1);
                    if(durationString != null) {
                        position += Double.parseDouble(durationString.trim());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(position > startPos) {
                    break;
                }
            }
        }
        if(segmentIndex < 0) {
            segmentIndex = 0;
        }
        return segmentIndex;
    }

    /**
     * Loads the playlist text, from the network for http(s) addresses and through bn.readTextFile
     * otherwise. It builds one item per segment, holding the latest key line, that segment's
     * #EXTINF line, its resolved address and its sequence number. A master playlist is handled by
     * recursing into its first variant. A null connection, or an exception before the body is
     * read, leaves the text empty, which yields an empty list.
     */
    public final List<MediaInfoItem> parsePlaylist() {
        List<MediaInfoItem> playlist = new ArrayList<>();
        String keyHeader = null;
        String streamInfo = null;
        String extInf = null;
        String playlistContent;
        if(playlistUrl.startsWith("http://") || playlistUrl.startsWith("https://")) {
            playlistContent = "";
            // Remote playlists are requested with HttpClient.connect, passing the caller's header
            // JSON and User-Agent.
            HttpURLConnection connection = new HttpClient().connect(playlistUrl, null, headersJson, userAgent);
            if(connection != null) {
                try {
                    // The address is rebuilt from the connection's final URL, after any redirects,
                    // out of protocol, host, optional port, path and query. Relative segment lines
                    // are then resolved against where the playlist really came from. User info and
                    // fragment are not carried over.
                    URL url = connection.getURL();
                    String protocol = url.getProtocol();
                    String hostName = url.getHost();
                    int port = url.getPort();
                    String filePath = url.getPath();
                    String realUrl = protocol + "://" + hostName;
                    if(port != -1){
                        realUrl = realUrl + ":" + String.valueOf(port);
                    }
                    realUrl = realUrl + filePath;
                    if(url.getQuery() != null){
                        realUrl = realUrl + "?" + url.getQuery();
                    }
                    playlistUrl = realUrl;
                    InputStream inputStream = connection.getInputStream();
                    playlistContent = new HttpClient().readResponse(inputStream, connection.getContentType());
                    inputStream.close();
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            playlistContent = bn.readTextFile(playlistUrl);
        }
        // Sequence numbers start at #EXT-X-MEDIA-SEQUENCE, or 0 without it, and rise by one per
        // added segment: with MEDIA-SEQUENCE:100, three segments get 100, 101 and 102.
        // handleClient uses them for the default AES IV.
        int mediaSequence = 0;
        Pattern mediaSequencePattern = Pattern.compile("#EXT-X-MEDIA-SEQUENCE:\\s*(\\d+)");
        Matcher mediaSequenceMatcher = mediaSequencePattern.matcher(playlistContent);
        if(mediaSequenceMatcher.find()) {
            String mediaSequenceString = mediaSequenceMatcher.group(1);
            if(mediaSequenceString != null) {
                mediaSequence = Integer.parseInt(mediaSequenceString.trim());
            }
        }
        // Tag lines only update the state variables; each line not starting with # is a URI, and
        // it takes the state gathered before it.
        String[] lines = playlistContent.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#EXT-X-KEY:")) {
                // The key line stays in force for every following segment until the next
                // #EXT-X-KEY line replaces it, matching how HLS applies keys.
                keyHeader = line;
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                streamInfo = line;
            } else if (line.startsWith("#EXTINF:")) {
                extInf = line;
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                live = false;
            } else if (!line.startsWith("#")) {
                // Once any #EXT-X-STREAM-INF has been seen, the next URI is treated as a variant.
                // playlistUrl is replaced by it and the whole parse restarts on that playlist,
                // discarding anything collected so far.
                if (streamInfo != null) {
                    String url;
                    if(playlistUrl.startsWith("http://") || playlistUrl.startsWith("https://")){
                        url = UrlUtils.resolveUrl(playlistUrl, line);
                        // entries of a remote playlist are only fetched over http(s)
                        if(!isHttpUrl(url)) {
                            url = "error";
                        }
                    }else{
                        // Local playlists resolve by joining the line onto the directory part:
                        // /data/v/playlist.m3u8 with seg1.ts gives /data/v/seg1.ts.
                        url = playlistUrl.substring(0, playlistUrl.lastIndexOf("/") + 1) + line;
                    }
                    if(!url.equals("error")) {
                        playlistUrl = url;
                        return parsePlaylist();
                    }
                } else if (extInf != null && !extInf.equals("")) {
                    String url;
                    if(playlistUrl.startsWith("http://") || playlistUrl.startsWith("https://")){
                        url = UrlUtils.resolveUrl(playlistUrl, line);
                        if(!isHttpUrl(url)) {
                            url = "error";
                        }
                    }else{
                        url = playlistUrl.substring(0, playlistUrl.lastIndexOf("/") + 1) + line;
                    }
                    if(!url.equals("error")) {
                        playlist.add(new MediaInfoItem(keyHeader, extInf, url, mediaSequence));
                        mediaSequence += 1;
                        extInf = "";
                    }
                }
            }
        }
        return playlist;
    }

    /**
     * A null address counts as not http(s).
     */
    private static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Serves one connection. It reads the request headers and answers stream.mpeg with a 200
     * chunked response; unless the method was HEAD, it then streams segments until the playlist
     * ends, the client goes away or stop is called. Any other path gets a bare 500. Segment bytes
     * are written only after the headers are flushed, so a later failure cannot change the status
     * and the segment is skipped instead.
     */
    public final void handleClient(Socket client) {
        double startPosition = 0;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
            String line;
            String requestPath = null;
            boolean includeProp = false;
            boolean headOnly = false;
            boolean setDlnaOnly = false;

            // Header lines are read until the blank line that ends the request, or until end of
            // stream; isEmpty treats both null and "" as the end. Only the request line and the
            // two DLNA request headers are inspected.
            while (!TextUtils.isEmpty((line = reader.readLine()))) {
                if (line.startsWith("GET /")) {
                    // For "GET /stream.mpeg?startPosition=30 HTTP/1.1" the path runs from index 5
                    // to the next space, giving "stream.mpeg?startPosition=30". A request line
                    // with no second space makes substring throw, which ends in the outer catch.
                    int start = line.indexOf('/') + 1;
                    int end = line.indexOf(' ', start);
                    requestPath = line.substring(start, end);
                    headOnly = false;
                } else if (line.startsWith("HEAD /")) {
                    int start = line.indexOf('/') + 1;
                    int end = line.indexOf(' ', start);
                    requestPath = line.substring(start, end);
                    headOnly = true;
                } else if (line.startsWith("getCaptionInfo.sec:")) {
                    includeProp = true;
                } else if (line.startsWith("getcontentFeatures.dlna.org:")) {
                    setDlnaOnly = true;
                }
            }

            PrintStream outputStream = new PrintStream(client.getOutputStream());
            // Headers go straight to outputStream; segment bodies go through output, which wraps
            // the same stream.
            ChunkedPrintStream output = new ChunkedPrintStream(outputStream);

            // English day and month names keep the Date header independent of the device language.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            Calendar calendar = Calendar.getInstance();
            // the stream of the segment being sent, closed once it is sent
            InputStream segmentStream = null;

            if (requestPath != null && requestPath.startsWith("stream.mpeg")) {
                // Only digits are captured, so startPosition=30.5 yields 30, and an empty value
                // fails to parse and leaves 0.
                Pattern patternStartPosition = Pattern.compile("startPosition=(\\d*)");
                Matcher matcherStartPosition = patternStartPosition.matcher(requestPath);
                if (matcherStartPosition.find()) {
                    String startPositionString = matcherStartPosition.group(1);
                    if (startPositionString != null) {
                        try {
                            startPosition = Double.parseDouble(startPositionString);
                        } catch (Exception ignored) {
                        }
                    }
                }

                // No Content-Length is sent because the body length is unknown; the body is sent
                // with chunked transfer encoding instead.
                outputStream.print("HTTP/1.1 200 OK\r\n");
                outputStream.print("Server: nginx\r\n");
                outputStream.print("Date: " + format.format(calendar.getTime()) + "\r\n");
                outputStream.print("Content-Type: video/mpeg\r\n");
                outputStream.print("Connection: keep-alive\r\n");
                outputStream.print("Cache-Control: no-cache\r\n");
                outputStream.print("Access-Control-Allow-Origin: *\r\n");
                outputStream.print("Access-Control-Allow-Credentials: true\r\n");
                outputStream.print("Access-Control-Allow-Methods: GET, HEAD\r\n");
                outputStream.print("Access-Control-Allow-Headers: Content-Type, User-Agent, Cache-Control\r\n");
                outputStream.print("Access-Control-Expose-Headers: Date, Server, Content-Type\r\n");
                outputStream.print("Transfer-Encoding: chunked\r\n");
                outputStream.print("X-Content-Type-Options: nosniff\r\n");
                outputStream.print("X-XSS-Protection: 1; mode=block\r\n");
                // Caption headers are added only when the client sent getCaptionInfo.sec,
                // bn.getStoragePath did not return "error" and subtitle.srt exists there. The
                // caption address uses port 3489 and the file's absolute path, with spaces written
                // as %20.
                if (includeProp) {
                    String subtitlePathString = bn.getStoragePath(context);
                    if (!subtitlePathString.equals("error")) {
                        File subtitlePathFileObject = new File(subtitlePathString + "/subtitle.srt");
                        if (subtitlePathFileObject.exists()) {
                            outputStream.print("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n");
                            outputStream.print("CaptionInfo.sec: http://" + UrlUtils.getLocalIpAddress() + ":3489" + subtitlePathFileObject.getAbsolutePath().replace(" ", "%20") + "\r\n");
                        }
                    }
                }

                // Answers a getcontentFeatures.dlna.org request by declaring streaming transfer
                // mode.
                if (setDlnaOnly) {
                    outputStream.print("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n");
                    outputStream.print("TransferMode.DLNA.ORG: Streaming\r\n");
                    outputStream.print("RealTimeInfo.DLNA.ORG: DLNA.ORG_TLAG=*\r\n");
                }

                // The blank line ends the headers, and the flush sends them before any segment is
                // fetched, so a HEAD request gets exactly these headers and nothing more.
                outputStream.print("\r\n");
                outputStream.flush();

                if (!headOnly) {
                    // writtenSegments holds one bn.hash key per segment address already handled,
                    // so repeated polls of a live playlist send each segment once.
                    // lastPlaylistUpdateTs starts at 0, so the first poll runs at once.
                    List<String> writtenSegments = new ArrayList<>();
                    long lastPlaylistUpdateTs = 0;
                    int emptyPlaylistCounter = 0;

                    HTTP_REQUEST:
                    while (true) {
                        long currentPollTs = System.currentTimeMillis();
                        long elapsed = currentPollTs - lastPlaylistUpdateTs;
                        // Polls are spaced at least one second apart: 300 ms after the last poll
                        // it sleeps 700 ms, then polls again only while live and running.
                        if (elapsed < 1000) {
                            TimeUnit.MILLISECONDS.sleep(1000 - elapsed);
                            if (live && running) continue;
                            break;
                        }

                        List<MediaInfoItem> availableStreams = parsePlaylist();
                        if(!running) break;
                        // The counter is checked before this poll's result is looked at. So ten
                        // empty polls in a row are followed by an eleventh poll, and then
                        // TranscodeService is stopped. This is reachable only for live playlists,
                        // because an empty non-live poll breaks at once.
                        if (emptyPlaylistCounter == 10) {
                            context.stopService(new Intent(context, TranscodeService.class));
                            break;
                        }
                        lastPlaylistUpdateTs = currentPollTs;

                        if (availableStreams.isEmpty()) {
                            emptyPlaylistCounter += 1;
                            if(!live || !running) break;
                            continue;
                        }
                        emptyPlaylistCounter = 0;

                        // lastSegmentIndex is the item count and the exclusive bound of the copy
                        // loop; with 12 items a live stream begins at index 7, and with 5 or fewer
                        // it begins at 0.
                        int lastSegmentIndex = availableStreams.size();
                        // live streams start a few segments before the end
                        int currentIndex = lastSegmentIndex > 5 ? lastSegmentIndex - 5 : 0;

                        // The live branch is taken only when no #EXT-X-ENDLIST was seen and the
                        // playlist is remote or a local path without playlist.m3u8; a live local
                        // playlist.m3u8 takes the seekable branch. The live branch reports
                        // duration -1 and echoes the requested start position.
                        if (live && (playlistUrl.startsWith("http://") || playlistUrl.startsWith("https://") || !playlistUrl.contains("playlist.m3u8"))) {
                            if (resultReceiver != null) {
                                Bundle bundle = new Bundle();
                                bundle.putDouble("duration", -1);
                                bundle.putDouble("position", startPosition);
                                resultReceiver.send(100, bundle);
                            }
                        } else {
                            // For a seekable playlist the receiver learns the total duration and
                            // the start of the segment that contains startPosition, and copying
                            // begins at that segment. With durations 10, 10, 10 and startPosition
                            // 25 it reports 30 and 20 and starts at index 2.
                            double playlistDuration = totalDuration(availableStreams);
                            double playlistStartDuration = positionAt(availableStreams, startPosition);
                            double startSegment = segmentIndexAt(availableStreams, startPosition);
                            Log.i("xgetStartPosition", String.valueOf(startPosition));
                            Log.i("xgetDuration", String.valueOf(playlistDuration));
                            Log.i("xgetPosition", String.valueOf(playlistStartDuration));
                            Log.i("xgetSegment", String.valueOf(startSegment));
                            if (resultReceiver != null) {
                                Bundle bundle = new Bundle();
                                bundle.putDouble("duration", playlistDuration);
                                bundle.putDouble("position", playlistStartDuration);
                                resultReceiver.send(100, bundle);
                            }
                            currentIndex = (int) startSegment;
                            // The clamp keeps the start inside the list when the timeline helpers
                            // count more segments than the list holds.
                            if (currentIndex >= lastSegmentIndex) currentIndex = lastSegmentIndex - 1;
                        }

                        SEGMENT_PLAYLIST_LOOP:
                        while (currentIndex < lastSegmentIndex && running) {
                            String chunkUrlString = availableStreams.get(currentIndex).getThumbUrl();
                            String chunkKey = bn.hash(chunkUrlString);
                            // A segment already sent is skipped, but a broken client stream still
                            // ends the whole request here.
                            if (writtenSegments.contains(chunkKey)) {
                                currentIndex += 1;
                                if(outputStream.checkError()) break HTTP_REQUEST;

                                continue;
                            }
                            // The key is recorded before the download, so a segment that fails is
                            // not tried again on later polls.
                            writtenSegments.add(chunkKey);

                            HttpURLConnection connection = null;
                            int responseCode;
                            long contentLength = -1;
                            try {
                                // Addresses without http(s) are read as local files in 4 KB blocks
                                // and copied unchanged, with no decryption. Copying stops early
                                // when running is false or the client stream reports an error.
                                if (!(chunkUrlString.startsWith("http://") || chunkUrlString.startsWith("https://"))) {
                                    File localFile = new File(chunkUrlString);
                                    if (localFile.exists() && !localFile.isDirectory()) {
                                        segmentStream = new FileInputStream(localFile);
                                        byte[] buffer = new byte[4096];
                                        int length;
                                        while (((length = segmentStream.read(buffer)) != -1)) {
                                            if(!running) break;
                                            output.write(buffer, 0, length);
                                            output.flush();
                                            if(output.checkError()) break;
                                        }
                                        segmentStream.close();
                                    } else {
                                        // the 200 header is sent already: a missing segment is skipped
                                    }
                                } else {
                                    // The item's key line and sequence number drive decryption;
                                    // keyUriLocal stays null for segments with no key line, and
                                    // those are copied as they are.
                                    String keyUriLocal = availableStreams.get(currentIndex).getTitle();
                                    Integer mediaSequenceLocal = availableStreams.get(currentIndex).getIconResId();
                                    byte[] keyContent = null;
                                    byte[] iv = null;
                                    if (keyUriLocal != null) {
                                        // A key line identical to the cached one reuses the
                                        // downloaded key, so one key request serves every segment
                                        // under the same #EXT-X-KEY.
                                        if (this.keyUri != null && this.keyUri.equals(keyUriLocal)) {
                                            // Without an IV attribute each segment's IV is its own sequence number.
                                            iv = !keyUriLocal.contains("IV=") && mediaSequenceLocal != null ? bn.hexToBytes(String.format("%032x", mediaSequenceLocal)) : this.iv;
                                            keyContent = this.key;
                                        } else {
                                            // METHOD is read from the key line. Any method other
                                            // than AES-128, such as NONE, clears keyUriLocal, so
                                            // the segment passes through undecrypted.
                                            Pattern encryptionMethodPattern = Pattern.compile("METHOD=\"?([^,\"]*)\"?");
                                            Matcher encryptionMethodMatcher = encryptionMethodPattern.matcher(keyUriLocal);
                                            String encryptionMethod = null;
                                            if (encryptionMethodMatcher.find()) {
                                                encryptionMethod = encryptionMethodMatcher.group(1);
                                            }
                                            if (encryptionMethod != null && encryptionMethod.startsWith("AES-128")) {
                                                // The URI attribute is resolved against the segment
                                                // address, not the playlist address. A result of
                                                // "error" skips the download and leaves keyContent
                                                // null.
                                                Pattern keyAddressPattern = Pattern.compile("URI=\"?([^\"]*)\"?");
                                                Matcher keyAddressMatcher = keyAddressPattern.matcher(keyUriLocal);
                                                if (keyAddressMatcher.find()) {
                                                    try {
                                                        String keyAddress = UrlUtils.resolveUrl(chunkUrlString, keyAddressMatcher.group(1));
                                                        if(!keyAddress.equals("error")) {
                                                            URL keyUrl = new URL(keyAddress);
                                                            HttpURLConnection keyConnection = (HttpURLConnection) keyUrl.openConnection();
                                                            // The key request follows redirects, times out after
                                                            // 15 seconds to connect or read, and carries the
                                                            // caller's User-Agent when one is set.
                                                            keyConnection.setInstanceFollowRedirects(true);
                                                            keyConnection.setConnectTimeout(15000);
                                                            keyConnection.setReadTimeout(15000);
                                                            if (this.userAgent != null && !this.userAgent.equals("")) {
                                                                keyConnection.setRequestProperty("User-Agent", this.userAgent);
                                                            }
                                                            // When key and segment share a host, every caller
                                                            // header except Range and User-Agent goes with the
                                                            // key request.
                                                            if (new URL(chunkUrlString).getHost().equals(new URL(keyAddress).getHost())) {
                                                                if (this.headersJson != null && !this.headersJson.equals("")) {
                                                                    JSONObject headersObject = null;
                                                                    try {
                                                                        headersObject = new JSONObject(this.headersJson);
                                                                        JSONArray headerNames = headersObject.names();
                                                                        for (int i = 0; i < headersObject.length(); i++) {
                                                                            if (headerNames != null && !headerNames.getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !headerNames.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                                                keyConnection.setRequestProperty(headerNames.getString(i), headersObject.get(headerNames.getString(i)).toString());
                                                                            }
                                                                        }
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            } else {
                                                                // cookies are only sent to the segment's own host
                                                                if (this.headersJson != null && !this.headersJson.equals("")) {
                                                                    JSONObject headersObject = null;
                                                                    try {
                                                                        headersObject = new JSONObject(this.headersJson);
                                                                        JSONArray headerNames = headersObject.names();
                                                                        for (int i = 0; i < headersObject.length(); i++) {
                                                                            if (headerNames != null && !headerNames.getString(i).toLowerCase(Locale.ENGLISH).equals("cookie") && !headerNames.getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !headerNames.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                                                keyConnection.setRequestProperty(headerNames.getString(i), headersObject.get(headerNames.getString(i)).toString());
                                                                            }
                                                                        }
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            }
                                                            // The whole key body is collected in memory; any
                                                            // failure while fetching it is printed and leaves
                                                            // keyContent null.
                                                            InputStream inputStream = keyConnection.getInputStream();
                                                            byte[] buffer = new byte[4096];
                                                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                            int length;
                                                            do {
                                                                length = inputStream.read(buffer);
                                                                if (length == -1) break;
                                                                byteArrayOutputStream.write(buffer, 0, length);
                                                            } while (true);
                                                            keyContent = byteArrayOutputStream.toByteArray();
                                                            try {
                                                                inputStream.close();
                                                                keyConnection.disconnect();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        keyContent = null;
                                                    }
                                                }
                                                // An IV attribute takes precedence, with a leading
                                                // 0x removed before the hex text goes to
                                                // bn.hexToBytes. Without an IV attribute or a
                                                // sequence number, a 16-byte zero array is used.
                                                Pattern ivPattern = Pattern.compile("IV=\"?([^,\"]*)\"?");
                                                Matcher ivMatcher = ivPattern.matcher(keyUriLocal);
                                                String ivHeader = null;
                                                if (ivMatcher.find()) {
                                                    ivHeader = ivMatcher.group(1);
                                                }
                                                if (ivHeader != null) {
                                                    if (ivHeader.startsWith("0x")) {
                                                        ivHeader = ivHeader.replaceAll("^0x", "");
                                                    }
                                                    iv = bn.hexToBytes(ivHeader);
                                                } else if (mediaSequenceLocal != null) {
                                                    // without an IV attribute the media sequence number is the IV
                                                    String sequenceHex = Integer.toHexString(mediaSequenceLocal);
                                                    int padding = 32 - sequenceHex.length();
                                                    StringBuilder builder = new StringBuilder(32);
                                                    for (int i = 0; i < padding; ++i) {
                                                        builder.append("0");
                                                    }
                                                    builder.append(sequenceHex);
                                                    iv = bn.hexToBytes(builder.toString());
                                                } else {
                                                    iv = new byte[16];
                                                }
                                            } else {
                                                keyUriLocal = null;
                                            }
                                            // a key that could not be fetched is asked for again
                                            this.keyUri = keyContent != null ? keyUriLocal : null;
                                            // The cached IV and key are replaced on every key
                                            // change, including by null when the fetch failed or
                                            // the method was not AES-128.
                                            this.iv = iv;
                                            this.key = keyContent;
                                        }
                                    }
                                    // Segment requests use the same 15-second timeouts, redirect
                                    // following and header copying as key requests, with Cookie
                                    // included whatever the host.
                                    URL url = new URL(chunkUrlString);
                                    connection = (HttpURLConnection) url.openConnection();
                                    connection.setInstanceFollowRedirects(true);
                                    connection.setConnectTimeout(15000);
                                    connection.setReadTimeout(15000);
                                    if (userAgent != null && !userAgent.equals("")) {
                                        connection.setRequestProperty("User-Agent", userAgent);
                                    }
                                    if (headersJson != null && !headersJson.equals("")) {
                                        JSONObject headersObject = null;
                                        try {
                                            headersObject = new JSONObject(headersJson);
                                            JSONArray headerNames = headersObject.names();
                                            for (int i = 0; i < headersObject.length(); i++) {
                                                if (headerNames != null && !headerNames.getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !headerNames.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                    connection.setRequestProperty(headerNames.getString(i), headersObject.get(headerNames.getString(i)).toString());
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Only 200 and 206 bodies are copied. A Content-Length that is
                                    // missing or does not parse leaves contentLength at -1.
                                    responseCode = connection.getResponseCode();
                                    if (responseCode == 200 || responseCode == 206) {
                                        String contentLengthHeader = connection.getHeaderField("Content-Length");
                                        if (contentLengthHeader != null) {
                                            try {
                                                contentLength = Long.parseLong(contentLengthHeader);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        segmentStream = connection.getInputStream();
                                        byte[] buffer = new byte[4096];
                                        int length;

                                        // Encrypted bodies are decrypted as they arrive. Each read
                                        // is joined to the bytes left over from the previous read,
                                        // and only whole 16-byte blocks are passed on. Reads of
                                        // 1000 and then 1000 bytes give 992 bytes to decrypt with
                                        // 8 carried over, then 1008 with none carried.
                                        if (keyUriLocal != null) {
                                            byte[] decrypted = null;
                                            byte[] decodedBuffer = new byte[0];
                                            long totalReadBytes = 0;

                                            while (((length = segmentStream.read(buffer)) != -1)) {
                                                if(!running) break;
                                                totalReadBytes += length;
                                                byte[] aes = new byte[decodedBuffer.length + length];
                                                System.arraycopy(decodedBuffer, 0, aes, 0, decodedBuffer.length);
                                                System.arraycopy(buffer, 0, aes, decodedBuffer.length, length);
                                                // only whole AES blocks are decrypted, the rest waits for the next read
                                                int remaining = aes.length % 16;
                                                int canProcess = aes.length - remaining;
                                                byte[] encodedBytes = Arrays.copyOfRange(aes, 0, canProcess);
                                                decodedBuffer = remaining > 0 ? Arrays.copyOfRange(aes, canProcess, canProcess + remaining) : new byte[0];
                                                if (encodedBytes.length >= 16) {
                                                    // Only the chunk that completes Content-Length uses
                                                    // the PKCS5 padding transform, so padding is removed
                                                    // once, at the end of the segment; earlier chunks
                                                    // use no padding so every block's plaintext is kept.
                                                    if (contentLength == totalReadBytes) {
                                                        decrypted = bn.decrypt(keyContent, iv, encodedBytes, "AES/CBC/PKCS5PADDING");
                                                    } else {
                                                        decrypted = bn.decrypt(keyContent, iv, encodedBytes, "AES/CBC/NOPADDING");
                                                    }
                                                    // A null result from bn.decrypt ends this segment
                                                    // only; the next segment is still attempted.
                                                    if (decrypted == null) {
                                                        break;
                                                    }
                                                    // CBC chains each block to the previous ciphertext
                                                    // block, so the last 16 encrypted bytes of this
                                                    // chunk become the IV for the next chunk; a null iv
                                                    // stays null.
                                                    if (iv != null) {
                                                        iv = Arrays.copyOfRange(encodedBytes, encodedBytes.length - 16, encodedBytes.length);
                                                    }
                                                    output.write(decrypted, 0, decrypted.length);
                                                    output.flush();
                                                    if(output.checkError()) break;
                                                }
                                            }
                                        } else {
                                            // Unencrypted segments are copied in 4 KB blocks and
                                            // flushed after each block, so the receiver gets data
                                            // as it arrives.
                                            while ((length = segmentStream.read(buffer)) != -1) {
                                                if(!running) break;
                                                output.write(buffer, 0, length);
                                                output.flush();
                                                if (output.checkError()) break;
                                            }
                                        }

                                    } else {
                                        // the 200 header is sent already: a failed segment is skipped
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (connection != null) {
                                    connection.disconnect();
                                }
                            }

                            // A failed write to the client leaves the segment loop, and the check
                            // after the loop then ends polling.
                            if (outputStream.checkError()) break SEGMENT_PLAYLIST_LOOP;
                            currentIndex += 1;
                        }

                        // A non-live playlist is sent once: after its segments the loop ends
                        // instead of polling again.
                        if(outputStream.checkError() || !live || !running) break;
                    }
                }
            } else {
                writeServerError(outputStream);
            }

            // After streaming or the error reply, it waits 500 ms, then closes output, the reader
            // and any segment stream still open.
            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            output.close();
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (segmentStream != null) {
                try {
                    segmentStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets running false for every thread sharing this object and closes the listening socket,
     * which makes a pending accept throw so that run returns. Client loops notice running at their
     * next check, not at once.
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
     * Writes only the status line, with its standard reason phrase or "Unknown" for codes not
     * listed, and flushes; the headers and the blank line that ends them are left to the caller.
     */
    public final void writeStatus(PrintStream out, int code) {
        String statusS;
        switch (code) {
            case 100:
                statusS = "Continue";
                break;
            case 101:
                statusS = "Switching Protocols";
                break;
            case 200:
                statusS = "OK";
                break;
            case 201:
                statusS = "Created";
                break;
            case 202:
                statusS = "Accepted";
                break;
            case 203:
                statusS = "Non-Authoritative Information";
                break;
            case 204:
                statusS = "No Content";
                break;
            case 205:
                statusS = "Reset Content";
                break;
            case 206:
                statusS = "Partial Content";
                break;
            case 300:
                statusS = "Multiple Choices";
                break;
            case 301:
                statusS = "Moved Permanently";
                break;
            case 302:
                statusS = "Found";
                break;
            case 303:
                statusS = "See Other";
                break;
            case 304:
                statusS = "Not Modified";
                break;
            case 305:
                statusS = "Use Proxy";
                break;
            case 306:
                statusS = "(Unused)";
                break;
            case 307:
                statusS = "Temporary Redirect";
                break;
            case 400:
                statusS = "Bad Request";
                break;
            case 401:
                statusS = "Unauthorized";
                break;
            case 402:
                statusS = "Payment Required";
                break;
            case 403:
                statusS = "Forbidden";
                break;
            case 404:
                statusS = "Not Found";
                break;
            case 405:
                statusS = "Method Not Allowed";
                break;
            case 406:
                statusS = "Not Acceptable";
                break;
            case 407:
                statusS = "Proxy Authentication Required";
                break;
            case 408:
                statusS = "Request Timeout";
                break;
            case 409:
                statusS = "Conflict";
                break;
            case 410:
                statusS = "Gone";
                break;
            case 411:
                statusS = "Length Required";
                break;
            case 412:
                statusS = "Precondition Failed";
                break;
            case 413:
                statusS = "Request Entity Too Large";
                break;
            case 414:
                statusS = "Request-URI Too Long";
                break;
            case 415:
                statusS = "Unsupported Media Type";
                break;
            case 416:
                statusS = "Requested Range Not Satisfiable";
                break;
            case 417:
                statusS = "Expectation Failed";
                break;
            case 500:
                statusS = "Internal Server Error";
                break;
            case 501:
                statusS = "Not Implemented";
                break;
            case 502:
                statusS = "Bad Gateway";
                break;
            case 503:
                statusS = "Service Unavailable";
                break;
            case 504:
                statusS = "Gateway Timeout";
                break;
            case 505:
                statusS = "HTTP Version Not Supported";
                break;
            default:
                statusS = "Unknown";
                break;
        }
        out.print("HTTP/1.1 " + code + " " + statusS + "\r\n");
        out.flush();
    }

    /**
     * Sends a bare 500 status line followed at once by the blank line, with no headers;
     * handleClient uses it for any path other than stream.mpeg.
     */
    public final void writeServerError(PrintStream output) {
        output.print("HTTP/1.1 500 Internal Server Error\r\n\r\n");
        output.flush();
    }

    /**
     * Accepts one client per call. After accept returns it starts a new thread on this same
     * Runnable to wait for the next client, then serves the current one on this thread. When
     * running is false it only opens the socket and returns. A failure to open the socket calls
     * stop.
     */
    @Override
    public void run() {
        try {
            Socket clientSocket = null;
            // The first call binds port; later threads reuse the same socket.
            if (serverSocket == null) {
                serverSocket = new ServerSocket(port);
            }
            // each accepted client starts the thread that waits for the next one
            if (running) {
                try {
                    clientSocket = serverSocket.accept();
                    Thread thread = new Thread(this);
                    thread.start();
                    handleClient(clientSocket);
                    clientSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (clientSocket != null) {
                    clientSocket.close();
                }
            }
        } catch (Exception e) {
            stop();
        }
    }
}

/*
 * Records an HLS stream to local storage as a foreground service. onStartCommand sets up the
 * notification, wake lock, record folder and info.txt, then starts a worker thread running
 * pollPlaylist. That loop calls fetchSegments about once a second to parse the playlist into
 * segment items, following the first variant of a master playlist, and hands each unseen item to
 * downloadSegment. downloadSegment saves the segment as media_N.ts, passing AES-128 content
 * through bn.decrypt in 16-byte CBC blocks, then calls appendPlaylistEntry in segment-number order
 * to grow a local playlist.m3u8. Every stop path ends in onDestroy, which sets the volatile
 * stopped flag that the worker loops check and either adds the end tag or removes an empty folder.
 */
package com.pelnovio.free.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import b.d.b.c.i.a.bn;
import app.browser.list.MediaInfoItem;
import app.cast.HttpClient;
import app.cast.UrlUtils;
import app.service.timer.DownloadProgressTask;

import com.pelnovio.free.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started, unbound service; the recording state lives in instance fields that the worker thread
 * changes and onDestroy reads on the main thread, and only stopped is volatile.
 */
public class HLSRecordService extends Service {

    /**
     * Static, so one value per process is shared by every instance; set from the start intent and
     * reused in the status broadcast of onDestroy.
     */
    public static String mediaName = "";
    public static String appName = "";

    /**
     * Playlist address; fetchSegments rewrites it to the connection's URL and, for a master
     * playlist, to the chosen variant, so later polls fetch the variant directly.
     */
    public String mediaUrl;
    /**
     * A JSON object mapping header names to values; it is parsed afresh for every key and segment
     * request, and its Range and User-Agent entries are always skipped.
     */
    public String headers;
    public String userAgent;

    public Notification notification;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Only appendPlaylistEntry creates this file, on its first call.
     */
    public File playlistFile;

    /**
     * Counts segment downloads that threw since the last good one; reaching 10 stops the service.
     */
    public int failureCount = 0;
    /**
     * Lowest segment number not yet written to or skipped in the playlist; numbers from here up to
     * nextSegmentNo - 1 are waiting for an entry.
     */
    public int nextWriteIndex = 10000;
    /**
     * Next number given to a newly seen segment; it starts at 10000, the same value the local
     * playlist declares as its media sequence, and names the files media_10000.ts, media_10001.ts
     * and so on.
     */
    public int nextSegmentNo = 10000;

    /**
     * Set only in onDestroy; volatile so the worker thread sees it and leaves its loops at the
     * next check.
     */
    public volatile boolean stopped = false;
    public boolean thumbnailCreated = false;

    /**
     * Static receiver from the start intent; it gets code 100 with the playlist path after each
     * written entry and code 0 from onDestroy.
     */
    public static ResultReceiver progressReceiver;

    /**
     * progress[0] is the count of items handled and progress[1] the total, filled only in the
     * already-ended branch of pollPlaylist.
     */
    public int[] progress = new int[2];

    /**
     * Header lines captured by fetchSegments; they are written only once, when appendPlaylistEntry
     * creates the playlist, so later changes do not reach the file.
     */
    public String versionLine = null;
    public String mediaSequenceLine = null;
    public String targetDurationLine = null;

    /**
     * Key and IV from the last parsed key line, reused while cachedKeyLine matches a segment's key
     * line.
     */
    public byte[] aesIv = null;
    public byte[] aesKey = null;

    /**
     * Key line whose key is held in aesKey; null makes the next encrypted segment parse its key
     * line again.
     */
    public String cachedKeyLine = null;

    /**
     * Set once fetchSegments meets #EXT-X-ENDLIST and never cleared; the poll loop ends after the
     * current pass.
     */
    public boolean endListReached = false;

    /**
     * Filled together with downloadedSegmentNos, so index j of both lists describes the same
     * download.
     */
    public List<MediaInfoItem> segments;
    /**
     * Holds the bn.hash result for each queued segment URL; an entry is added before its download,
     * so a failed segment is not queued again.
     */
    public List<String> downloadedUris;
    public List<Integer> downloadedSegmentNos;
    /**
     * Numbers of segments whose download threw; the playlist writer steps over them instead of
     * waiting.
     */
    public List<Integer> failedSegmentNos;

    /**
     * Opened in onStartCommand; it stays null without a start intent, which onDestroy checks
     * before blanking the Record* keys.
     */
    public SharedPreferences prefs;

    public PowerManager.WakeLock wakeLock;
    /**
     * Folder of this recording; if bn.createDirectory returns "error" for it, the service is
     * stopped before any download.
     */
    public String recordDir;

    /**
     * Cancelled and set to null in onDestroy, which is why pollPlaylist checks for null before
     * scheduling on it.
     */
    public Timer timer;

    /**
     * Registered in onStartCommand for the package's HLSRecordServiceStop action, the same action
     * the notification's content intent broadcasts, so tapping the notification stops the
     * recording through onDestroy.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent service = new Intent(context, HLSRecordService.class);
            context.stopService(service);
        }
    };

    /**
     * Lists start empty and recordDir as "" until onStartCommand runs; prefs and wakeLock stay
     * null if no intent arrives, and onDestroy checks both.
     */
    public HLSRecordService() {

        recordDir = "";

        segments = new ArrayList<>();

        downloadedUris = new ArrayList<>();
        downloadedSegmentNos = new ArrayList<>();
        failedSegmentNos = new ArrayList<>();

        prefs = null;

        wakeLock = null;
        timer = new Timer();
    }

    /**
     * Start-only service; binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * All setup happens only with a non-null intent. START_NOT_STICKY means that after the process
     * is killed the service is not recreated until a new start, so a recording never resumes by
     * itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);

            // Epoch seconds, used as the folder name, so two starts within the same second ask for
            // the same folder.
            long currentDate = System.currentTimeMillis() / 1000;

            String mediaNo = intent.getStringExtra("MediaNo");
            mediaName = intent.getStringExtra("MediaName");
            mediaUrl = intent.getStringExtra("MediaUrl");
            headers = intent.getStringExtra("Headers");
            userAgent = intent.getStringExtra("UserAgent");
            progressReceiver = intent.getParcelableExtra("RecordReceiver");

            appName = getString(R.string.app_name);

            Toast.makeText(HLSRecordService.this, getString(R.string.recordservice_RecordStarting), Toast.LENGTH_LONG).show();

            // Announces the start on the package's downloadStatus action; onDestroy sends the
            // matching "stopped" status.
            Intent downloadStatusIntent = new Intent();
            downloadStatusIntent.setAction(getPackageName() + ".receiver.downloadStatus");
            downloadStatusIntent.putExtra("MediaName", mediaName);
            downloadStatusIntent.putExtra("Description", getString(R.string.app_name));
            downloadStatusIntent.putExtra("Status", "starting");
            sendBroadcast(downloadStatusIntent);

            // Request code 0 with FLAG_UPDATE_CURRENT, so repeated starts share one pending
            // broadcast.
            PendingIntent contentIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    new Intent(getPackageName() + ".receiver.HLSRecordServiceStop"),
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            // The channel id must match the channel created below on Android O and later, where a
            // notification on an unknown channel is not shown.
            notificationBuilder = new NotificationCompat.Builder(this, "HLSRecordService")
                    .setTicker(getString(R.string.recordservice_Ticker))
                    .setContentTitle(mediaName)
                    .setContentText(getString(R.string.recordservice_ContentText))
                    .setSmallIcon(R.drawable.baseline_get_app_white_24)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (mNotificationManager != null) {
                    NotificationChannel channel = new NotificationChannel(
                            "HLSRecordService",
                            "HLS Record Service",
                            NotificationManager.IMPORTANCE_MIN
                    );
                    mNotificationManager.createNotificationChannel(channel);
                }
            }

            notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps the notification from being removed by clear-all while
            // recording.
            notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;

            // From here the service runs in the foreground until stopForeground in onDestroy.
            startForeground(4, notification);

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            if (powerManager != null) {
                // A second start lets go of the lock the first one took.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "MyApp:HLSRecordServiceWakeLock"
                );
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so the system drops the lock after a day
                // even if onDestroy never releases it.
                wakeLock.acquire(24 * 60 * 60 * 1000L);
            }

            // A return value of "error" at any of the three storage steps stops the service before
            // the worker thread starts.
            String sdCard = bn.getStoragePath(this);

            if (!sdCard.equals("error")) {
                String recordsDir = bn.createDirectory(sdCard, "Records");

                if (!recordsDir.equals("error")) {
                    recordDir = bn.createDirectory(recordsDir, String.valueOf(currentDate));

                    if (!recordDir.equals("error")) {
                        playlistFile = new File(recordDir + "/playlist.m3u8");

                        // PlaylistFile is stored with the sdCard prefix removed, so info.txt holds
                        // a path relative to the storage root.
                        JSONObject jsonObject = new JSONObject();

                        try {
                            String currentDateAndTime = UrlUtils.getCurrentDate();

                            jsonObject.put("RecordNo", mediaNo);
                            jsonObject.put("RecordName", mediaName);
                            jsonObject.put("Description", getString(R.string.app_name));
                            jsonObject.put("RecordDate", currentDateAndTime);
                            jsonObject.put("PlaylistFile", playlistFile.getAbsolutePath().replace(sdCard, ""));

                            bn.writeTextFile(recordDir + "/info.txt", jsonObject.toString());

                            // The Record* keys hold the relative folder and the absolute playlist
                            // path; onDestroy sets all three back to "".
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("RecordMediaPath", recordDir.replace(sdCard, ""));
                            editor.putString("RecordMediaNo", mediaNo);
                            editor.putString("RecordMediaUrl", playlistFile.getAbsolutePath());
                            editor.apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The worker thread does all network and file work, so onStartCommand
                        // returns at once on the main thread.
                        Thread thread = new Thread(this::pollPlaylist);
                        thread.start();
                    } else {
                        stopService(new Intent(this, HLSRecordService.class));
                    }
                } else {
                    stopService(new Intent(this, HLSRecordService.class));
                }
            } else {
                Toast.makeText(HLSRecordService.this, getString(R.string.recordservice_NoSdCard), Toast.LENGTH_LONG).show();

                Intent service = new Intent(this, HLSRecordService.class);
                stopService(service);
            }

            // Reached even when a storage step failed above; onDestroy unregisters inside a try,
            // because unregisterReceiver throws for a receiver that was never registered.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName() + ".receiver.HLSRecordServiceStop");
            registerReceiver(stopReceiver, intentFilter);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling the timer also ends any DownloadProgressTask scheduled in pollPlaylist.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        Intent downloadStatusIntent = new Intent();
        downloadStatusIntent.setAction(getPackageName() + ".receiver.downloadStatus");
        downloadStatusIntent.putExtra("MediaName", mediaName);
        downloadStatusIntent.putExtra("Description", getString(R.string.app_name));
        downloadStatusIntent.putExtra("Status", "stopped");
        sendBroadcast(downloadStatusIntent);

        // The worker may still be inside a segment read until it next checks this flag.
        stopped = true;

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("RecordMediaPath", "");
            editor.putString("RecordMediaNo", "");
            editor.putString("RecordMediaUrl", "");
            editor.apply();
        }

        // Code 0 tells the receiver the recording has ended; downloadSegment sends 100 for each
        // entry.
        if (progressReceiver != null) {
            progressReceiver.send(0, null);
        }

        // The end tag is passed only when the playlist exists, that is, once at least one entry
        // was written; otherwise the folder and its info.txt are removed.
        if (playlistFile != null && playlistFile.exists()) {
            bn.appendLine(
                    playlistFile.getAbsolutePath(),
                    "#EXT-X-ENDLIST"
            );

            Toast.makeText(HLSRecordService.this, getString(R.string.recordservice_RecordComplete), Toast.LENGTH_SHORT).show();
        } else {
            bn.deleteDirectory(recordDir);
        }

        // Taken in onStartCommand with a day's timeout, so it may already have expired; isHeld
        // avoids releasing it twice.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        try {
            unregisterReceiver(stopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // true also removes the notification.
        stopForeground(true);
    }

    /**
     * Runs on the worker thread until the playlist ends or the service stops, starting passes at
     * least 1000 ms apart. If a pass started at t = 0 and the check runs at t = 300, it sleeps 700
     * ms and continue re-enters the loop, whose next check then passes.
     */
    public void pollPlaylist() {
        int noSegmentFoundCount = 0;

        // 0 makes the first delay very large, so the first fetch happens at once.
        long lastPollTime = 0;

        do {
            long now;
            try {
                now = System.currentTimeMillis();
                long delayTime = now - lastPollTime;
                if (delayTime < 1000) {
                    TimeUnit.MILLISECONDS.sleep(1000 - delayTime);
                    // In a do-while, continue goes to the while condition, so a stop during the
                    // sleep ends the loop without another fetch.
                    continue;
                }
            } catch (Exception e) {
                // An interrupted sleep is only logged; the timing check then runs again.
                e.printStackTrace();
                continue;
            }

            try {
                // fetchSegments returns null, after asking the service to stop, when the playlist
                // yields no segment.
                List<MediaInfoItem> mediaList = fetchSegments();

                if (mediaList != null) {
                    int mediaCount = mediaList.size();

                    // Ten consecutive empty lists stop the service.
                    if (noSegmentFoundCount == 10) {
                        Intent intent = new Intent(this, HLSRecordService.class);
                        stopService(intent);
                        break;
                    }

                    if (mediaCount == 0) {
                        noSegmentFoundCount++;
                    } else {
                        noSegmentFoundCount = 0;

                        // True only when #EXT-X-ENDLIST is seen before any segment has been
                        // queued: the whole list is taken from its first entry, with progress
                        // reports, and then the service stops.
                        if (endListReached && downloadedUris.size() == 0) {
                            // playlist already finished
                            progress[0] = 0;
                            progress[1] = mediaCount;

                            if (timer != null) {
                                // First run after 1000 ms, then every 1000 ms until the timer is
                                // cancelled in onDestroy.
                                timer.schedule(new DownloadProgressTask(this), 1000, 1000);
                            }

                            for (int i = 0; i < mediaCount; i++) {
                                if (stopped) {
                                    break;
                                }

                                String uri = bn.hash(mediaList.get(i).thumbUrl);

                                // Same duplicate check as the live branch below.
                                if (!downloadedUris.contains(uri)) {
                                    downloadedUris.add(uri);
                                    int segmentNo = nextSegmentNo;
                                    nextSegmentNo++;
                                    downloadSegment(
                                            segmentNo,
                                            mediaList.get(i),
                                            "media_" + segmentNo + ".ts"
                                    );
                                }

                                // Counts every item handled, duplicates included, so progress[0]
                                // reaches progress[1] once the loop completes.
                                progress[0] = i + 1;
                            }

                            // The whole list was taken in one pass, so the service stops instead
                            // of polling again.
                            Intent intent = new Intent(this, HLSRecordService.class);
                            stopService(intent);
                            break;
                        } else {
                            int k;

                            // live playlist: only the newest five segments are considered
                            if (mediaCount > 5) {
                                // With 8 entries k is 3 and indices 3 to 7 are checked; with 5 or
                                // fewer entries, all are checked.
                                k = mediaCount - 5;
                            } else {
                                k = 0;
                            }

                            for (int i = k; i < mediaCount; i++) {
                                if (stopped) {
                                    break;
                                }

                                String uri = bn.hash(mediaList.get(i).thumbUrl);

                                // Segments already fetched are recognised by the bn.hash value of
                                // their URI, so overlap between polls is not downloaded twice.
                                if (!downloadedUris.contains(uri)) {
                                    downloadedUris.add(uri);
                                    // The number is taken before the download, so a failed segment
                                    // still uses up its number and files keep the order in which
                                    // segments were first seen.
                                    int segmentNo = nextSegmentNo;
                                    nextSegmentNo++;
                                    downloadSegment(
                                            segmentNo,
                                            mediaList.get(i),
                                            "media_" + segmentNo + ".ts"
                                    );
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Set to the time at the start of this pass, so fetch and download time count toward
            // the 1000 ms gap.
            lastPollTime = now;
        } while (!endListReached && !stopped);
    }

    /**
     * Returns one MediaInfoItem per URI line that follows an #EXTINF, holding the key line in
     * force, the EXTINF line, the resolved URL and a running sequence number. Along the way it
     * stores the version and target duration lines and sets endListReached. It returns null, after
     * asking the service to stop, when no segment is found, which is also the outcome for a
     * non-http(s) URL or a failed request, since the response then stays empty.
     */
    public final List<MediaInfoItem> fetchSegments() {
        List<MediaInfoItem> array = new ArrayList<>();

        String response = "";

        if (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")) {
            // A null connection leaves response empty, which ends in the null return below.
            HttpURLConnection connection = new HttpClient().open(mediaUrl, null, headers, userAgent);

            if (connection != null) {
                try {
                    URL url = connection.getURL();
                    String query = url.getQuery();
                    mediaUrl = url.getProtocol() + "://" + url.getHost();
                    if (url.getPort() != -1) {
                        mediaUrl = mediaUrl + ":" + url.getPort();
                    }
                    mediaUrl = mediaUrl + url.getPath();
                    if (query != null) {
                        mediaUrl = mediaUrl + "?" + query;
                    }

                    InputStream inputStream = connection.getInputStream();
                    response = new HttpClient().readBody(inputStream, connection.getContentType());

                    inputStream.close();
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // For "#EXT-X-MEDIA-SEQUENCE: 42" group 1 is "42", which becomes the first segment's
        // sequence number and rises by one per segment; digits too long for an int make parseInt
        // throw, and pollPlaylist catches it.
        Pattern pattern = Pattern.compile("#EXT-X-MEDIA-SEQUENCE:\\s*(\\d+)");
        Matcher matcher = pattern.matcher(response);
        int sequenceNo;

        if (matcher.find()) {
            String sequenceNoStr = matcher.group(1);
            if (sequenceNoStr != null) {
                sequenceNo = Integer.parseInt(sequenceNoStr);
            } else {
                sequenceNo = 0;
            }
        } else {
            sequenceNo = 0;
        }

        // Each holds the last tag of its kind, so a key line applies to every segment after it in
        // this response.
        String extinf = null;
        String ext_x_stream_inf = null;
        String ext_x_key = null;

        // Lines are trimmed after the split, so a trailing \r from \r\n endings is removed too.
        String[] lines = response.split("\n");

        for (String line : lines) {
            line = line.trim();

            if (line.startsWith("#EXT-X-VERSION:")) {
                versionLine = line;
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                // The source's sequence value is dropped; the local playlist always declares
                // 10000, the first value of nextSegmentNo.
                mediaSequenceLine = "#EXT-X-MEDIA-SEQUENCE:10000";
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                targetDurationLine = line;
            } else if (line.startsWith("#EXT-X-KEY:")) {
                ext_x_key = line;
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                ext_x_stream_inf = line;
            } else if (line.startsWith("#EXTINF:")) {
                extinf = line;
            } else if (!line.startsWith("#")) {
                // The first URI after any #EXT-X-STREAM-INF is taken as the variant; later
                // variants are never considered.
                if (ext_x_stream_inf != null) {
                    String url = UrlUtils.resolveUrl(mediaUrl, line);

                    if (!url.equals("error")) {
                        mediaUrl = url;
                        // The recursive result, null included, is returned as it is; a variant
                        // that is itself a master playlist recurses again.
                        return fetchSegments();
                    }
                } else if (extinf != null && !extinf.equals("")) {
                    String url = UrlUtils.resolveUrl(mediaUrl, line);

                    if (!url.equals("error")) {
                        array.add(new MediaInfoItem(
                                ext_x_key,
                                extinf,
                                url,
                                sequenceNo
                        ));
                        sequenceNo++;
                        extinf = "";
                    }
                }
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                // Lines starting with "#" never reach the branch above, so the end tag is matched
                // here.
                endListReached = true;
            }
        }

        if (array.size() > 0) {
            return array;
        } else {
            Intent intent = new Intent(this, HLSRecordService.class);
            stopService(intent);
        }

        return null;
    }

    /**
     * Downloads one segment to recordDir/fileName, then writes playlist entries for every number
     * that has become ready. The item is read as key line (getTitle), EXTINF line (getUrl),
     * segment URL (getThumbUrl) and sequence number (getIconResId). An exception counts as a
     * failure of segmentNo, and ten in a row stop the service.
     */
    public final void downloadSegment(int segmentNo, MediaInfoItem segmentInfo, String fileName) {
        HttpURLConnection connection = null;

        try {
            String ext_x_key = segmentInfo.getTitle();
            String extinf = segmentInfo.getUrl();
            String uri = segmentInfo.getThumbUrl();
            Integer sequenceNo = segmentInfo.getIconResId();

            byte[] iv = null;
            byte[] key = null;

            if (ext_x_key != null) {
                // The key line is parsed only when it differs from cachedKeyLine; otherwise the
                // stored key is reused.
                if (cachedKeyLine == null || !cachedKeyLine.equals(ext_x_key)) {
                    String method = null;

                    // For METHOD=AES-128,URI="k.bin" group 1 is AES-128; quotes are optional and
                    // the value ends at a comma or quote.
                    Pattern methodPattern = Pattern.compile("METHOD=\"?([^,\"]*)\"?");
                    Matcher methodMatcher = methodPattern.matcher(ext_x_key);

                    if (methodMatcher.find()) {
                        method = methodMatcher.group(1);
                    }

                    if (method != null && method.startsWith("AES-128")) {
                        // Captures the URI value up to the next quote; it is resolved against the
                        // segment URL rather than the playlist URL.
                        Pattern uriPattern = Pattern.compile("URI=\"?([^\"]*)\"?");
                        Matcher uriMatcher = uriPattern.matcher(ext_x_key);

                        if (uriMatcher.find()) {
                            try {
                                String keyUrl = UrlUtils.resolveUrl(uri, uriMatcher.group(1));

                                if (!keyUrl.equals("error")) {
                                    URL url = new URL(keyUrl);
                                    HttpURLConnection keyConnection = (HttpURLConnection) url.openConnection();
                                    // Same 15-second connect and read timeouts as the segment
                                    // request below.
                                    keyConnection.setInstanceFollowRedirects(true);
                                    keyConnection.setConnectTimeout(15000);
                                    keyConnection.setReadTimeout(15000);

                                    if (userAgent != null) {
                                        if (!userAgent.equals("")) {
                                            keyConnection.setRequestProperty("User-Agent", userAgent);
                                        }
                                    }

                                    URL segmentAddress = new URL(uri);
                                    URL keyAddress = new URL(keyUrl);

                                    if (segmentAddress.getHost().equals(keyAddress.getHost())) {
                                        if (headers != null) {
                                            if (!headers.equals("")) {
                                                try {
                                                    JSONObject jsonObject = new JSONObject(headers);
                                                    JSONArray jsonArray = jsonObject.names();

                                                    // Range and User-Agent entries are left out in both
                                                    // branches, User-Agent having been set from
                                                    // userAgent above.
                                                    for (int i = 0; i < jsonObject.length(); i++) {
                                                        if (jsonArray != null) {
                                                            if (!jsonArray.getString(i).toLowerCase(Locale.ENGLISH).equals("range") &&
                                                                    !jsonArray.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                                keyConnection.setRequestProperty(
                                                                        jsonArray.getString(i),
                                                                        jsonObject.get(jsonArray.getString(i)).toString()
                                                                );
                                                            }
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } else {
                                        // cookies are only passed on to the segment's own host
                                        if (headers != null) {
                                            if (!headers.equals("")) {
                                                try {
                                                    JSONObject jsonObject = new JSONObject(headers);
                                                    JSONArray jsonArray = jsonObject.names();

                                                    for (int i = 0; i < jsonObject.length(); i++) {
                                                        if (jsonArray != null) {
                                                            if (!jsonArray.getString(i).toLowerCase(Locale.ENGLISH).equals("cookie") &&
                                                                    !jsonArray.getString(i).toLowerCase(Locale.ENGLISH).equals("range") &&
                                                                    !jsonArray.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                                keyConnection.setRequestProperty(
                                                                        jsonArray.getString(i),
                                                                        jsonObject.get(jsonArray.getString(i)).toString()
                                                                );
                                                            }
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }

                                    // The whole response body becomes the key; its length is not
                                    // checked here.
                                    InputStream inputStream = keyConnection.getInputStream();

                                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                                    byte[] buffer = new byte[4096];
                                    int bytesRead;

                                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                                        outputStream.write(buffer, 0, bytesRead);
                                    }

                                    key = outputStream.toByteArray();

                                    inputStream.close();
                                    keyConnection.disconnect();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // An IV attribute takes priority; otherwise the sequence number is used,
                        // and without one a new 16-byte array.
                        String ivValue = null;

                        Pattern ivPattern = Pattern.compile("IV=\"?([^,\"]*)\"?");
                        Matcher ivMatcher = ivPattern.matcher(ext_x_key);

                        if (ivMatcher.find()) {
                            ivValue = ivMatcher.group(1);
                        }

                        if (ivValue != null) {
                            // Only a lowercase 0x prefix is stripped before bn.hexToBytes.
                            iv = bn.hexToBytes(ivValue.replaceAll("^0x", ""));
                        } else if (sequenceNo != null) {
                            // Left-padded with zeros to 32 hex digits: sequence 26 gives "1a", so
                            // 30 zeros come before it.
                            String hexSeq = Integer.toHexString(sequenceNo);

                            StringBuilder ivBuilder = new StringBuilder(32);
                            int padding = 32 - hexSeq.length();
                            for (int i = 0; i < padding; i++) {
                                ivBuilder.append("0");
                            }
                            ivBuilder.append(hexSeq);

                            iv = bn.hexToBytes(ivBuilder.toString());
                        } else {
                            iv = new byte[16];
                        }
                    } else {
                        // only AES-128 is decrypted, other segments are stored as received
                        ext_x_key = null;
                    }

                    // A non-AES key line, or one whose key could not be fetched, is cached as null,
                    // so it is parsed again for the next segment.
                    cachedKeyLine = key != null ? ext_x_key : null;
                    // aesIv keeps this segment's IV; segments reusing the cached key take it only
                    // when their key line has an IV attribute.
                    aesIv = iv;
                    aesKey = key;
                } else {
                    // Without an IV attribute each segment's IV is its own sequence number.
                    iv = !ext_x_key.contains("IV=") && sequenceNo != null ? bn.hexToBytes(String.format("%032x", sequenceNo)) : aesIv;
                    key = aesKey;
                }
            }

            URL url = new URL(uri);
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            if (userAgent != null) {
                if (!userAgent.equals("")) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
            }

            // Unlike the key request there is no host check, so a Cookie entry is always sent
            // here.
            if (headers != null) {
                if (!headers.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(headers);
                        JSONArray jsonArray = jsonObject.names();

                        for (int i = 0; i < jsonObject.length(); i++) {
                            if (jsonArray != null) {
                                if (!jsonArray.getString(i).toLowerCase(Locale.ENGLISH).equals("range") &&
                                        !jsonArray.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                    connection.setRequestProperty(
                                            jsonArray.getString(i),
                                            jsonObject.get(jsonArray.getString(i)).toString()
                                    );
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            int status = connection.getResponseCode();

            // Any other status is handled at the else branch below.
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_PARTIAL) {
                // Stays -1 when Content-Length is missing or not a number.
                long fileSize = -1;

                String contentLength = connection.getHeaderField("Content-Length");

                if (contentLength != null) {
                    try {
                        fileSize = Long.parseLong(contentLength);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                InputStream inputStream = connection.getInputStream();
                // FileOutputStream truncates an existing file of the same name.
                FileOutputStream fileOutputStream = new FileOutputStream(new File(recordDir + "/" + fileName));

                byte[] buffer = new byte[4096];
                int bytesRead;

                long writtenFileSize = 0;
                // Holds the 0 to 15 bytes from earlier reads that do not yet fill a block.
                byte[] lastByteArray = new byte[0];

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // A stop ends the read early; the partial file is still closed and recorded
                    // below.
                    if (stopped) {
                        break;
                    }

                    if (ext_x_key != null) {
                        // Counts encrypted bytes received, compared with Content-Length to spot
                        // the final chunk.
                        writtenFileSize += bytesRead;

                        byte[] pending = new byte[lastByteArray.length + bytesRead];
                        System.arraycopy(lastByteArray, 0, pending, 0, lastByteArray.length);
                        System.arraycopy(buffer, 0, pending, lastByteArray.length, bytesRead);

                        byte[] wholeBlocks;

                        // decrypt whole 16-byte blocks, keep the rest for the next read
                        int remainder = pending.length % 16;

                        // E.g. 5 carried bytes plus a 4096-byte read give 4101 bytes: 4096 go to
                        // wholeBlocks and 5 are carried; a 1000-byte read with nothing carried
                        // passes 992 and carries 8.
                        if (remainder > 0) {
                            wholeBlocks = Arrays.copyOfRange(
                                    pending,
                                    0,
                                    pending.length - remainder
                            );

                            lastByteArray = Arrays.copyOfRange(
                                    pending,
                                    pending.length - remainder,
                                    pending.length
                            );
                        } else {
                            wholeBlocks = pending;
                            lastByteArray = new byte[0];
                        }

                        byte[] decrypted;

                        // wholeBlocks is a multiple of 16, so this only skips the empty case; the
                        // bytes then wait in lastByteArray.
                        if (wholeBlocks.length >= 16) {
                            // Padding mode is used only for the chunk whose read brings the count
                            // to Content-Length; e.g. with Content-Length 8192 and two 4096-byte
                            // reads, the second chunk uses PKCS5PADDING. With no Content-Length
                            // fileSize stays -1 and every chunk uses NOPADDING.
                            if (fileSize == writtenFileSize) {
                                decrypted = bn.decrypt(
                                        key,
                                        iv,
                                        wholeBlocks,
                                        "AES/CBC/PKCS5PADDING"
                                );
                            } else {
                                decrypted = bn.decrypt(
                                        key,
                                        iv,
                                        wholeBlocks,
                                        "AES/CBC/NOPADDING"
                                );
                            }

                            if (decrypted != null) {
                                if (iv != null) {
                                    // In CBC the IV for the next chunk is the last ciphertext
                                    // block of this one, so it is taken from wholeBlocks (the
                                    // input, not the output). This lets each read be processed on
                                    // its own.
                                    iv = Arrays.copyOfRange(
                                            wholeBlocks,
                                            wholeBlocks.length - 16,
                                            wholeBlocks.length
                                    );
                                }

                                fileOutputStream.write(decrypted, 0, decrypted.length);
                                fileOutputStream.flush();
                            } else {
                                // A null result from bn.decrypt ends the read, keeping the chunks
                                // written so far; the segment is still recorded as downloaded
                                // below.
                                break;
                            }
                        }
                    } else {
                        // Unencrypted, or a key method other than AES-128: bytes are copied as
                        // received.
                        fileOutputStream.write(buffer, 0, bytesRead);
                        fileOutputStream.flush();
                    }
                }

                fileOutputStream.flush();
                fileOutputStream.close();
                inputStream.close();

                // Only the first completed segment is tried, and an existing thumb.jpg is kept.
                if (!thumbnailCreated) {
                    String thumbFileName = "thumb.jpg";
                    File thumbFile = new File(recordDir + "/" + thumbFileName);

                    if (!thumbFile.exists()) {
                        bn.createThumbnail(
                                recordDir + "/" + fileName,
                                thumbFile.getAbsolutePath()
                        );
                    }

                    thumbnailCreated = true;
                }

                // Added together, so the same index in downloadedSegmentNos and segments refers to
                // this download.
                downloadedSegmentNos.add(segmentNo);
                segments.add(new MediaInfoItem(ext_x_key, extinf, fileName, sequenceNo));

                // Writes entries in number order from nextWriteIndex: with 10000 written, 10001
                // failed and 10002 just downloaded, the pass skips 10001, writes 10002 and leaves
                // nextWriteIndex at 10003. A number neither downloaded nor failed halts the pass
                // until a later call.
                for (int i = nextWriteIndex; i < nextSegmentNo; i++) {
                    if (downloadedSegmentNos.contains(i)) {
                        int segmentIndex = downloadedSegmentNos.indexOf(i);

                        // After a stop the entry is not written, though nextWriteIndex still moves
                        // past it.
                        if (!stopped) {
                            appendPlaylistEntry(
                                    segments.get(segmentIndex).getUrl(),
                                    segments.get(segmentIndex).getThumbUrl()
                            );

                            if (progressReceiver != null) {
                                Bundle b = new Bundle();
                                b.putString("PlaylistFile", playlistFile.getAbsolutePath());
                                progressReceiver.send(100, b);
                            }
                        }

                        nextWriteIndex = i + 1;
                    } else {
                        // A failed number is stepped over so later segments are not held back by
                        // it.
                        if (failedSegmentNos.contains(i)) {
                            nextWriteIndex = i + 1;
                        } else {
                            break;
                        }
                    }
                }

                // Reset only here, so failureCount counts exceptions since the last good download.
                failureCount = 0;
            } else {
                // Any status other than 200 or 206 stops the whole recording, and on this path
                // segmentNo is not added to failedSegmentNos.
                connection.disconnect();
                Intent intent = new Intent(this, HLSRecordService.class);
                stopService(intent);
            }
        } catch (Exception e) {
            failureCount++;
            failedSegmentNos.add(segmentNo);

            e.printStackTrace();

            // Ten consecutive exceptions end the recording; fewer leave polling to continue.
            if (failureCount >= 10) {
                Intent intent = new Intent(this, HLSRecordService.class);
                stopService(intent);
            }
        } finally {
            // Runs on every path, including after the disconnect in the status branch.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Adds two lines, url then thumbUrl, to playlist.m3u8; from downloadSegment these are a
     * segment's EXTINF line and local file name. An existing file is read whole and rewritten with
     * the two lines at the end, so each call's cost grows with the playlist. Any exception stops
     * the service.
     */
    public final void appendPlaylistEntry(String url, String thumbUrl) {
        try {
            if (playlistFile.exists()) {
                int segmentCount;
                List<String> lines = new ArrayList<>();

                FileReader fileReader1 = new FileReader(playlistFile);
                BufferedReader bufferedReader = new BufferedReader(fileReader1);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    lines.add(line);
                }
                bufferedReader.close();
                fileReader1.close();

                FileOutputStream fileOutputStream = new FileOutputStream(playlistFile);
                OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream);
                // Holds the line count of the existing file.
                segmentCount = lines.size();
                for (int i = 0; i < segmentCount; i++) {
                    writer.append(lines.get(i));
                    writer.append("\n");
                }
                writer.append(url);
                writer.append("\n");
                writer.append(thumbUrl);
                writer.append("\n");
                writer.flush();
                writer.close();
                fileOutputStream.flush();
                fileOutputStream.close();
            } else {
                // When createNewFile returns false, nothing is written for this call.
                boolean fileCreated = playlistFile.createNewFile();

                if (fileCreated) {
                    FileOutputStream fileOutputStream = new FileOutputStream(playlistFile);
                    OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream);

                    // Header order: #EXTM3U, the source's version line if seen,
                    // #EXT-X-ALLOW-CACHE:NO, #EXT-X-MEDIA-SEQUENCE:10000 if the source had a
                    // sequence tag, the source's target duration, then #EXT-X-DISCONTINUITY before
                    // the first entry.
                    writer.append("#EXTM3U\n");

                    if (versionLine != null) {
                        if (!versionLine.equals("")) {
                            writer.append(versionLine);
                            writer.append("\n");
                        }
                    }

                    writer.append("#EXT-X-ALLOW-CACHE:NO\n");

                    if (mediaSequenceLine != null) {
                        if (!mediaSequenceLine.equals("")) {
                            writer.append(mediaSequenceLine);
                            writer.append("\n");
                        }
                    }

                    if (targetDurationLine != null) {
                        if (!targetDurationLine.equals("")) {
                            writer.append(targetDurationLine);
                            writer.append("\n");
                        }
                    }

                    writer.append("#EXT-X-DISCONTINUITY");
                    writer.append("\n");

                    writer.append(url);
                    writer.append("\n");

                    writer.append(thumbUrl);
                    writer.append("\n");

                    writer.flush();
                    writer.close();
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            }
        } catch (Exception e) {
            // Any failure while reading or writing the playlist ends the recording through
            // onDestroy.
            Intent intent = new Intent(this, HLSRecordService.class);
            stopService(intent);
        }
    }
}

/*
 * Downloads one HTTP or HTTPS media file into a new timestamped folder under a Records folder in
 * app storage, running as a foreground service with a notification that shows progress.
 * onStartCommand reads the request from intent extras, posts the notification, takes a wake lock
 * and creates the folder. It then starts a worker thread that streams the response to disk, while
 * a one-second timer turns the shared progressBytes counters into notification text, status
 * broadcasts and ResultReceiver codes. The worker, the storage-failure branches and the stop
 * broadcast sent by tapping the notification all call stopService. onDestroy then keeps or deletes
 * the folder, clears the saved record prefs and releases the wake lock.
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
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.util.CryptoUtils;
import app.cast.UrlUtils;

import com.pelnovio.free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloadService extends Service {

    /**
     * Static, so the name of the last started download and the app name are shared by every
     * instance; onDestroy sends mediaName in its final broadcast.
     */
    public static String mediaName = "", appName = "";
    public String mediaNo, mediaUrl, headers, userAgent;
    public NotificationCompat.Builder notificationBuilder;
    public Notification notification = null;
    /**
     * The caller's receiver from the RecordReceiver extra. It gets code 99 or 100 with the file
     * path on each timer tick and code 0 from onDestroy. Because it is static, a later start
     * replaces it for every instance.
     */
    public static ResultReceiver recordReceiver = null;
    /**
     * These flags are written and read on the worker thread, the timer thread and the main thread,
     * hence volatile. downloadComplete is set only when the read loop reaches end of stream
     * without a stop. stopRequested is set by onDestroy and makes that loop break.
     */
    public volatile boolean downloadComplete = false, stopRequested = false, thumbnailCreated = false;
    /**
     * Index 0 holds the bytes received so far. Index 1 holds the Content-Length, or -1 when the
     * header is missing or not a number. The worker writes both, and the timer and onDestroy read
     * them.
     */
    public long[] progressBytes = new long[2];
    /**
     * When currentSegment is non-empty, the timer picks its segment text; the download loop resets
     * both segment fields to empty. recordDir is this download's folder, or "error" when it could
     * not be created.
     */
    public String totalSegments = "", currentSegment = "", recordDir = "";
    public SharedPreferences prefs = null;
    /**
     * Created with the service; onDestroy cancels it and sets it to null.
     */
    public Timer progressTimer = new Timer();
    public File downloadFile;

    public PowerManager.WakeLock wakeLock = null;

    /**
     * Registered for the ...FileDownloadServiceStop action, which the notification's content
     * intent broadcasts, so tapping the notification stops the service.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent intentStopService = new Intent(context, FileDownloadService.class);
            context.stopService(intentStopService);
        }
    };

    public FileDownloadService() {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs after any stopService call, whether from the worker thread, a storage failure or the
     * stop receiver, and decides whether the download folder survives.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timer is cancelled first so that no later tick reposts the notification after
        // stopForeground removes it.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        // Tells ...downloadStatus listeners that the download has stopped, whatever the outcome.
        Intent intent = new Intent();
        intent.setAction(getPackageName() + ".receiver.downloadStatus");
        intent.putExtra("MediaName", mediaName);
        intent.putExtra("Description", getString(R.string.app_name));
        intent.putExtra("Status", "stopped");
        sendBroadcast(intent);

        // Makes the worker's read loop break on its next chunk. This flag is set before the check
        // below, so a download still running counts as incomplete. For example, 1 MB received of a
        // 5 MB file leaves downloadComplete false with a known length, so the folder is deleted.
        stopRequested = true;

        // Keep the file when the download finished, or when data arrived for a stream of unknown length
        if (downloadComplete || (progressBytes[0] > 0 && progressBytes[1] < 0)) {

            // Builds thumb.jpg in the record folder from the downloaded file unless that file
            // already exists; thumbnailCreated limits this to once per instance.
            if (!thumbnailCreated) {
                File thumbnailFile = new File(recordDir + "/thumb.jpg");
                if (!thumbnailFile.exists()) {
                    CryptoUtils.createThumbnail(downloadFile.getAbsolutePath(), thumbnailFile.getAbsolutePath());
                }
                thumbnailCreated = true;
            }

            Toast.makeText(this, getString(R.string.downloadservice_DownloadComplete), Toast.LENGTH_LONG).show();
        }
        else {
            // Removes the whole timestamped folder, including info.txt and any partial file.
            CryptoUtils.deleteDirectory(recordDir);
        }

        // prefs is set only once a non-null start intent arrives. Emptying the three record keys
        // undoes what the worker wrote when the download began.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("RecordMediaPath", "");
            editor.putString("RecordMediaNo", "");
            editor.putString("RecordMediaUrl", "");
            editor.apply();
        }

        // Code 0 with no data follows the 99 and 100 progress codes as the final signal to the
        // caller.
        if (recordReceiver != null) {
            recordReceiver.send(0, null);
        }

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        // unregisterReceiver throws when the receiver was never registered, as when no non-null
        // start intent arrived, so the exception is caught and logged.
        try {
            unregisterReceiver(stopReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Removes the ongoing notification posted with id 3.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent skips all setup and only returns START_NOT_STICKY.
        if (intent != null) {

            prefs = FileDownloadService.this.getSharedPreferences(
                    "DB", Context.MODE_PRIVATE);

            // Unix seconds become the new record folder's name, giving each download its own
            // folder.
            long unixTime = System.currentTimeMillis() / 1000L;

            mediaNo = intent.getStringExtra("MediaNo");
            mediaName = intent.getStringExtra("MediaName");
            mediaUrl = intent.getStringExtra("MediaUrl");
            headers = intent.getStringExtra("Headers");
            userAgent = intent.getStringExtra("UserAgent");
            recordReceiver = intent.getParcelableExtra("RecordReceiver");

            appName = getString(R.string.app_name);

            Toast.makeText(this, getString(R.string.downloadservice_DownloadStarting), Toast.LENGTH_LONG).show();

            // Broadcasts status "starting" before any other work, carrying the media name and the
            // app name.
            final Intent notificationIntent = new Intent();
            notificationIntent.setAction(getPackageName() + ".receiver.downloadStatus");
            notificationIntent.putExtra("MediaName", mediaName);
            notificationIntent.putExtra("Description", getString(R.string.app_name));
            notificationIntent.putExtra("Status", "starting");
            sendBroadcast(notificationIntent);

            // The notification's tap action. Broadcasting this stop action reaches stopReceiver,
            // which is registered at the end of this method.
            Intent intentStop = new Intent(getPackageName() + ".receiver.FileDownloadServiceStop");

            PendingIntent pendingActionIntent = PendingIntent.getBroadcast(this, 0, intentStop,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder = new NotificationCompat.Builder(this, "FileDownloadService")
                    .setTicker(getString(R.string.downloadservice_Ticker))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(mediaName + " " + getString(R.string.downloadservice_ContentText))
                    .setSmallIcon(R.drawable.baseline_get_app_white_24)
                    .setAutoCancel(true)
                    .setContentIntent(pendingActionIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // Notification channels exist from Android O on. This channel id matches the
            // builder's, and IMPORTANCE_MIN gives it the lowest importance.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    NotificationChannel channel = new NotificationChannel("FileDownloadService", "File Download Service", NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(channel);
                }
            }

            notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps the user from swiping the notification away. Every timer tick
            // reposts with the same id 3, replacing it.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(3, notification);

            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                // A second start lets go of the lock the first one took.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp:FileDownloadServiceWakeLock");
                // A partial wake lock keeps the CPU running with the screen off. The 86400000 ms
                // timeout (24 hours) ends it if onDestroy never releases it.
                wakeLock.acquire(86400000);
            }

            // A return of "error" from getStoragePath or createDirectory is treated as failure. On
            // success the folder is Records/<unix seconds> under the storage root.
            final String sdCard = CryptoUtils.getStoragePath(this);
            // Only a missing storage root shows the toast. If creating a subfolder fails, no thread
            // or timer is started, and the service stops as well.
            if (!sdCard.equals("error")) {
                String recordsDir = CryptoUtils.createDirectory(sdCard, "Records");
                if (!recordsDir.equals("error")) {
                    recordDir = CryptoUtils.createDirectory(recordsDir, String.valueOf(unixTime));
                    if (!recordDir.equals("error")) {

                        // Worker thread: fetches the URL, writes it to disk, then always ends by
                        // stopping the service so that onDestroy decides what to keep. A URL that
                        // is not http or https skips straight to the stop with no data, so the
                        // folder is deleted.
                        new Thread(() -> {

                            HttpURLConnection con = null;
                            try {

                                if (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")) {

                                    con = (HttpURLConnection) new URL(mediaUrl).openConnection();
                                    // Redirects are followed. A connect or read wait longer than
                                    // 15 seconds throws, which ends the download through the catch
                                    // below.
                                    con.setInstanceFollowRedirects(true);
                                    con.setConnectTimeout(15000);
                                    con.setReadTimeout(15000);

                                    if (userAgent != null) {
                                        if (!userAgent.equals("")) {
                                            con.setRequestProperty("User-Agent", userAgent);
                                        }
                                    }

                                    // Headers is a JSON object whose keys become request headers.
                                    // Range and User-Agent keys, in any letter case, are skipped,
                                    // so no Range is sent and the agent comes only from the
                                    // UserAgent extra. Bad JSON is logged, and the request goes on
                                    // without these headers.
                                    if (headers != null) {
                                        if (!headers.equals("")) {
                                            try {
                                                JSONObject jsHeader = new JSONObject(headers);
                                                // org.json's names() returns null for an empty
                                                // object, hence the null check inside the loop.
                                                JSONArray jsHeaderKey = jsHeader.names();
                                                for (int i = 0; i < jsHeader.length(); i++) {
                                                    if (jsHeaderKey != null) {
                                                        if (!jsHeaderKey.getString(i).toLowerCase(Locale.ENGLISH).equals("range") &&
                                                                !jsHeaderKey.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                            con.setRequestProperty(jsHeaderKey.getString(i), jsHeader.get(jsHeaderKey.getString(i)).toString());
                                                        }
                                                    }
                                                }
                                            }
                                            catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    int responseCode = con.getResponseCode();

                                    // Only 200 and 206 are saved. Any other code disconnects and
                                    // falls through to the stop, and onDestroy deletes the empty
                                    // folder.
                                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {

                                        // The name is guessed from the URL, the
                                        // Content-Disposition header and the content type. A name
                                        // longer than 50 characters is cut to start 25 characters
                                        // before its last dot, which keeps the extension.
                                        String fileName = URLUtil.guessFileName(mediaUrl, con.getHeaderField("Content-Disposition"), con.getContentType());
                                        if (fileName.length() > 50) {
                                            fileName = fileName.substring(fileName.lastIndexOf(".") - 25);
                                        }

                                        // Stays -1 when the header is missing or unparseable; the
                                        // timer and onDestroy treat -1 as an unknown length.
                                        long contentLength = -1;
                                        String contentLengthStr = con.getHeaderField("Content-Length");
                                        if (contentLengthStr != null) {
                                            try {
                                                contentLength = Long.parseLong(contentLengthStr);
                                            }
                                            catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        progressBytes[1] = contentLength;

                                        downloadFile = new File(recordDir + "/" + fileName);

                                        // info.txt records the file path with the storage-root
                                        // prefix removed by string replace. The prefs get the
                                        // folder path relative to the root and the file's absolute
                                        // path, and onDestroy clears them. A JSON error skips both
                                        // writes, but the download still goes ahead.
                                        JSONObject recordInfoJS = new JSONObject();
                                        try {
                                            String downloadDate = UrlUtils.getCurrentDate();
                                            recordInfoJS.put("RecordNo", mediaNo);
                                            recordInfoJS.put("RecordName", mediaName);
                                            recordInfoJS.put("Description", getString(R.string.app_name));
                                            recordInfoJS.put("RecordDate", downloadDate);
                                            recordInfoJS.put("PlaylistFile", downloadFile.getAbsolutePath().replace(sdCard, ""));
                                            CryptoUtils.writeTextFile(recordDir + "/info.txt", recordInfoJS.toString());
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("RecordMediaPath", recordDir.replace(sdCard, ""));
                                            editor.putString("RecordMediaNo", mediaNo);
                                            editor.putString("RecordMediaUrl", downloadFile.getAbsolutePath());
                                            editor.apply();
                                        }
                                        catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        InputStream inputStream = con.getInputStream();
                                        FileOutputStream fos = new FileOutputStream(downloadFile.getAbsolutePath());

                                        byte[] bytes = new byte[4096];
                                        int count;
                                        long progress = 0;
                                        // Reads in 4096-byte chunks and checks stopRequested
                                        // before each write, so a stop keeps the chunk just read
                                        // out of the file. Each chunk is flushed, so the file on
                                        // disk keeps pace with progressBytes[0].
                                        while ((count = inputStream.read(bytes)) != -1) {
                                            if (stopRequested) {
                                                break;
                                            }
                                            progress += count;
                                            // Any non-empty read makes this true. Emptying the
                                            // segment fields makes the timer use its byte-count
                                            // branches.
                                            if (progress > 0) {
                                                progressBytes[0] = progress;
                                                totalSegments = "";
                                                currentSegment = "";
                                            }
                                            fos.write(bytes, 0, count);
                                            fos.flush();
                                        }

                                        // An exception while reading jumps to the catch instead,
                                        // leaving downloadComplete false.
                                        if (!stopRequested) {
                                            downloadComplete = true;
                                        }

                                        fos.flush();
                                        fos.close();
                                        inputStream.close();
                                    }
                                    else {
                                        con.disconnect();
                                        con = null;
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            finally {
                                if (con != null) {
                                    con.disconnect();
                                }
                            }

                            // Reached on every outcome: success, a bad response code, a URL that
                            // is not http or https, or an exception.
                            Intent service = new Intent(this, FileDownloadService.class);
                            stopService(service);
                        }).start();

                        // Progress timer: the first tick runs after one second, then one runs
                        // every second. Each tick does nothing until the first bytes are counted.
                        progressTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                if (progressBytes[0] > 0) {

                                    String contentText, ticker = mediaName + " " + getString(R.string.downloadservice_ContentText);
                                    double perc;

                                    // Segment branch. With only currentSegment set, the text is
                                    // that value and perc is the byte count. With both set, perc
                                    // is the segment ratio and the byte figure is scaled from the
                                    // total. For example, segment 3 of 12 with a 1,200,000-byte
                                    // total gives 25.00% and 300,000 bytes.
                                    if (!currentSegment.equals("")) {
                                        if (totalSegments.equals("")) {
                                            perc = progressBytes[0];
                                            contentText = currentSegment + " " + getString(R.string.downloadservice_Complete);
                                        }
                                        else {
                                            int currentSegmentInt = UrlUtils.parseInt(currentSegment);
                                            int totalSegmentsInt = UrlUtils.parseInt(totalSegments);
                                            perc = (double)currentSegmentInt * 100 / totalSegmentsInt;
                                            long segmentBytes = progressBytes[1] * currentSegmentInt / totalSegmentsInt;
                                            contentText = CryptoUtils.formatFileSize(segmentBytes) + " / " + CryptoUtils.formatFileSize(progressBytes[1]) + " - %" + new DecimalFormat("#0.00").format(perc) + " " + getString(R.string.downloadservice_Complete);
                                        }
                                    }
                                    else if (progressBytes[1] >= 0) {
                                        perc = (double)progressBytes[0] * 100 / progressBytes[1];
                                        contentText = CryptoUtils.formatFileSize(progressBytes[0]) + " / " + CryptoUtils.formatFileSize(progressBytes[1]) + " - %" + new DecimalFormat("#0.00").format(perc) + " " + getString(R.string.downloadservice_Complete);
                                    }
                                    else {
                                        perc = progressBytes[0] - 2097152;
                                        contentText = CryptoUtils.formatFileSize(progressBytes[0]) + " " + getString(R.string.downloadservice_Complete);
                                    }

                                    // The title becomes the media name plus the status text.
                                    // Calling startForeground with the same id 3 replaces the
                                    // shown notification.
                                    notificationBuilder.setContentTitle(ticker);
                                    notificationBuilder.setContentText(contentText);
                                    notification = notificationBuilder.build();
                                    notification.flags |= Notification.FLAG_NO_CLEAR;
                                    startForeground(3, notification);

                                    // Repeats the notification text to ...downloadStatus listeners
                                    // with status "downloading".
                                    final Intent notificationIntent = new Intent();
                                    notificationIntent.setAction(getPackageName() + ".receiver.downloadStatus");
                                    notificationIntent.putExtra("MediaName", ticker);
                                    notificationIntent.putExtra("Description", contentText);
                                    notificationIntent.putExtra("Status", "downloading");
                                    sendBroadcast(notificationIntent);

                                    // The worker sets downloadFile before any bytes are counted.
                                    // Code 100 is sent when perc is positive and 99 otherwise,
                                    // each with the file's absolute path.
                                    if (recordReceiver != null && downloadFile != null) {
                                        Bundle resultData = new Bundle();
                                        resultData.putString("PlaylistFile", downloadFile.getAbsolutePath());
                                        if (perc > 0) {
                                            recordReceiver.send(100, resultData);
                                        }
                                        else {
                                            recordReceiver.send(99, resultData);
                                        }
                                    }
                                }
                            }
                        }, 1000, 1000);
                    }
                    else {
                        // Creating a subfolder failed, so the service stops without a toast.
                        stopService(new Intent(this, FileDownloadService.class));
                    }
                }
                else {
                    stopService(new Intent(this, FileDownloadService.class));
                }
            }
            else {
                // The storage root is missing: the toast tells the user, and the service stops.
                Toast.makeText(this, getString(R.string.downloadservice_NoSdCard), Toast.LENGTH_LONG).show();
                Intent intentStopService = new Intent(FileDownloadService.this, FileDownloadService.class);
                stopService(intentStopService);
            }

            // Listens for the stop action that the notification's tap sends; onDestroy unregisters
            // it.
            IntentFilter filter = new IntentFilter();
            filter.addAction(getPackageName() + ".receiver.FileDownloadServiceStop");
            registerReceiver(stopReceiver, filter);
        }

        // If the process is killed, the service is not recreated, so an interrupted download is
        // not resumed.
        return START_NOT_STICKY;
    }
}

/*
 * Runs an HttpFileServer, built with port 3489 and path "/", on a background thread inside a
 * foreground service. onStartCommand first stops FFmpegTranscodeService and posts a notification
 * the user cannot swipe away; tapping it broadcasts the stop action. It then broadcasts
 * ...showDialog, takes a partial wake lock and a high-performance Wi-Fi lock, starts the server on
 * its own thread and registers stopReceiver. onDestroy, reached through that stop broadcast or any
 * stopService call, stops the server, releases the Wi-Fi lock and then the wake lock, and removes
 * the notification.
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
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import app.cast.HttpFileServer;

import com.pelnovio.free.R;

public class LocalMediaService extends Service {

    public PowerManager.WakeLock wakeLock = null;
    public WifiManager.WifiLock wifiLock = null;

    /**
     * Runs on its own thread. running is set true before that thread starts, and Stop() is called
     * on shutdown or on a restart.
     */
    public HttpFileServer webServer;

    /**
     * Catches the ...LocalMediaServiceStop broadcast that the notification's tap sends, and stops
     * this service.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent intentStopService = new Intent(context, LocalMediaService.class);
            context.stopService(intentStopService);
        }
    };

    public LocalMediaService() {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The server goes first, then the locks: the reverse of the order onStartCommand takes
        // them.
        if (webServer != null) {
            webServer.Stop();
            webServer = null;
        }

        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        // Caught because unregisterReceiver throws if no non-null start intent ever registered the
        // receiver.
        try {
            unregisterReceiver(stopReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            // Starting this service stops FFmpegTranscodeService, so the transcode service is not
            // left running alongside it.
            Intent intentStop = new Intent(this, FFmpegTranscodeService.class);
            stopService(intentStop);

            intentStop = new Intent(getPackageName() + ".receiver.LocalMediaServiceStop");

            PendingIntent pendingActionIntent = PendingIntent.getBroadcast(this, 0, intentStop,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "LocalMediaService")
                    .setTicker(getString(R.string.webservice_Ticker))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.webservice_ContentText))
                    .setSmallIcon(R.drawable.baseline_folder_white_24)
                    .setAutoCancel(true)
                    .setContentIntent(pendingActionIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    NotificationChannel channel = new NotificationChannel("LocalMediaService", "Local Media Service", NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(channel);
                }
            }

            Notification notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Id 5 keeps this notification apart from the download (3) and proxy (6) ones.
            // FLAG_NO_CLEAR stops the user from swiping it away.
            startForeground(5, notification);

            // The ...showDialog broadcast carries no extras; it only signals that the service has
            // started.
            final Intent notificationIntent = new Intent();
            notificationIntent.setAction(getPackageName() + ".receiver.showDialog");
            sendBroadcast(notificationIntent);

            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                // A second start lets go of the lock the first one took.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp:LocalMediaServiceWakeLock");
                // 86400000 ms is 24 hours, after which the wake lock releases itself if onDestroy
                // has not released it.
                wakeLock.acquire(86400000);
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // High-performance Wi-Fi lock for serving files over the local network. onDestroy
                // releases it once, matching this single acquire; a second start releases the
                // first one's.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "LocalMediaServiceWifiLock");
                wifiLock.acquire();
                wifiLock.setReferenceCounted(true);
            }

            // A second start stops the first server, which holds the port.
            if (webServer != null) {
                webServer.Stop();
            }
            webServer = new HttpFileServer(this, 3489, "/");
            webServer.running = true;
            new Thread(webServer).start();

            // Listens for the stop action that the notification's tap sends; onDestroy unregisters
            // it.
            IntentFilter filter = new IntentFilter();
            filter.addAction(getPackageName() + ".receiver.LocalMediaServiceStop");
            registerReceiver(stopReceiver, filter);
        }

        // If the process is killed, the server is not restarted on its own.
        return START_NOT_STICKY;
    }
}

/*
 * Runs an HttpProxyServer on port 3490 for one media URL, with the caller's headers and user
 * agent, inside a foreground service whose notification is titled with the media name.
 * onStartCommand reads the four extras and posts a notification the user cannot swipe away;
 * tapping it broadcasts the stop action. It then broadcasts ...showDialog, takes a partial wake
 * lock and a high-performance Wi-Fi lock, replaces any running proxy with a new one on its own
 * thread, and registers stopReceiver. onDestroy stops the proxy, releases the Wi-Fi lock and then
 * the wake lock, unregisters the receiver and removes the notification.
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

import app.cast.HttpProxyServer;

import com.pelnovio.free.R;

public class ProxyService extends Service {

    public PowerManager.WakeLock wakeLock = null;
    public WifiManager.WifiLock wifiLock = null;
    /**
     * Created on each start with that request's URL, headers and user agent; a restart stops the
     * old proxy and replaces it.
     */
    public HttpProxyServer proxyServer;

    /**
     * Catches the ...ProxyServiceStop broadcast that the notification's tap sends, and stops this
     * service.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent intentStopService = new Intent(context, ProxyService.class);
            context.stopService(intentStopService);
        }
    };

    public ProxyService() {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The proxy is stopped before the locks are released, the reverse of onStartCommand's
        // order.
        if (proxyServer != null) {
            proxyServer.stop();
            proxyServer = null;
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

            // These extra keys match the ones FileDownloadService reads, so one intent's extras
            // fit either service.
            String recordName = intent.getStringExtra("MediaName");
            String recordUrl = intent.getStringExtra("MediaUrl");
            String recordHeaders = intent.getStringExtra("Headers");
            String recordUserAgent = intent.getStringExtra("UserAgent");

            Intent intentStop = new Intent(getPackageName() + ".receiver.ProxyServiceStop");

            PendingIntent pendingActionIntent = PendingIntent.getBroadcast(this, 0, intentStop,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder;
            // The title is the media name from the extra rather than the app name.
            notificationBuilder = new NotificationCompat.Builder(this, "ProxyService")
                    .setTicker(getString(R.string.proxywebservice_Ticker))
                    .setContentTitle(recordName)
                    .setContentText(getString(R.string.proxywebservice_ContentText))
                    .setSmallIcon(R.drawable.baseline_merge_type_white_24)
                    .setAutoCancel(true)
                    .setContentIntent(pendingActionIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    NotificationChannel channel = new NotificationChannel("ProxyService", "Proxy Service", NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(channel);
                }
            }

            final Notification notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Id 6 keeps this notification apart from the download (3) and local media (5) ones.
            // FLAG_NO_CLEAR stops the user from swiping it away.
            startForeground(6, notification);

            final Intent notificationIntent = new Intent();
            notificationIntent.setAction(getPackageName() + ".receiver.showDialog");
            sendBroadcast(notificationIntent);

            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                // A second start lets go of the lock the first one took.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp:ProxyServiceWakeLock");
                // 86400000 ms is 24 hours, after which the wake lock releases itself if onDestroy
                // has not released it.
                wakeLock.acquire(86400000);
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // A second start releases the first high-performance Wi-Fi lock before taking a
                // new one, and onDestroy releases the current one once.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ProxyServiceWifiLock");
                wifiLock.acquire();
                wifiLock.setReferenceCounted(true);
            }

            // URL, headers and user agent are passed to the proxy as received. Any of them may be
            // null when the extra is absent. A second start stops the first proxy, which holds the
            // port.
            if (proxyServer != null) {
                proxyServer.stop();
            }
            proxyServer = new HttpProxyServer(this, 3490, recordUrl, recordHeaders, recordUserAgent);
            proxyServer.running = true;
            new Thread(proxyServer).start();

            // Listens for the stop action that the notification's tap sends; onDestroy unregisters
            // it.
            IntentFilter filter = new IntentFilter();
            filter.addAction(getPackageName() + ".receiver.ProxyServiceStop");
            registerReceiver(stopReceiver, filter);
        }

        // If the process is killed, the proxy is not restarted on its own.
        return START_NOT_STICKY;
    }
}

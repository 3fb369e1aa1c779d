/*
 * Runs an HlsProxyServer on its own thread while showing a non-clearable foreground notification
 * named after the media. Each start command stops any previous server and builds a new one from
 * the MediaUrl, Headers and UserAgent extras, so each start leaves one server on port 3491. The
 * server reports back through a ResultReceiver on the main looper, which copies the duration and
 * start position into static fields that other code reads. Destroying the service stops the
 * server.
 */
package com.pelnovio.free.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.core.app.NotificationCompat;

import app.cast.HlsProxyServer;

import com.pelnovio.free.R;

/**
 * Foreground service that runs an HlsProxyServer on port 3491: it streams one HLS playlist (remote,
 * or a local recording) as a single MPEG-TS body at /stream.mpeg[?startPosition=seconds].
 */
public class TranscodeService extends Service {

    /**
     * Seconds, from the server's result code 100: the playlist's duration (-1 when live) and the
     * position the stream starts at.
     */
    public static double transcodeDuration = 0;
    /**
     * Written only on the main thread, by the receiver in onStartCommand.
     */
    public static double transcodeStartPosition = 0;

    /**
     * Null before the first start command and after onDestroy.
     */
    public HlsProxyServer hlsServer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (hlsServer != null) {
            hlsServer.stop();
            // Clearing the field means a later start command skips stopping a server that is
            // already stopped.
            hlsServer = null;
        }
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing and leaves any running server in place.
        if (intent != null) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "TranscodeService")
                    .setTicker(getString(R.string.proxywebservice_Ticker))
                    .setContentTitle(intent.getStringExtra("MediaName"))
                    .setContentText(getString(R.string.proxywebservice_ContentText))
                    .setSmallIcon(R.drawable.baseline_merge_type_white_24)
                    .setWhen(System.currentTimeMillis());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(new NotificationChannel("TranscodeService", "Transcode Service", NotificationManager.IMPORTANCE_MIN));
                }
            }
            Notification notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps the user from swiping the notification away while the stream
            // runs.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(7, notification);

            // The old server is stopped before a new one is created on the same port.
            if (hlsServer != null) {
                hlsServer.stop();
            }
            // The main-looper Handler delivers results on the main thread even though the server
            // sends them from its own thread.
            ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // Only result code 100 is handled; any other code is ignored.
                    if (resultCode == 100) {
                        transcodeDuration = resultData.getDouble("duration");
                        transcodeStartPosition = resultData.getDouble("position");
                    }
                }
            };
            hlsServer = new HlsProxyServer(this, 3491, intent.getStringExtra("MediaUrl"),
                    intent.getStringExtra("Headers"), intent.getStringExtra("UserAgent"), receiver);
            // Set before the thread starts, so the flag is already true when the server's run
            // begins.
            hlsServer.running = true;
            new Thread(hlsServer).start();
        }
        return START_NOT_STICKY;
    }
}

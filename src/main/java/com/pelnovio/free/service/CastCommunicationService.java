/*
 * Keeps a foreground notification up while casting, titled with the app name and naming the device
 * held in k. The service is started rather than bound. Destroying it disconnects k if k is still
 * connected. The three static device fields are public and set from outside this class; only k is
 * read here.
 */
package com.pelnovio.free.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.connectsdk.device.ConnectableDevice;
import com.pelnovio.free.R;

/**
 * Foreground service that keeps the app alive while a cast device is connected. The one connected
 * device is read under three names, which always hold the same device.
 */
public class CastCommunicationService extends Service {

    public static ConnectableDevice k;
    public static ConnectableDevice connectedDevice;
    public static ConnectableDevice connectableDevice;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android O on; on older versions NotificationCompat
        // ignores the channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The channel id must match the one given to the builder below, and minimum
                // importance keeps the notification quiet.
                notificationManager.createNotificationChannel(new NotificationChannel("CastCommunicationService", "Cast Communication Service", NotificationManager.IMPORTANCE_MIN));
            }
        }
        Notification notification = new NotificationCompat.Builder(this, "CastCommunicationService")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(k != null ? k.getFriendlyName() : "")
                .setSmallIcon(R.drawable.baseline_cast_connected_white_24)
                .build();
        // Id 8 is distinct from the 7 used by TranscodeService, so the two notifications show
        // separately.
        startForeground(8, notification);
        // Not sticky, so the system does not recreate the service after killing the process, which
        // would also have cleared the static device fields.
        return START_NOT_STICKY;
    }

    /**
     * Ending the service ends casting: the device is disconnected.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (k != null && k.isConnected()) {
            k.disconnect();
        }
        stopForeground(true);
    }
}

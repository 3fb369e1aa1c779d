/*
 * Turns incoming Firebase push messages into local notifications through
 * UrlUtils.showNotification, and saves each newly issued registration token in the "DB" shared
 * preferences. A data payload can name a package, and its notification is shown only when that
 * package's installed state on the device matches the payload's "packageExists" flag. A
 * notification payload is handled on its own with fixed settings, so a message that carries both
 * can show two notifications.
 */
package com.pelnovio.free.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import app.cast.UrlUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    // Handles an incoming push message
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        try {
            if (remoteMessage.getData().size() > 0) {
                Map<String,String> remoteMessagePacket = remoteMessage.getData();

                String appPackageName = remoteMessagePacket.get("package");
                boolean showNotification = true;
                // When "package" is missing or empty, showNotification stays true and the data
                // notification is shown with no install check.
                if (appPackageName != null && !appPackageName.equals("")) {
                    PackageManager packageManager = getPackageManager();
                    boolean packageExists = false;
                    try {
                        // getPackageInfo throws when the package is not installed, so
                        // packageExists stays false.
                        packageManager.getPackageInfo(appPackageName, PackageManager.GET_META_DATA);
                        packageExists = true;
                    } catch (Exception e) {
                        // package is not installed
                    }
                    // Boolean.parseBoolean gives true only for "true", ignoring case, and gives
                    // false for null. For example, if the flag is absent and the package is not
                    // installed, false == false shows the notification; if the package is
                    // installed, it is suppressed.
                    showNotification = Boolean.parseBoolean(remoteMessagePacket.get("packageExists")) == packageExists;
                }

                if (showNotification) {
                    // A key missing from the payload is passed as a null string, and a missing
                    // boolean key is passed as false.
                    UrlUtils.showNotification(this, remoteMessagePacket.get("setNotificationID"), remoteMessagePacket.get("setTicker"), remoteMessagePacket.get("setContentIcon"), remoteMessagePacket.get("setContentTitle"), remoteMessagePacket.get("setContentText"), Boolean.parseBoolean(remoteMessagePacket.get("NoClearEnabled")), Boolean.parseBoolean(remoteMessagePacket.get("SoundEnabled")), Boolean.parseBoolean(remoteMessagePacket.get("VibrationEnabled")), Boolean.parseBoolean(remoteMessagePacket.get("openedReport")), Boolean.parseBoolean(remoteMessagePacket.get("receivedReport")), remoteMessagePacket.get("setUri"));
                }
            }

            // This runs whether or not the data branch above ran.
            if (remoteMessage.getNotification() != null) {
                // The title is used as both the ticker and the content title. Sound and vibration
                // are on, no-clear and both reports are off, and "startApp" fills the URI slot.
                UrlUtils.showNotification(this, "", remoteMessage.getNotification().getTitle(), "", remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), false, true, true, false, false, "startApp");
            }
        } catch (Exception e) {
            // Any failure while building the notification is logged, and the message is dropped.
            e.printStackTrace();
        }
    }

    // Stores a newly issued registration token
    @Override
    public void onNewToken(@NonNull String token) {
        // This is the same "DB" file that AppPreferencesFragment uses as its preference store.
        // apply() writes it to disk asynchronously.
        SharedPreferences sharedPreferencesFirebase = getSharedPreferences("DB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferencesFirebase.edit();
        editor.putString("firebaseToken",token);
        editor.apply();
    }
}

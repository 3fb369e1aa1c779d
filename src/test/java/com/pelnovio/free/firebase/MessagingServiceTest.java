/*
 * Feeds one MessagingService three pushes and then a new token, checking the running count of
 * posted notifications after each push. A data push naming an uninstalled package with
 * packageExists "false" is shown, the same package with "true" is dropped, and a
 * notification-style push is shown too.
 */
package com.pelnovio.free.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    @Test
    public void pushesShowNotificationsAndANewTokenIsStored() {
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // With packageExists "false" the push is posted with its title and text even though the
        // named package is not installed.
        Bundle data = new Bundle();
        data.putString("package", "com.example.notinstalled");
        data.putString("packageExists", "false");
        data.putString("setNotificationID", "42");
        data.putString("setContentTitle", "New version");
        data.putString("setContentText", "Try the new app");
        data.putString("setUri", "startApp");
        service.onMessageReceived(new RemoteMessage(data));
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("New version", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Try the new app", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        Bundle installedOnly = new Bundle();
        installedOnly.putString("package", "com.example.notinstalled");
        // The same uninstalled package with packageExists "true" must post nothing, so the count
        // stays at 1.
        installedOnly.putString("packageExists", "true");
        installedOnly.putString("setContentTitle", "Hidden");
        service.onMessageReceived(new RemoteMessage(installedOnly));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        Bundle notification = new Bundle();
        // Keys under gcm.n. give RemoteMessage a notification payload rather than plain data; the
        // service must still post it, bringing the count to 2.
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.title", "Hello");
        notification.putString("gcm.n.body", "World");
        service.onMessageReceived(new RemoteMessage(notification));
        assertEquals(2, shadowOf(manager).getAllNotifications().size());

        // The token must land in the "DB" prefs under firebaseToken.
        service.onNewToken("token-123");
        assertEquals("token-123", service.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("firebaseToken", null));
    }
}

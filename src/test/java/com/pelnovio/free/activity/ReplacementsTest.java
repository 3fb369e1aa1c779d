/*
 * Drives Splash, Main's address-bar suggestions, the cast user-agent sync and the remote-control
 * channel against a Replacements server set kept in a static field. The servers start during the
 * first test's setup and stop after the class. Because they are shared, every test first resets
 * the backend's update gate and the remote registrations, drops any browser and cast device left
 * by an earlier test, and marks the licence accepted. Tests then change server state
 * (backend.devices, userAgents, remote.send) and wait for the app's reaction with
 * ScreenTestSupport.waitFor.
 */
package com.pelnovio.free.activity;

import static com.pelnovio.free.activity.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import app.browser.core.util.ExitActivity;

import b.d.b.c.i.a.bn;

import com.connectsdk.device.ConnectableDevice;
import com.pelnovio.free.R;
import com.pelnovio.free.service.CastCommunicationService;
import com.pelnovio.replacement.Replacements;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's start, suggestions and remote control against the replacement servers. */
@RunWith(RobolectricTestRunner.class)
public class ReplacementsTest {
    /**
     * Static because JUnit makes a new instance for each test; keeping the servers here lets them
     * outlive each instance, and startServers builds them only while this is null.
     */
    static Replacements servers;
    SharedPreferences db;

    @Before
    public void startServers() throws Exception {
        // Only the first test of the class builds and starts the servers; the four words given
        // here are what the suggestion test filters on.
        if (servers == null) {
            servers = new Replacements("target/replacements/server.p12", "changeit",
                    Arrays.asList("video", "video player", "videos", "music"), 80, 443, 8080);
            servers.start();
        }
        // The update gate is off unless a test turns it on, and clearing the registrations means
        // registered() only sees registrations made during the current test.
        servers.backend.updateStatus = false;
        servers.remote.registrations.clear();
        // A browser left by an earlier test would still hear the commands.
        if (Main.analyticsClient != null) Main.analyticsClient.disconnect();
        // Clears the cast service statics so no device from an earlier test carries over.
        CastCommunicationService.k = CastCommunicationService.connectedDevice = CastCommunicationService.connectableDevice = null;
        db = RuntimeEnvironment.getApplication().getSharedPreferences("DB", Context.MODE_PRIVATE);
        // Sets the same licence flag that SplashTest's second test sets, so Splash does not stop
        // at the licence dialog.
        db.edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.license_agreement_LastUpdate), true).commit();
    }

    @AfterClass
    public static void stopServers() {
        // Nulling the field lets a later run of this class start new servers instead of reusing
        // stopped ones.
        if (servers != null) servers.stop();
        servers = null;
    }

    @Test
    public void splashRegistersTheDeviceAndKeepsTheNumbersItGetsBack() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class, SplashTest.launcher()).setup().get();
        waitFor(splash::isFinishing);
        assertEquals(Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Splash finishes only after registering; the device number it stored in the "DB" prefs
        // must be the key under which the backend filed the device.
        long deviceNo = db.getLong("DeviceNo", 0);
        Map<String, String> device = servers.backend.devices.get(deviceNo);
        assertNotNull(device);
        assertEquals(device.get("DeviceHash"), db.getString("DeviceHash", ""));
        assertEquals("com.pelnovio.free", device.get("PackageName"));
        assertEquals(db.getString("UserID", ""), device.get("UserID"));
    }

    @Test
    public void withTheUpdateGateOnSplashAsksToUpdateInsteadOfOpeningMain() throws Exception {
        // With the gate on, Splash must store UpdateStatus, show a dialog whose positive button is
        // the update label, and start no activity; declining then finishes it.
        servers.backend.updateStatus = true;
        servers.backend.updateMessage = "Please update";
        Splash splash = Robolectric.buildActivity(Splash.class, SplashTest.launcher()).setup().get();
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertTrue(db.getBoolean("UpdateStatus", false));
        assertEquals(splash.getString(R.string.main_Update), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void typingInTheAddressBarListsTheSuggestions() throws Exception {
        Main main = MainTest.start("https://start.test/");
        main.setAddressBarMode(false);
        EditText address = main.findViewById(R.id.webAdress);
        address.requestFocus();
        address.setText("vid");
        ListView list = main.findViewById(R.id.searchSuggestion);
        // Of the four words the servers were built with, three begin with "vid", so the list must
        // settle at 3 rows with "video player" at index 1, and "music" is left out.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("video player", ((app.browser.list.SuggestionItem) list.getAdapter().getItem(1)).word);
    }

    @Test
    public void theCastUserAgentSyncIsConfirmedOnlyWhenTheServerAnswersAnAgent() throws Exception {
        ConnectableDevice tv = PlaybackControllerTest.playingTv();
        Main main = MainTest.start("https://start.test/");
        // The prefs key the sync is expected to write for this TV, derived from its friendly name.
        String key = "CastUserAgent-" + bn.hash(tv.getFriendlyName());
        String done = main.getString(R.string.synchronized_Completed);
        main.startCastSession(main);
        // waitFor(() -> false) always runs its full 100 rounds, about 3 s, so the first session
        // has time to get its answer. With no agent on the server for this install id, neither the
        // completion toast nor the key may appear.
        waitFor(() -> false);
        assertFalse(ShadowToast.showedToast(done));
        assertFalse(db.contains(key));

        // The backend keys user agents by install id; once one is there, the next session must
        // show the completion toast and store the agent under the TV's key.
        servers.backend.userAgents.put(bn.getInstallId(main), "TV/1.0");
        main.startCastSession(main);
        waitFor(() -> ShadowToast.showedToast(done));
        assertEquals("TV/1.0", db.getString(key, null));
    }

    /**
     * True when any remote registration carries this app's stored UserID. The id is read again on
     * every call because it appears only after the app registers, and an empty id never matches.
     */
    static boolean registered(SharedPreferences db) {
        String userId = db.getString("UserID", "");
        for (Map<?, ?> registration : servers.remote.registrations) if (!userId.isEmpty() && userId.equals(registration.get("UserID"))) return true;
        return false;
    }

    @Test
    public void theRemoteControlShowsANotificationAndShutsTheAppDown() throws Exception {
        Main main = MainTest.start("https://start.test/");
        // The app makes its user id when it registers, so the id is read back while waiting.
        for (int i = 0; i < 5 && !registered(db); i++) waitFor(() -> registered(db));
        // Each of up to five waitFor calls lasts at most about 3 s, giving registration roughly 15
        // s before this fails.
        assertTrue(registered(db));

        Map<String, Object> push = new HashMap<>();
        // Only the title and the text carry values; the remaining string fields are sent as empty
        // strings and the flags below as false.
        for (String key : new String[]{"setNotificationID", "setTicker", "setContentIcon", "setUri", "package"}) push.put(key, "");
        push.put("setContentTitle", "Hello from the server");
        push.put("setContentText", "A message");
        for (String key : new String[]{"NoClearEnabled", "SoundEnabled", "VibrationEnabled", "openedReport", "receivedReport", "packageExists"}) push.put(key, false);
        // Sent through the remote server to the registered app, which must post a notification
        // with the title sent.
        servers.remote.send("showNotification", push);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getAllNotifications().size() > 0);
        assertEquals("Hello from the server", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // The shutdown command must make Main start ExitActivity.
        servers.remote.send("shutdown");
        // A one-slot array lets the lambda keep the intent it took. getNextStartedActivity removes
        // what it returns, so calling it again after the wait would give null.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ExitActivity.class.getName(), started[0].getComponent().getClassName());
    }
}

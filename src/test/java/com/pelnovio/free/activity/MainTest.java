/*
 * Exercises the Main browser screen: the address bar, how media requests from a page are caught
 * and what each option does with them, header display on reused rows, the menu and drawer,
 * clearing data, picking a cast device, WebView settings and receivers, and JavaScript dialogs.
 * start builds Main with a WebUrl extra and idles the main looper so the first load has happened.
 * request builds the WebResourceRequest that Main's WebViewClient receives. Cast tests put a
 * device into CastCommunicationService's static fields, so the @After method resets them and
 * disconnects Main.analyticsClient when it is set. Many steps wait or idle the looper because
 * dialogs, list updates and service starts run from queued work.
 */
package com.pelnovio.free.activity;

import static com.pelnovio.free.activity.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.google.android.material.navigation.NavigationView;
import com.pelnovio.free.R;
import com.pelnovio.free.playertype.BackgroundPlayer;
import com.pelnovio.free.playertype.MainPlayer;
import com.pelnovio.free.service.CastCommunicationService;
import com.pelnovio.free.service.FileDownloadService;

import app.browser.list.MediaInfo;
import app.cast.LocalHttp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJsResult;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @After
    public void forgetDevice() {
        // Resets the static device fields the cast tests set, so the next test starts with no
        // device.
        CastCommunicationService.k = CastCommunicationService.connectedDevice = CastCommunicationService.connectableDevice = null;
        // A browser left connecting would hold one of the socket client's five calls per host.
        if (Main.analyticsClient != null) Main.analyticsClient.disconnect();
    }

    static Main start(String url) throws Exception {
        // The WebUrl extra names the first page. Idling runs the load so that getLastLoadedUrl
        // reports it.
        Main main = Robolectric.buildActivity(Main.class, new Intent().putExtra("WebUrl", url)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    /** The WebView asks Main's WebViewClient about a request the page makes. */
    static WebResourceRequest request(String url) {
        // Apart from the URL and a Referer header, this is a plain GET. isForMainFrame is false,
        // as it is for a subresource such as a video.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { Map<String, String> h = new HashMap<>(); h.put("Referer", "https://page.test/"); return h; }
        };
    }

    static void type(Main main, String text) {
        EditText address = main.findViewById(R.id.webAdress);
        address.setText(text);
        // Only an ENTER key-down is dispatched, and that alone must make the screen load the
        // address.
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void typingAnAddressLoadsItAndTypingWordsSearches() throws Exception {
        Main main = start("https://start.test/");
        assertEquals("https://start.test/", shadowOf(main.webView).getLastLoadedUrl());
        type(main, "https://news.test/today");
        assertEquals("https://news.test/today", shadowOf(main.webView).getLastLoadedUrl());
        type(main, "news.test");
        assertEquals("http://news.test", shadowOf(main.webView).getLastLoadedUrl());
        type(main, "cute cats");
        assertEquals("https://www.google.com/search?q=cute+cats", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void aMediaRequestOfThePageShowsInTheListAndEachOptionActs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage and media permissions are granted before the screen starts, so the options in
        // the loop run without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_IMAGES");
        // A local HTTP origin serves a body at /v/clip.mp4. media is its full URL, which every
        // option below must pass on unchanged.
        LocalHttp.Origin origin = new LocalHttp.Origin();
        origin.bodies.put("/v/clip.mp4", LocalHttp.payload("clip", 4000));
        Main main = start("https://page.test/");
        String media = origin.url("/v/clip.mp4");

        ConnectableDevice tv = new ConnectableDevice("tv", "Living room", "Chromecast");
        // Storing the device in all three static fields and connecting it gives option 2 a target
        // to cast to.
        CastCommunicationService.k = CastCommunicationService.connectedDevice = CastCommunicationService.connectableDevice = tv;
        tv.connect();
        // expected is indexed by option number. Index 0 is the player activity, and indexes 4 and
        // 6 are the service classes searched for in the final branch.
        String[] expected = {MainPlayer.class.getName(), null, "cast", null, BackgroundPlayer.class.getName(), "copy", FileDownloadService.class.getName()};
        for (int option : new int[]{0, 2, 4, 5, 6}) {
            // Each choice reloads the page, which starts a new media list.
            assertEquals(null, shadowOf(main.webView).getWebViewClient().shouldInterceptRequest(main.webView, request(media)));
            // The interception returns null, so the request goes ahead normally. Recording it in
            // mediaList happens later, which is why the test waits for one item.
            waitFor(() -> main.mediaList.size() == 1);
            assertEquals(media, main.mediaList.get(0).getUrl());
            waitFor(() -> main.findViewById(R.id.mediaListRelativeLayout).getVisibility() == android.view.View.VISIBLE);
            assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.mediaListRelativeLayout).getVisibility());
            // The list button opens a dialog of found media. Clicking row 0 opens that item's
            // options, and chooseItem picks the option for this pass.
            main.findViewById(R.id.mediaListButton).performClick();
            ListView links = dialog().findViewById(R.id.mediaLinks);
            shadowOf(links).performItemClick(0);
            chooseItem(option);
            if (option == 0) {
                Intent play = shadowOf(main).getNextStartedActivity();
                assertEquals(expected[0], play.getComponent().getClassName());
                assertEquals(media, play.getStringExtra("MediaUrl"));
            } else if (option == 2) {
                // Two seconds of looper time let the cast reach the TV, which must then hold the
                // URL with the video/mp4 type.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                assertEquals(media, tv.media.getUrl());
                assertEquals("video/mp4", tv.media.getMimeType());
            } else if (option == 5) {
                ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
                assertEquals(media, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            } else {
                Intent service;
                // Services started in earlier passes are still queued. Entries are taken until one
                // of the expected class appears, or none are left and assertNotNull fails.
                do { service = shadowOf(main).getNextStartedService(); } while (service != null && !expected[option].equals(service.getComponent().getClassName()));
                assertNotNull(service);
                assertEquals(media, service.getStringExtra("MediaUrl"));
                // The background player receives AutoStart as the string "true", not as a boolean
                // extra.
                if (option == 4) assertEquals("true", service.getStringExtra("AutoStart"));
            }
        }
        origin.stop();
    }

    @Test
    public void aMediaRowReusedForMediaWithoutHeadersShowsNone() throws Exception {
        Main main = start("https://page.test/");
        // Row 0 has a Cookie header JSON, while row 1 has null headers.
        main.mediaList.add(new MediaInfo("a.mp4", "https://page.test/a.mp4", "{\"Cookie\":\"k=v\"}", "TestAgent/1.0", "", 10, null, "now"));
        main.mediaList.add(new MediaInfo("b.mp4", "https://page.test/b.mp4", null, "TestAgent/1.0", "", 10, null, "now"));
        main.findViewById(R.id.mediaListButton).performClick();
        ListView links = dialog().findViewById(R.id.mediaLinks);
        // Row 0's view is passed as the convertView for row 1, as the list does when recycling.
        // The Headers text must be cleared rather than keep row 0's cookie.
        android.view.View row = links.getAdapter().getView(1, links.getAdapter().getView(0, null, links), links);
        assertEquals("", ((TextView) row.findViewById(R.id.Headers)).getText().toString());
    }

    @Test
    public void theMenuAndDrawerOpenTheirScreensAndToggleTheirSettings() throws Exception {
        Main main = start("https://start.test/");
        shadowOf(main).clickMenuItem(R.id.action_WebHistory);
        assertEquals(WebHistory.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_MediaHistory);
        assertEquals(MediaHistory.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The ad-block item flips blockAds and stores the new value as BlockAds in the DB
        // preferences. Comparing against the prior value keeps the check valid whatever the
        // default is.
        boolean blocking = main.blockAds;
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.action_AdBlock));
        assertEquals(!blocking, main.blockAds);
        assertEquals(!blocking, main.getSharedPreferences("DB", Context.MODE_PRIVATE).getBoolean("BlockAds", blocking));
        shadowOf(main).clickMenuItem(R.id.action_SetHomePage);
        // Confirming saves the current page, the start URL, as HomePage.
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://start.test/", main.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("HomePage", ""));

        NavigationView drawer = main.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_Gallery, R.id.nav_Preferences, R.id.nav_BatteryOptimizations};
        Class<?>[] screens = {Gallery.class, AppPreferences.class, BatteryOptimization.class};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_IMAGES");
        for (int i = 0; i < items.length; i++) {
            main.onDrawerItemSelected(drawer.getMenu().findItem(items[i]));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The battery item shows a dialog first, and its positive button leads on to
            // BatteryOptimization.
            if (items[i] == R.id.nav_BatteryOptimizations) chooseItemOrPress();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.onDrawerItemSelected(drawer.getMenu().findItem(R.id.nav_Downloads));
        assertEquals(Downloads.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Whatever its name suggests, this only presses the positive button.
     */
    static void chooseItemOrPress() {
        press(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void clearDataEmptiesTheWebHistory() throws Exception {
        Main main = start("https://start.test/");
        // A one-entry history is stored so the bin button can be seen to replace it with an empty
        // array.
        main.getSharedPreferences("DB", Context.MODE_PRIVATE).edit().putString("WebHistoryListJsonData", "[{\"WebHistoryNo\":\"1\"}]").commit();
        main.findViewById(R.id.BinButton).performClick();
        assertEquals("[]", main.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("WebHistoryListJsonData", ""));
        assertFalse(main.findViewById(R.id.BinButton).isShown());
    }

    @Test
    public void pickingADeviceConnectsItAndStartsTheCastService() throws Exception {
        ConnectableDevice tv = new ConnectableDevice("tv-pick", "Bedroom TV", "DLNA");
        // The device is added to DiscoveryManager before the screen starts, so it appears in the
        // cast picker.
        DiscoveryManager.addDevice(tv);
        Main main = start("https://start.test/");
        waitFor(() -> false);
        shadowOf(main).clickMenuItem(R.id.action_Cast);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView devices = (ListView) ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        // When the picker dialog has no built-in list view, findList searches its window's view
        // tree for a ListView instead.
        if (devices == null) devices = findList(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        int row = -1;
        // The row is matched by identity with tv rather than by position, since the adapter may
        // hold other devices.
        for (int i = 0; i < devices.getAdapter().getCount(); i++) if (devices.getAdapter().getItem(i) == tv) row = i;
        shadowOf(devices).performItemClick(row);
        waitFor(() -> tv.isConnected());
        assertTrue(tv.isConnected());
        assertTrue(CastCommunicationService.connectedDevice == tv && CastCommunicationService.connectableDevice == tv);
        Intent service;
        // Earlier service starts may sit ahead of the cast service in the queue, so entries are
        // skipped until its class appears.
        do { service = shadowOf(main).getNextStartedService(); } while (service != null && !CastCommunicationService.class.getName().equals(service.getComponent().getClassName()));
        assertNotNull(service);
    }

    @Test
    public void localPagesAndInsecureScriptsAreHeldBackAndOnlyTheAppReachesTheBrowser() throws Exception {
        Main main = start("https://start.test/");
        WebSettings settings = main.webView.getSettings();
        // Pages loaded from file URLs may not reach other file URLs or other origins, and mixed
        // content uses compatibility mode.
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());

        int notExported = 0;
        // Counts receivers for the WebBrowserGo and WebBrowserClearData actions that were
        // registered with RECEIVER_NOT_EXPORTED. action builds each action name from the screen,
        // and two such receivers must be found.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(action(main, "WebBrowserGo")) || receiver.intentFilter.hasAction(action(main, "WebBrowserClearData"))) {
                if ((receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0) notExported++;
            }
        }
        assertEquals(2, notExported);
        // A broadcast sent from the app's own context still reaches the receiver and navigates the
        // WebView.
        main.sendBroadcast(new Intent(action(main, "WebBrowserGo")).putExtra("WebUrl", "https://bookmark.test/"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://bookmark.test/", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void aPageWithoutAHostStillGetsItsAlertAndConfirmAnswered() throws Exception {
        Main main = start("https://start.test/");
        WebChromeClient chrome = shadowOf(main.webView).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();

        // about:blank has no host, yet the alert must still be handled, show its message, and
        // report true through the JsResult when the positive button is pressed.
        assertTrue(chrome.onJsAlert(main.webView, "about:blank", "Saved", new JsResult(result -> answers.add(result.getResult()))));
        assertEquals("Saved", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(true), answers);

        JsResult confirm = new JsResult(result -> answers.add(result.getResult()));
        // The blob URL likewise has no plain host. Cancelling the dialog must cancel the JsResult,
        // which ShadowJsResult records.
        chrome.onJsConfirm(main.webView, "blob:https://start.test/1234", "Leave?", confirm);
        assertEquals("Leave?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());
    }

    /**
     * A depth-first search that returns the first ListView in child order, or null when the tree
     * has none.
     */
    static ListView findList(android.view.View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}

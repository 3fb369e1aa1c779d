/*
 * Drives MediaCaster.startCast against a ConnectableDevice whose state and media fields record
 * what it was told. The tests check which server each kind of media goes through and what URL and
 * MIME type reach the device. Each test puts its device in the three static fields of
 * CastCommunicationService, and the @After method clears them so no device leaks between tests.
 * Robolectric only records started services, so tests start the server from the recorded intent
 * and fetch the told URL to compare bytes.
 */
package app.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;
import com.pelnovio.free.R;
import com.pelnovio.free.service.CastCommunicationService;
import com.pelnovio.free.service.LocalMediaService;
import com.pelnovio.free.service.LocalMediaServiceTest;
import com.pelnovio.free.service.ProxyService;
import com.pelnovio.free.service.TranscodeService;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MediaCasterTest {

    /**
     * setTheme gives AppCompat widgets, such as the dialog in the HLS test, the AppCompat theme
     * they need.
     */
    static AppCompatActivity activityWith(ConnectableDevice device) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        activity.setTheme(R.style.AppTheme);
        CastCommunicationService.k = CastCommunicationService.connectedDevice = CastCommunicationService.connectableDevice = device;
        device.connect();
        // Idling the main looper runs anything connect posted before the cast begins.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void settle() {
        // Advances the main looper's clock two seconds, so delayed main-thread work from startCast
        // also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @After
    public void forgetDevice() {
        CastCommunicationService.k = CastCommunicationService.connectedDevice = CastCommunicationService.connectableDevice = null;
    }

    @Test
    public void castsALocalFileThroughTheFileServer() throws Exception {
        ConnectableDevice tv = new ConnectableDevice("tv1", "Living room", "Chromecast");
        AppCompatActivity activity = activityWith(tv);
        File file = new File(activity.getFilesDir(), "holiday.mp4");
        byte[] data = LocalHttp.payload("holiday", 3000);
        Files.write(file.toPath(), data);

        // No MIME type is passed here, yet the device must still be told video/mp4.
        MediaCaster.startCast(activity, "Holiday", "Pelnovio", "", file.getAbsolutePath(), null, null, null, null, false, false, 0);
        settle();

        assertEquals(MediaControl.PlayStateStatus.Playing, tv.state);
        assertEquals("Holiday", tv.media.getTitle());
        assertEquals("video/mp4", tv.media.getMimeType());
        URL told = new URL(tv.media.getUrl());
        // The told URL points at this phone's LAN address on port 3489, the file server's port.
        assertEquals(UrlUtils.getLocalIpAddress(), told.getHost());
        assertEquals(3489, told.getPort());
        // Started by hand with an empty intent, since startCast's start request was only recorded.
        ServiceController<LocalMediaService> server = Robolectric.buildService(LocalMediaService.class, new Intent()).create().startCommand(0, 1);
        try {
            // The bytes served at the told path must equal the file written above.
            assertArrayEquals(data, LocalMediaServiceTest.retry(told.getPort(), told.getFile()).body);
        } finally {
            server.destroy();
        }
    }

    @Test
    public void castsWebMediaThroughTheProxyWithThePageHeaders() throws Exception {
        ConnectableDevice tv = new ConnectableDevice("tv2", "Samsung TV", "DLNA");
        AppCompatActivity activity = activityWith(tv);
        LocalHttp.Origin origin = new LocalHttp.Origin();
        byte[] data = LocalHttp.payload("web", 4000);
        origin.bodies.put("/v/clip.mp4", data);

        // The mp4 type sends web media through the proxy, with the Referer given as header JSON
        // and a custom user agent.
        MediaCaster.startCast(activity, "Clip", "Pelnovio", "", origin.url("/v/clip.mp4"), "mp4", null, "{\"Referer\":\"http://page.test/\"}", "TestAgent/1.0", false, false, 0);
        settle();

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ProxyService.class.getName(), started.getComponent().getClassName());
        assertEquals(origin.url("/v/clip.mp4"), started.getStringExtra("MediaUrl"));
        URL told = new URL(tv.media.getUrl());
        assertEquals(3490, told.getPort());
        // The proxy URL on 3490 keeps the origin's path.
        assertEquals("/v/clip.mp4", told.getFile());
        // Starting the proxy from the very intent startCast built carries the headers and agent
        // along.
        ServiceController<ProxyService> proxy = Robolectric.buildService(ProxyService.class, started).create().startCommand(0, 1);
        try {
            assertArrayEquals(data, LocalMediaServiceTest.retry(told.getPort(), told.getFile()).body);
            // The origin received the Referer from the header JSON, so the page headers were
            // forwarded.
            assertEquals("http://page.test/", origin.referers.get("/v/clip.mp4"));
        } finally {
            proxy.destroy();
            origin.stop();
        }
    }

    @Test
    public void asksBeforeTranscodingHlsForADlnaOnlyDevice() {
        ConnectableDevice tv = new ConnectableDevice("tv3", "Bedroom", "DLNA");
        AppCompatActivity activity = activityWith(tv);

        // Port 1 on localhost serves nothing; this test only checks routing, not fetching.
        MediaCaster.startCast(activity, "Live", "Pelnovio", "", "http://127.0.0.1:1/live/index.m3u8", "m3u8", null, null, null, false, false, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Nothing reaches the device until the dialog is answered.
        assertEquals(null, tv.media);

        // Accepting routes the playlist through TranscodeService, and the device gets the MPEG-TS
        // stream on 3491.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(TranscodeService.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/live/index.m3u8", started.getStringExtra("MediaUrl"));
        assertEquals("http://" + UrlUtils.getLocalIpAddress() + ":3491/stream.mpeg", tv.media.getUrl());
        assertEquals("video/mp2t", tv.media.getMimeType());
    }

    @Test
    public void castsAnHlsPlaylistAsHlsToADeviceThatPlaysIt() {
        ConnectableDevice tv = new ConnectableDevice("tv4", "Kitchen", "Chromecast");
        AppCompatActivity activity = activityWith(tv);

        MediaCaster.startCast(activity, "Live", "Pelnovio", "", "http://127.0.0.1:1/live/index.m3u8", "m3u8", null, null, null, false, false, 0);
        settle();

        // A device that is not DLNA-only is told the HLS playlist type directly.
        assertEquals("application/x-mpegURL", tv.media.getMimeType());
    }
}

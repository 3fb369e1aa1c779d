/*
 * Plays media in MainPlayer from a LocalHttp.Origin and checks both the requests and the recorder
 * that is chosen. play opens the media as the app does, builds MainPlayer from the intent that
 * call started, and waits until the origin has logged a request for the path; the user agent and
 * Referer passed in must arrive as request headers. recordAndGetService presses record and reports
 * which service that started. A progressive MP4 goes to FileDownloadService and an HLS playlist to
 * HLSRecordService, each with the origin URL.
 */
package com.pelnovio.free.playertype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.cast.LocalHttp;

import b.d.b.c.i.a.bn;

import com.pelnovio.free.R;
import com.pelnovio.free.service.FileDownloadService;
import com.pelnovio.free.service.HLSRecordService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainPlayerTest {

    /** Starts MainPlayer the way the app does and waits until the origin has been asked for path. */
    static ActivityController<MainPlayer> play(LocalHttp.Origin origin, String path, String type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the storage permissions under both the older and the newer media-read names.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_IMAGES");
        // The headers go as a JSON object; its Referer and the agent argument are what the checks
        // below expect the origin to receive.
        bn.openMedia(app, "mainplayer", "true", "n1", "Clip", origin.url(path), "{\"Referer\":\"http://page.test/\"}", "TestAgent/1.0", type);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainPlayer.class.getName(), started.getComponent().getClassName());
        ActivityController<MainPlayer> controller = Robolectric.buildActivity(MainPlayer.class, started).setup();
        // Polls up to 100 rounds of 50 ms real sleep plus 50 ms of looper time, about 5 s, until
        // the origin has seen the path.
        for (int i = 0; i < 100 && !origin.userAgents.containsKey(path); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals("TestAgent/1.0", origin.userAgents.get(path));
        assertEquals("http://page.test/", origin.referers.get(path));
        return controller;
    }

    static String recordAndGetService(MainPlayer player) {
        player.findViewById(R.id.menuRecordMode).performClick();
        // 600 ms of looper time lets delayed work from the record press run before the started
        // services are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent service;
        // Drains the started services, skipping intents without a component, and reports the first
        // explicit one as its class name and MediaUrl; returns null if none was started.
        while ((service = shadowOf(player).getNextStartedService()) != null) {
            if (service.getComponent() != null) return service.getComponent().getClassName() + " " + service.getStringExtra("MediaUrl");
        }
        return null;
    }

    @Test
    public void playsAProgressiveFileWithThePageHeadersAndItsControlsActOnThePlayer() throws Exception {
        LocalHttp.Origin origin = new LocalHttp.Origin();
        origin.bodies.put("/v/clip.mp4", LocalHttp.payload("mp4", 5000));
        MainPlayer player = play(origin, "/v/clip.mp4", null).get();

        // Playback must start without a press; the play button then toggles playWhenReady off and
        // back on.
        assertTrue(player.player.getPlayWhenReady());
        player.findViewById(R.id.playButton).performClick();
        assertFalse(player.player.getPlayWhenReady());
        player.findViewById(R.id.playButton).performClick();
        assertTrue(player.player.getPlayWhenReady());

        assertEquals(FileDownloadService.class.getName() + " " + origin.url("/v/clip.mp4"), recordAndGetService(player));
        origin.stop();
    }

    @Test
    public void playsAnHlsPlaylistAndRecordsItWithTheHlsRecorder() throws Exception {
        LocalHttp.Origin origin = new LocalHttp.Origin();
        // A one-segment playlist, which play receives with type "m3u8".
        origin.bodies.put("/live/index.m3u8", LocalHttp.bytes("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\na.ts\n"));
        MainPlayer player = play(origin, "/live/index.m3u8", "m3u8").get();

        assertEquals(HLSRecordService.class.getName() + " " + origin.url("/live/index.m3u8"), recordAndGetService(player));
        origin.stop();
    }
}

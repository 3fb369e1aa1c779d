/*
 * Checks that PlaybackController shows the cast media's title and that its play, forward and stop
 * controls change the connected device's state. playingTv, which GalleryTest also uses, connects a
 * device through CastCommunicationService's static fields and starts a 120000 ms video on it. It
 * must run before the activity is built so that the screen finds a playing device. tick advances
 * real time and looper time together between checks.
 */
package com.pelnovio.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.pelnovio.free.R;
import com.pelnovio.free.service.CastCommunicationService;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {

    /** A connected stand-in TV that plays a two-minute video. */
    public static ConnectableDevice playingTv() {
        ConnectableDevice tv = new ConnectableDevice("tv", "Living room", "Chromecast");
        CastCommunicationService.k = CastCommunicationService.connectedDevice = CastCommunicationService.connectableDevice = tv;
        tv.connect();
        shadowOf(Looper.getMainLooper()).idle();
        // The duration is in milliseconds. Two minutes leaves room for the 30-second forward jump
        // tested below.
        tv.duration = 120000;
        tv.getCapability(MediaPlayer.class).playMedia(new MediaInfo.Builder("http://127.0.0.1:3489/holiday.mp4", "video/mp4").setTitle("Holiday").build(), false, null);
        shadowOf(Looper.getMainLooper()).idle();
        return tv;
    }

    @After
    public void forgetDevice() {
        CastCommunicationService.k = CastCommunicationService.connectedDevice = CastCommunicationService.connectableDevice = null;
    }

    static void tick() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            // Sleeping advances the wall clock alongside the looper clock, so code timed by either
            // one moves on. Three rounds of 400 ms make about 1.2 seconds.
            Thread.sleep(400);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    @Test
    public void showsTheTitleAndItsControlsReachTheDevice() throws Exception {
        ConnectableDevice tv = playingTv();
        PlaybackController controller = Robolectric.buildActivity(PlaybackController.class).setup().get();
        tick();
        assertEquals("Holiday", ((Toolbar) controller.findViewById(R.id.toolbar)).getTitle().toString());

        controller.findViewById(R.id.playButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaControl.PlayStateStatus.Paused, tv.state);
        // The two clicks show the mapping: playState is 3 once paused and 2 once playing.
        assertEquals(3, controller.playState);
        controller.findViewById(R.id.playButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaControl.PlayStateStatus.Playing, tv.state);
        assertEquals(2, controller.playState);

        tick();
        // positionSeconds is in seconds, and forward adds 30 of them. The target is therefore
        // (position + 30) * 1000 ms; for example, a position of 2 gives 32000. The device must
        // land at or after the target and less than 2000 ms past it.
        long target = (controller.positionSeconds + 30) * 1000L;
        controller.findViewById(R.id.forwardButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tv.currentPosition() >= target && tv.currentPosition() < target + 2000);

        // Stop from the toolbar menu must leave the device Idle.
        shadowOf(controller).clickMenuItem(R.id.action_stop);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaControl.PlayStateStatus.Idle, tv.state);
    }
}

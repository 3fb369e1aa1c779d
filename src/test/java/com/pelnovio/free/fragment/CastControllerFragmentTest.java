/*
 * Checks the cast controller bar against the playing TV from PlaybackControllerTest.playingTv. The
 * bar must appear with the media name and player state, its play button must pause the TV, tapping
 * the bar must open PlaybackController, and a showDialog broadcast must open the services dialog.
 * The cast service statics are cleared after each test so this TV does not leak into other tests.
 */
package com.pelnovio.free.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;
import com.pelnovio.free.R;
import com.pelnovio.free.activity.PlaybackController;
import com.pelnovio.free.activity.PlaybackControllerTest;
import com.pelnovio.free.activity.ScreenTestSupport;
import com.pelnovio.free.service.CastCommunicationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastControllerFragmentTest {

    @After
    public void forgetDevice() {
        CastCommunicationService.k = CastCommunicationService.connectedDevice = CastCommunicationService.connectableDevice = null;
    }

    @Test
    public void theCastBarShowsThePlayStateOpensTheControllerAndShowsTheServicesDialog() throws Exception {
        ConnectableDevice tv = PlaybackControllerTest.playingTv();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CastControllerFragment bar = new CastControllerFragment();
        // commitNow adds the fragment synchronously, so its views exist before the checks.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, bar).commitNow();
        // Polls up to ten times, about 1 s of real time, idling the looper between sleeps until
        // the bar is visible.
        for (int i = 0; i < 10 && bar.castControllerRelativeLayout.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, bar.castControllerRelativeLayout.getVisibility());
        assertEquals("Holiday", ((TextView) bar.getView().findViewById(R.id.MediaName)).getText().toString());
        assertEquals(2, bar.currentPlayerState);

        // Pressing play while the bar's state is 2 must pause the TV and move the state to 3.
        bar.getView().findViewById(R.id.playButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaControl.PlayStateStatus.Paused, tv.state);
        assertEquals(3, bar.currentPlayerState);

        bar.castControllerRelativeLayout.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaybackController.class.getName(), opened.getComponent().getClassName());

        // ProxyService and LocalMediaService ask for the battery setting through the bar.
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".receiver.showDialog"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.dialogcheckbox_Main_Title), ScreenTestSupport.dialogTitle());
        // Pauses the bar directly once the dialog check is done.
        bar.onPause();
    }
}

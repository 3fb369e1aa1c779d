/*
 * Follows a sleep timer from MainPlayer's menu to its end. Choosing the second option must start
 * SleepModeService with 20 in SleepTime. The test then runs SleepCountdownTask by hand: the first
 * run leaves 10 and shows a toast with that number. The second run must stop the background,
 * popup, local media, cast and sleep services and open the SleepMode screen.
 */
package com.pelnovio.free.playertype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.service.timer.SleepCountdownTask;

import com.pelnovio.free.service.CastCommunicationService;
import com.pelnovio.free.service.LocalMediaService;
import com.pelnovio.free.service.SleepModeService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    @Test
    public void aSleepTimerThatRunsOutStopsThePlayersAndStartsSleepMode() {
        Application app = RuntimeEnvironment.getApplication();
        MainPlayer player = Robolectric.buildActivity(MainPlayer.class, new Intent().putExtra("MediaUrl", "http://127.0.0.1:1/v.mp4")).setup().get();
        // menuSleepMode is called directly with a null view; the chooser it shows is then the
        // latest dialog.
        player.menuSleepMode(null);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the choice that must give SleepTime 20.
        shadowOf(chooser.getListView()).performItemClick(1);
        Intent timer = shadowOf(player).getNextStartedService();
        assertEquals(SleepModeService.class.getName(), timer.getComponent().getClassName());
        assertEquals(20, timer.getIntExtra("SleepTime", 0));

        ServiceController<SleepModeService> service = Robolectric.buildService(SleepModeService.class, timer).create().startCommand(0, 1);
        // The task runs on the test thread, not from a timer, so the countdown moves only when the
        // test runs it: 20 becomes 10 here.
        new SleepCountdownTask(service.get()).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, service.get().remainingTime);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("10"));

        new SleepCountdownTask(service.get()).run();
        List<String> stopped = new ArrayList<>();
        // Drains every stopped service; only membership is checked, not order.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(intent.getComponent().getClassName());
        assertTrue(stopped.contains(BackgroundPlayer.class.getName()));
        assertTrue(stopped.contains(PopupPlayer.class.getName()));
        assertTrue(stopped.contains(LocalMediaService.class.getName()));
        assertTrue(stopped.contains(CastCommunicationService.class.getName()));
        assertTrue(stopped.contains(SleepModeService.class.getName()));
        assertEquals(com.pelnovio.free.activity.SleepMode.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

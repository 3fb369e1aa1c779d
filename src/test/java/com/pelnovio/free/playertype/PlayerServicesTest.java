/*
 * Checks the popup and background player services. Each is built by hand from the service intent
 * the open call queued, must run in the foreground with a notification titled with the media name,
 * and must stop when its package-scoped stop broadcast arrives. The background player's state must
 * also show on BackgroundControllerFragment, and a second start of that service must release the
 * first start's ExoPlayer.
 */
package com.pelnovio.free.playertype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import b.d.b.c.i.a.bn;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.pelnovio.free.R;
import com.pelnovio.free.fragment.BackgroundControllerFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerServicesTest {

    /**
     * Returns the first queued service intent that names a component, or null once the queue is
     * empty. The loop has no body; its condition both takes each intent and tests it.
     */
    static Intent nextService(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null && intent.getComponent() == null) { }
        return intent;
    }

    @Test
    public void thePopupPlayerStartsFromItsExtrasShowsItsNotificationAndStopsOnItsBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the overlay permission before the popup starts.
        ShadowSettings.setCanDrawOverlays(true);
        bn.openMedia(app, "popupplayer", "true", "n1", "Clip", "http://127.0.0.1:1/v/clip.mp4", null, "TestAgent/1.0", null);
        Intent started = nextService(app);
        assertEquals(PopupPlayer.class.getName(), started.getComponent().getClassName());

        // After the first start, the foreground notification must carry the media name and the
        // service must keep the URL from the extras.
        ServiceController<PopupPlayer> popup = Robolectric.buildService(PopupPlayer.class, started).create().startCommand(0, 1);
        Notification shown = shadowOf(popup.get()).getLastForegroundNotification();
        assertEquals("Clip", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("http://127.0.0.1:1/v/clip.mp4", popup.get().mediaUrl);
        // After a second start, the window manager must still hold exactly one view with a close
        // button, so a restart adds no second popup.
        popup.startCommand(0, 2);
        List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertEquals(1, overlays.stream().filter(view -> view.findViewById(R.id.closeButton) != null).count());

        // The stop action is the package name plus ".receiver.PopupPlayerStop"; after idling, the
        // popup must be among the stopped services.
        app.sendBroadcast(new Intent(app.getPackageName() + ".receiver.PopupPlayerStop"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PopupPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        popup.destroy();
    }

    @Test
    public void theBackgroundPlayerShowsOnTheControllerBarAndStopsOnItsBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BackgroundControllerFragment bar = new BackgroundControllerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, bar).commitNow();
        // The bar stays hidden before any background player runs.
        assertEquals(View.GONE, bar.backgroundControllerRelativeLayout.getVisibility());

        bn.openMedia(app, "backgroundplayer", "true", "n2", "Radio", "http://127.0.0.1:1/radio", null, "TestAgent/1.0", null);
        Intent started = nextService(app);
        assertEquals(BackgroundPlayer.class.getName(), started.getComponent().getClassName());
        // The "true" passed to the open call must arrive as the AutoStart extra.
        assertEquals("true", started.getStringExtra("AutoStart"));
        ServiceController<BackgroundPlayer> player = Robolectric.buildService(BackgroundPlayer.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Radio", shadowOf(player.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Once the service starts, the bar must show and name the media.
        assertEquals(View.VISIBLE, bar.backgroundControllerRelativeLayout.getVisibility());
        assertEquals("Radio", ((TextView) bar.getView().findViewById(R.id.MediaName)).getText().toString());

        app.sendBroadcast(new Intent(app.getPackageName() + ".receiver.BackgroundPlayerStop"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackgroundPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // After the service is destroyed and the looper idles, the bar must be hidden again.
        player.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar.backgroundControllerRelativeLayout.getVisibility());
    }

    @Test
    public void aSecondStartOfTheBackgroundPlayerLetsGoOfTheFirstPlayer() {
        // The intent is built by hand rather than through the open call, with AutoStart "false".
        Intent intent = new Intent().putExtra("MediaName", "Radio").putExtra("MediaUrl", "http://127.0.0.1:1/radio").putExtra("AutoStart", "false");
        ServiceController<BackgroundPlayer> player = Robolectric.buildService(BackgroundPlayer.class, intent).create().startCommand(0, 1);
        // Keeps the first start's player so it can be inspected after the restart.
        SimpleExoPlayer first = BackgroundPlayer.getExoPlayer(player.get());
        // A copy of the intent with only MediaName changed drives the second start. The first
        // player's playerReleased field, read by reflection, must then be true.
        player.withIntent(new Intent(intent).putExtra("MediaName", "Jazz")).startCommand(0, 2);
        assertTrue((Boolean) ReflectionHelpers.getField(first, "playerReleased"));
        player.destroy();
    }
}

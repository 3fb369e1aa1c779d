/*
 * Starts Splash as Android would and checks where it leads. On a first start it shows the licence
 * and, once that is accepted, relaunches Splash, which then opens Main on the home page. With the
 * licence already accepted, a viewed link is passed to Main unchanged, while for shared text the
 * URL is pulled out of it.
 */
package com.pelnovio.free.activity;

import static com.pelnovio.free.activity.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.pelnovio.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /** The launcher intent, as Android starts the app. */
    static Intent launcher() {
        // The first test checks that this resolves to Splash; ReplacementsTest launches with it
        // too.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void theFirstStartShowsTheLicenceAndAcceptingOpensMainOnTheHomePage() throws Exception {
        Intent launch = launcher();
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
        // No licence flag is set in this test, so setup must leave the licence dialog showing.
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        TextView message = dialog().findViewById(R.id.message);
        assertEquals(splash.getString(R.string.license_agreement_Message), message.getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
        // Accepting does not open Main directly. It starts Splash again, and that second activity
        // is driven by hand.
        Intent again = shadowOf(splash).getNextStartedActivity();
        assertEquals(Splash.class.getName(), again.getComponent().getClassName());

        Splash second = Robolectric.buildActivity(Splash.class, again).setup().get();
        waitFor(second::isFinishing);
        Intent main = shadowOf(second).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        // With no link in the intent, Main's start URL is the home-page setting string.
        assertEquals(second.getString(R.string.settings_HomePage), main.getStringExtra("WebUrl"));
    }

    @Test
    public void anIncomingLinkOrSharedTextIsTheStartPage() throws Exception {
        // Sets the licence flag first so both launches skip the dialog and finish on their own.
        RuntimeEnvironment.getApplication().getSharedPreferences("DB", Context.MODE_PRIVATE).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.license_agreement_LastUpdate), true).commit();
        // A link with user info, a port, an encoded query and a fragment must reach Main as
        // exactly the same string.
        Splash link = Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://fan@video.test:8443/watch?v=rock%26roll%20live#t=1m30s"))).setup().get();
        waitFor(link::isFinishing);
        assertEquals("https://fan@video.test:8443/watch?v=rock%26roll%20live#t=1m30s", shadowOf(link).getNextStartedActivity().getStringExtra("WebUrl"));

        Splash shared = Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "look at this https://clips.test/a?b=c nice")).setup().get();
        waitFor(shared::isFinishing);
        assertEquals("https://clips.test/a?b=c", shadowOf(shared).getNextStartedActivity().getStringExtra("WebUrl"));
    }
}

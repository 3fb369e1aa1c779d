package app.cast.media.util;

import android.app.Activity;

import app.browser.core.util.ExitActivity;

/**
 * The sleep-timer chooser, as the players call it.
 */
public class SleepMode {

    public static void show(Activity activity, boolean darkTheme) {
        ExitActivity.setSleepMode(activity, darkTheme);
    }
}

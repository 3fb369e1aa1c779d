package app.browser.core.util;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.pelnovio.free.R;
import com.pelnovio.free.activity.SleepMode;
import com.pelnovio.free.service.SleepModeService;

import b.d.b.c.i.a.bn;

/**
 * Closes the app: started with CLEAR_TASK|NEW_TASK it replaces every screen and then finishes,
 * as SleepMode does. It also holds the sleep-timer chooser.
 */
public class ExitActivity extends SleepMode {

    /**
     * Lets the user pick when the app closes, or turn a running sleep timer off.
     */
    public static void setSleepMode(Activity activity, boolean darkTheme) {
        int[] minutes = {10, 20, 30, 40, 50, 60, 90, 120};
        boolean running = bn.isServiceRunning(activity, SleepModeService.class);
        String[] items = new String[minutes.length + (running ? 1 : 0)];
        for (int i = 0; i < minutes.length; i++) {
            items[i] = activity.getString(R.string.sleepmode_Minutes, minutes[i]);
        }
        if (running) {
            items[minutes.length] = activity.getString(R.string.sleepmode_Off);
        }
        int theme = darkTheme ? androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert : androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert;
        new AlertDialog.Builder(activity, theme)
                .setTitle(R.string.sleepmode_Title)
                .setItems(items, (dialog, which) -> {
                    Intent service = new Intent(activity, SleepModeService.class);
                    if (which == minutes.length) {
                        activity.stopService(service);
                    } else {
                        activity.startService(service.putExtra("SleepTime", minutes[which]));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

/*
 * Helpers the Robolectric screen tests use to advance the paused main looper while real background
 * threads work, to reach the latest dialog, its list items and RecyclerView rows, and to find sent
 * broadcasts. Every helper that clicks idles the main looper afterwards, so posted work has run
 * before the caller asserts.
 */
package com.pelnovio.free.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the screen tests share: waiting, the image loader set up as Main does, dialogs and rows. */
public class ScreenTestSupport {

    /**
     * Polls up to 100 rounds, each sleeping 30 ms of real time and advancing the looper clock by
     * 30 ms. It gives up silently after about 3 s, which leaves callers to assert afterwards. The
     * final idle runs work that is already due even when the condition held at once.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void initImageLoader() {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(RuntimeEnvironment.getApplication()).threadPoolSize(1).build());
        }
    }

    /**
     * Idles first so that a dialog posted by an earlier step is shown. Returns null if no dialog
     * was shown, and fails on the cast if the latest dialog is not an AppCompat AlertDialog.
     */
    public static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String dialogTitle() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    public static void chooseItem(int which) {
        ListView items = dialog().getListView();
        shadowOf(items).performItemClick(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void clickRow(RecyclerView list, int position, boolean longClick) {
        // An unmeasured RecyclerView binds no rows and findViewHolderForAdapterPosition would
        // return null. A 1000 by 2000 pixel layout binds the first rows; a position beyond them
        // still yields null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        if (longClick) row.itemView.performLongClick();
        else row.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last broadcast with this action, or null. */
    public static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Scans from the end so the newest matching broadcast wins.
        for (int i = sent.size() - 1; i >= 0; i--) if (action.equals(sent.get(i).getAction())) return sent.get(i);
        return null;
    }

    public static String action(Activity activity, String name) {
        return activity.getPackageName() + ".receiver." + name;
    }
}

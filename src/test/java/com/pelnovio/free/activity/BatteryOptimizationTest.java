/*
 * Steps through the BatteryOptimization slides by pressing the visible Next button and collects
 * each slide's title. Then checks that the fifth button, Done, opens the system battery
 * optimization settings.
 */
package com.pelnovio.free.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnovio.free.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryOptimizationTest {

    @Test
    public void showsFiveSlidesAndDoneOpensTheBatterySettings() {
        BatteryOptimization activity = Robolectric.buildActivity(BatteryOptimization.class).setup().get();
        List<String> titles = new ArrayList<>();
        Button next = null;
        for (int i = 0; i < 5; i++) {
            // Takes the first fragment in the manager as the current slide.
            Fragment slide = activity.getSupportFragmentManager().getFragments().get(0);
            // A slide's title is the first child of its root view.
            titles.add(((TextView) ((ViewGroup) slide.getView()).getChildAt(0)).getText().toString());
            // The first four slides are left with Next, the fifth with Done.
            next = find(activity.getWindow().getDecorView(), i < 4 ? "Next" : "Done");
            next.performClick();
        }
        List<String> expected = new ArrayList<>();
        for (int id : new int[]{R.string.batteryoptimizations_Step1_Title, R.string.batteryoptimizations_Step2_Title,
                R.string.batteryoptimizations_Step3_Title, R.string.batteryoptimizations_Step4_Title, R.string.batteryoptimizations_Step5_Title}) {
            expected.add(activity.getString(id));
        }
        // The titles must match the five step strings, in order.
        assertEquals(expected, titles);
        // The settings screen is opened through an intent action, which Robolectric records rather
        // than opens.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Depth-first search of the view tree for the first visible Button with exactly this text;
     * returns null when there is none.
     */
    static Button find(View view, String text) {
        // Buttons with the same text that are not visible are skipped, so only one the user could
        // press is returned.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text) && view.getVisibility() == View.VISIBLE) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

/*
 * Opens the settings screen and clicks three switches. It checks what each switch writes to the
 * "DB" preference file, the toast shown and the permission requested.
 */
package com.pelnovio.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.SwitchPreferenceCompat;

import com.pelnovio.free.R;
import com.pelnovio.free.fragment.AppPreferencesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void theScreenShowsAndAChangedSwitchLandsInDbUnderItsKey() {
        AppPreferences activity = Robolectric.buildActivity(AppPreferences.class).setup().get();
        // The fragment is found in android.R.id.content, where AppPreferences placed it.
        AppPreferencesFragment fragment = (AppPreferencesFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // A non-null list view shows the fragment's views were created.
        assertNotNull(fragment.getListView());
        SharedPreferences db = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);

        SwitchPreferenceCompat darkTheme = fragment.findPreference("UseDarkTheme");
        darkTheme.performClick();
        // The value goes to the "DB" file rather than the default preferences file, and a toast
        // explains the change.
        assertTrue(db.getBoolean("UseDarkTheme", false));
        assertEquals(activity.getString(R.string.preferences_AppSettings_UseDarkTheme_Message), ShadowToast.getTextOfLatestToast());

        SwitchPreferenceCompat blockAds = fragment.findPreference("BlockAds");
        blockAds.performClick();
        // BlockAds starts on, so one click turns it off; reading with a default of true makes a
        // missing key fail too.
        assertFalse(db.getBoolean("BlockAds", true));
        // AutoStop follows the phone permission instead of storing a value.
        SwitchPreferenceCompat autoStop = fragment.findPreference("AutoStop");
        autoStop.performClick();
        // Robolectric does not grant the request, so the switch stays unchecked.
        assertFalse(autoStop.isChecked());
        assertEquals(android.Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}

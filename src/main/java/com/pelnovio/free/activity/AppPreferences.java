/*
 * Shows the settings screen by placing an AppPreferencesFragment in the activity's content view.
 */
package com.pelnovio.free.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnovio.free.fragment.AppPreferencesFragment;

/**
 * Hosts the settings screen.
 */
public class AppPreferences extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start adds the fragment. After recreation the fragment manager restores the
        // existing one, and replacing it again would throw that restored instance away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AppPreferencesFragment())
                    .commit();
        }
    }
}

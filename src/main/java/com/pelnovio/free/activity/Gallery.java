/*
 * Shows a three-tab screen (video, audio, files) whose pages come from TabPagerAdapter, applying
 * the shared dark-theme preference before the layout is inflated. The tabs and the ViewPager are
 * kept in step in both directions: page swipes move the tab indicator and tab taps set the pager's
 * current page. An information notice is shown each time the activity is created.
 */
package com.pelnovio.free.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import b.d.b.c.i.a.bn;
import app.browser.list.TabPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.pelnovio.free.R;

public class Gallery extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);

        // The theme has to be applied before setContentView to take effect.
        if(prefs.getBoolean("UseDarkTheme", false))
            setTheme(R.style.BlackTheme);

        setContentView(R.layout.activity_gallery);

        bn.setUpWindow(true, getWindow());

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Zero elevation removes the action bar shadow above the tab strip.
            actionBar.setElevation(0);
        }

        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        TabLayout.Tab tabVideo = tabLayout.newTab();
        tabVideo.setText(getString(R.string.gallery_VideoTab));
        tabLayout.addTab(tabVideo);

        TabLayout.Tab tabMusic = tabLayout.newTab();
        tabMusic.setText(getString(R.string.gallery_AudioTab));
        tabLayout.addTab(tabMusic);

        TabLayout.Tab tabFile = tabLayout.newTab();
        tabFile.setText(getString(R.string.gallery_FileTab));
        tabLayout.addTab(tabFile);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // The adapter receives the tab count, three here, so it matches the tabs added above.
        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        final ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        // A limit of 10 exceeds the three pages, so every page stays alive when switching tabs
        // instead of being destroyed and rebuilt.
        viewPager.setOffscreenPageLimit(10);
        // This listener moves the tab selection when the user swipes pages; the tab listener below
        // handles the opposite direction.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };

        tabLayout.addOnTabSelectedListener(onTabSelectedListener);

        // The notice has only an OK button and no callbacks.
        bn.showNotice(this, getString(R.string.gallery_Information_Title), getString(R.string.gallery_Information_Message), getString(android.R.string.ok), null, null, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back; super is still called afterwards.
        if(item.getItemId() == android.R.id.home)
            this.onBackPressed();

        return super.onOptionsItemSelected(item);
    }
}

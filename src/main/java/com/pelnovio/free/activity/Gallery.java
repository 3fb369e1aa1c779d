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

/**
 * Shows video, audio and file tabs over a ViewPager. The page count comes from the number of tabs
 * added here.
 */
public class Gallery extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);

        if(prefs.getBoolean("UseDarkTheme", false))
            setTheme(R.style.BlackTheme);

        setContentView(R.layout.activity_gallery);

        bn.N0(true, getWindow());

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0);
        }

        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        TabLayout.Tab tabVideo = tabLayout.h();
        tabVideo.a(getString(R.string.gallery_VideoTab));
        tabLayout.a(tabVideo, tabLayout.tabs.isEmpty());

        TabLayout.Tab tabMusic = tabLayout.h();
        tabMusic.a(getString(R.string.gallery_AudioTab));
        tabLayout.a(tabMusic, tabLayout.tabs.isEmpty());

        TabLayout.Tab tabFile = tabLayout.h();
        tabFile.a(getString(R.string.gallery_FileTab));
        tabLayout.a(tabFile, tabLayout.tabs.isEmpty());

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        final ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        // A limit of 10 is above the three pages, so every page stays loaded once created.
        viewPager.setOffscreenPageLimit(10);
        // Swipes update the selected tab through this listener. The listener below moves the pager
        // to the tab's position.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        TabLayout.d_2 onTabSelectedListener = new TabLayout.d_2() {
            @Override
            public void b(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.position);
            }

            @Override
            public void a(TabLayout.Tab tab) {

            }

            @Override
            public void c(TabLayout.Tab tab) {

            }
        };

        if(!tabLayout.selectedListeners.contains(onTabSelectedListener))
            tabLayout.selectedListeners.add(onTabSelectedListener);

        // This runs on every onCreate, including re-creation after a configuration change.
        bn.f(this, getString(R.string.gallery_Information_Title), getString(R.string.gallery_Information_Message), getString(android.R.string.ok), null, null, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home)
            this.onBackPressed();

        return super.onOptionsItemSelected(item);
    }
}

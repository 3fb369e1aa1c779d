package com.pelnovio.free.activity;

import static com.pelnovio.free.activity.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.cast.UrlUtils;
import app.cast.ui.FileListFragment;

import b.d.b.c.i.a.bn;

import com.connectsdk.device.ConnectableDevice;
import com.google.android.material.tabs.TabLayout;
import com.pelnovio.free.R;
import com.pelnovio.free.playertype.MainPlayer;
import com.pelnovio.free.service.CastCommunicationService;
import com.pelnovio.free.service.LocalMediaService;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @After
    public void forgetDevice() {
        CastCommunicationService.k = CastCommunicationService.connectedDevice = CastCommunicationService.connectableDevice = null;
    }

    @Test
    public void showsThreeTabsAndAFileRowPlaysAndCastsTheFile() throws Exception {
        initImageLoader();
        File movie = new File(Environment.getExternalStorageDirectory(), "trip.mp4");
        bn.M0(movie.getAbsolutePath(), "movie");
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        TabLayout tabs = gallery.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(gallery.getString(R.string.gallery_VideoTab), tabs.getTabAt(0).getText().toString());
        assertEquals(gallery.getString(R.string.gallery_AudioTab), tabs.getTabAt(1).getText().toString());
        assertEquals(gallery.getString(R.string.gallery_FileTab), tabs.getTabAt(2).getText().toString());
        tabs.getTabAt(2).select();
        waitFor(() -> true);

        FileListFragment files = null;
        for (Fragment fragment : gallery.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FileListFragment) files = (FileListFragment) fragment;
        }
        int row = -1;
        for (int i = 0; i < files.fileItems.size(); i++) if (files.fileItems.get(i).url.equals(movie.getAbsolutePath())) row = i;
        ListView list = files.getView().findViewById(R.id.fileList);

        shadowOf(list).performItemClick(row);
        chooseItem(0);
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(MainPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(movie.getAbsolutePath(), play.getStringExtra("MediaUrl"));

        ConnectableDevice tv = com.pelnovio.free.activity.PlaybackControllerTest.playingTv();
        shadowOf(list).performItemClick(row);
        chooseItem(2);
        assertEquals(LocalMediaService.class.getName(), shadowOf(gallery).getNextStartedService().getComponent().getClassName());
        waitFor(() -> false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("http://" + UrlUtils.getLocalIpAddress() + ":3489" + movie.getAbsolutePath(), tv.media.getUrl());
        assertTrue(tv.media.getImages().get(0).getUrl().endsWith(".jpg"));
    }
}

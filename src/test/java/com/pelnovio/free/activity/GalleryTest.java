/*
 * Checks the Gallery screen: its three tabs, the file tab's row menu for playing and casting a
 * file, row reuse in the file list, and that the video list does not grow when its fragment's view
 * is rebuilt. Casting relies on PlaybackControllerTest.playingTv, which puts a device into
 * CastCommunicationService's static fields. The @After method clears those fields so later tests
 * start with no device. MediaStoreWithOneFile answers the media store queries for the second test.
 */
package com.pelnovio.free.activity;

import static com.pelnovio.free.activity.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.cast.UrlUtils;
import app.cast.ui.FileListFragment;
import app.cast.ui.VideoListFragment;

import b.d.b.c.i.a.bn;

import com.connectsdk.device.ConnectableDevice;
import com.google.android.material.tabs.TabLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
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
        // The chained assignment nulls all three static fields at once. Static state persists
        // between tests run in the same JVM.
        CastCommunicationService.k = CastCommunicationService.connectedDevice = CastCommunicationService.connectableDevice = null;
    }

    @Test
    public void showsThreeTabsAndAFileRowPlaysAndCastsTheFile() throws Exception {
        initImageLoader();
        // The movie is written before the activity starts so that the file tab lists it.
        File movie = new File(Environment.getExternalStorageDirectory(), "trip.mp4");
        bn.writeTextFile(movie.getAbsolutePath(), "movie");
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        TabLayout tabs = gallery.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(gallery.getString(R.string.gallery_VideoTab), tabs.getTabAt(0).getText().toString());
        assertEquals(gallery.getString(R.string.gallery_AudioTab), tabs.getTabAt(1).getText().toString());
        assertEquals(gallery.getString(R.string.gallery_FileTab), tabs.getTabAt(2).getText().toString());
        // Selecting tab 2 brings up the FileListFragment that the loop below looks up among the
        // fragments.
        tabs.getTabAt(2).select();
        waitFor(() -> true);

        FileListFragment files = null;
        for (Fragment fragment : gallery.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FileListFragment) files = (FileListFragment) fragment;
        }
        int row = -1;
        // The row is found by path rather than position, because the list also holds other
        // entries, such as the folders used further down.
        for (int i = 0; i < files.fileItems.size(); i++) if (files.fileItems.get(i).url.equals(movie.getAbsolutePath())) row = i;
        ListView list = files.getView().findViewById(R.id.fileList);

        shadowOf(list).performItemClick(row);
        // Option 0 of the row dialog plays the file in MainPlayer with its absolute path as
        // MediaUrl.
        chooseItem(0);
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(MainPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(movie.getAbsolutePath(), play.getStringExtra("MediaUrl"));

        // playingTv connects a device and stores it in the cast service's static fields, so the
        // cast option below has a target.
        ConnectableDevice tv = com.pelnovio.free.activity.PlaybackControllerTest.playingTv();
        shadowOf(list).performItemClick(row);
        chooseItem(2);
        assertEquals(LocalMediaService.class.getName(), shadowOf(gallery).getNextStartedService().getComponent().getClassName());
        waitFor(() -> false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("http://" + UrlUtils.getLocalIpAddress() + ":3489" + movie.getAbsolutePath(), tv.media.getUrl());
        assertTrue(tv.media.getImages().get(0).getUrl().endsWith(".jpg"));

        // A row reused for a folder before the movie's thumbnail is made keeps the folder's icon.
        int folder = 0;
        while (files.fileItems.get(folder).type.equals("File")) folder++;
        // The movie row's view is passed as the convertView when building the folder row, as a
        // list does when recycling. The ImageLoader must then have no pending load tied to the
        // logo view, so no late thumbnail can land on the folder row.
        View reused = list.getAdapter().getView(folder, list.getAdapter().getView(row, null, list), list);
        waitFor(() -> false);
        assertNull(ImageLoader.getInstance().getLoadingUriForView((ImageView) reused.findViewById(R.id.FileLogo)));
    }

    /** The media store as the device's scanner fills it: one file in each table. */
    public static class MediaStoreWithOneFile extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query gets a fresh cursor with the caller's projection and the same single
            // path, whatever the URI or selection. Each table the screen asks therefore yields
            // exactly one row.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"/sdcard/Movies/trip.mp4"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void theVideoListHoldsEachFileOnceWhenItsViewIsMadeAgain() {
        initImageLoader();
        // Registering under MediaStore.AUTHORITY routes the Gallery's media store queries to
        // MediaStoreWithOneFile.
        Robolectric.buildContentProvider(MediaStoreWithOneFile.class).create(MediaStore.AUTHORITY);
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        VideoListFragment videos = null;
        for (Fragment fragment : gallery.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VideoListFragment) videos = (VideoListFragment) fragment;
        }
        assertEquals(1, videos.videoItems.size());

        // Detaching and reattaching rebuilds the fragment's view but keeps the same fragment and
        // its videoItems. The list must still hold one item rather than a second copy loaded on
        // top of the first.
        gallery.getSupportFragmentManager().beginTransaction().detach(videos).commitNow();
        gallery.getSupportFragmentManager().beginTransaction().attach(videos).commitNow();
        assertEquals(1, videos.videoItems.size());
    }
}

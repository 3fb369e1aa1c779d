/*
 * Builds two recording folders on disk, opens the Downloads screen over them, and drives its list
 * through search, play, rename and delete. The record helper must run before the activity is set
 * up, because the screen reads the folders when it starts. The test expects the newer folder at
 * row 0, so the last-modified times passed to record decide which row each step reaches.
 * Filtering, dialogs and deletion finish asynchronously, so each step waits on a condition before
 * asserting.
 */
package com.pelnovio.free.activity;

import static com.pelnovio.free.activity.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import b.d.b.c.i.a.bn;

import com.pelnovio.free.R;
import com.pelnovio.free.playertype.MainPlayer;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /** A record folder as the download service leaves it. */
    static File record(String folder, String name, long modified) throws Exception {
        String root = bn.getStoragePath(RuntimeEnvironment.getApplication());
        File dir = new File(bn.createDirectory(bn.createDirectory(root, "Records"), folder));
        // The media file name is the record name lowercased plus .mp4, so Beta becomes beta.mp4,
        // which the play assertion below checks against MediaUrl.
        File media = new File(dir, name.toLowerCase() + ".mp4");
        bn.writeTextFile(media.getAbsolutePath(), "media");
        // RecordNo is "no-" plus the folder, for example no-2000, and PlaylistFile is the media
        // path with the root prefix stripped by replace.
        bn.writeTextFile(dir + "/info.txt", new JSONObject().put("RecordNo", "no-" + folder).put("RecordName", name).put("Description", "Pelnovio")
                .put("RecordDate", "01 January 2026 10:00:00").put("PlaylistFile", media.getAbsolutePath().replace(root, "")).toString());
        // This is set after the files are written, because writing into the folder updates its
        // time. Setting it earlier would lose the value that orders the rows.
        dir.setLastModified(modified);
        return dir;
    }

    @Test
    public void listsRenamesRemovesAndActsOnTheRowShownDuringASearch() throws Exception {
        initImageLoader();
        // Alpha gets the later time, so once the search is cleared it is the row at 0.
        File alpha = record("1000", "Alpha", 2000000L);
        File beta = record("2000", "Beta", 1000000L);
        Downloads screen = Robolectric.buildActivity(Downloads.class).setup().get();
        ListView list = screen.findViewById(R.id.recordList);
        assertEquals(2, list.getAdapter().getCount());

        ((SearchView) shadowOf(screen).getOptionsMenu().findItem(R.id.action_Search).getActionView()).setQuery("Beta", false);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The adapter's filter is called directly with "a", which both names contain. This checks
        // that a shorter query after a longer one widens the list back to 2.
        screen.adapter.filter.filter("a");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
        screen.adapter.filter.filter("Beta");
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Row 0 of the filtered list is Beta, not Alpha, which sits at row 0 of the full list. The
        // dialog title and the play extras must therefore carry Beta's data.
        shadowOf(list).performItemClick(0);
        assertEquals("Beta", dialogTitle());
        chooseItem(0);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(beta, "beta.mp4").getAbsolutePath(), play.getStringExtra("MediaUrl"));
        assertEquals("no-2000", play.getStringExtra("MediaNo"));

        ((SearchView) shadowOf(screen).getOptionsMenu().findItem(R.id.action_Search).getActionView()).setQuery("", false);
        waitFor(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(0);
        // Option 7 opens the rename field. Its text is saved into info.txt's RecordName when the
        // positive button is pressed.
        chooseItem(7);
        ((EditText) dialog().findViewById(R.id.Rename)).setText("Gamma");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Gamma", new JSONObject(bn.readTextFile(alpha + "/info.txt")).getString("RecordName"));

        // Long-clicking row 1, the older Beta record, asks to delete it. After confirming, the
        // folder is removed in the background, and the screen then starts Downloads again.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !beta.exists());
        assertFalse(beta.exists());
        assertEquals(Downloads.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}

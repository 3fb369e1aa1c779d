/*
 * Runs the Bookmark screen end to end through its dialogs, list rows, sort menu and search. It
 * checks the JSON array saved under "BookmarkListJsonData" in the "DB" preferences and the
 * broadcast sent when a bookmark is opened. Dialog and row helpers come from ScreenTestSupport.
 * After each action, waitFor waits until the saved list reaches the expected state before anything
 * is asserted.
 */
package com.pelnovio.free.activity;

import static com.pelnovio.free.activity.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnovio.free.R;
import com.woxthebox.draglistview.DragListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    /**
     * Reads the saved list fresh on each call; an unset key reads as an empty array, and
     * unparsable JSON fails the test.
     */
    static JSONArray saved(Context context) {
        try {
            return new JSONArray(context.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("BookmarkListJsonData", "[]"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void addEditSearchSortDeleteAndOpenABookmark() throws Exception {
        // The title and URL in the start intent become what the add dialog saves.
        Intent start = new Intent().putExtra("WebTitle", "News").putExtra("WebUrl", "https://news.test/today");
        Bookmark screen = Robolectric.buildActivity(Bookmark.class, start).setup().get();
        SharedPreferences db = screen.getSharedPreferences("DB", Context.MODE_PRIVATE);

        screen.findViewById(R.id.addBookmark).performClick();
        assertEquals(screen.getString(R.string.bookmark_button_addBookmark), dialogTitle());
        // Accepting without edits saves the page from the start intent as the first bookmark.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> saved(screen).length() == 1);
        assertEquals("https://news.test/today", saved(screen).getJSONObject(0).getString("WebUrl"));
        assertEquals("News", saved(screen).getJSONObject(0).getString("BookmarkName"));

        screen.findViewById(R.id.newBookmark).performClick();
        ((EditText) dialog().findViewById(R.id.BookmarkName)).setText("Docs");
        ((EditText) dialog().findViewById(R.id.WebUrl)).setText("docs.test/start");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> saved(screen).length() == 2);
        assertEquals("http://docs.test/start", saved(screen).getJSONObject(1).getString("WebUrl"));

        RecyclerView rows = ((DragListView) screen.findViewById(R.id.bookmarkDragList)).getRecyclerView();
        // Row 1 holds Docs, the second bookmark saved.
        clickRow(rows, 1, true);
        // This choice opens the edit dialog, titled with the bookmark's current name.
        chooseItem(3);
        assertEquals("Docs", dialogTitle());
        ((EditText) dialog().findViewById(R.id.BookmarkName)).setText("Manual");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> saved(screen).toString().contains("Manual"));
        // Editing keeps the bookmark at position 1 and replaces only its name.
        assertEquals("Manual", saved(screen).getJSONObject(1).getString("BookmarkName"));

        // Sort mode turns dragging on and shows the done button; pressing that button turns
        // dragging off again.
        shadowOf(screen).clickMenuItem(R.id.action_Sort);
        assertTrue(((DragListView) screen.findViewById(R.id.bookmarkDragList)).isDragEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sortCompleted).getVisibility());
        screen.findViewById(R.id.sortCompleted).performClick();
        assertFalse(((DragListView) screen.findViewById(R.id.bookmarkDragList)).isDragEnabled());

        clickRow(rows, 0, true);
        // This choice on row 0 deletes News, leaving Manual first.
        chooseItem(5);
        waitFor(() -> saved(screen).length() == 1);
        assertEquals("Manual", saved(screen).getJSONObject(0).getString("BookmarkName"));
        screen.findViewById(R.id.addBookmark).performClick();
        // Adding the start-intent page again gives the search two bookmarks to filter.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> saved(screen).length() == 2);

        screen.searchItem.expandActionView();
        ((SearchView) screen.searchItem.getActionView()).setQuery("Manual", false);
        // The search filters the adapter's list by name, and only Manual matches.
        waitFor(() -> screen.adapter.bookmarks.size() == 1);
        assertEquals("Manual", screen.adapter.bookmarks.get(0).name);
        clickRow(rows, 0, false);
        // Opening the row broadcasts WebBrowserGo with the bookmark's URL and finishes the screen.
        assertEquals("http://docs.test/start", lastBroadcast(action(screen, "WebBrowserGo")).getStringExtra("WebUrl"));
        assertTrue(screen.isFinishing());
        // Searching and opening leave the saved list unchanged.
        assertEquals(2, saved(screen).length());
        assertTrue(db.contains("BookmarkListJsonData"));
    }

    @Test
    public void aShorterSearchFindsAgainWhatALongerOneLeftOut() throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < 3; i++) list.put(new JSONObject().put("BookmarkNo", "n" + i).put("BookmarkName", "Page " + i).put("Description", "d").put("BookmarkDate", "01 January 2026").put("WebUrl", "https://site.test/" + i));
        // commit writes synchronously, so the list is stored before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("DB", Context.MODE_PRIVATE).edit().putString("BookmarkListJsonData", list.toString()).commit();
        Bookmark screen = Robolectric.buildActivity(Bookmark.class).setup().get();
        // Runs the shared check that widening a query brings back rows a narrower one filtered
        // out.
        HistoryTest.narrowThenWiden(screen.adapter.getFilter(), screen.adapter::getItemCount);
    }
}

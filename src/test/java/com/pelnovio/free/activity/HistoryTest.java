/*
 * Drives the WebHistory and MediaHistory screens, each of which reads a JSON array from the "DB"
 * shared preferences under its own key. seed writes three entries under that key before a screen
 * is built, and saved reads the array back so a test can check what a delete left behind.
 * openDeleteAndDeleteAll and narrowThenWiden hold the steps the two screens share. Each test
 * passes in the screen class, list id, key and field prefix.
 */
package com.pelnovio.free.activity;

import static com.pelnovio.free.activity.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Filter;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnovio.free.R;
import com.woxthebox.draglistview.DragListView;

import java.util.function.IntSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** Three entries under the keys the screen reads, as the browser writes them. */
    static void seed(String key, String prefix) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < 3; i++) {
            list.put(new JSONObject().put(prefix + "No", "n" + i).put(prefix + "Name", "Page " + i).put("Description", "d" + i)
                    .put(prefix + "Date", "01 January 2026 10:0" + i + ":00").put("WebUrl", "https://site.test/" + i));
        }
        // commit writes synchronously, so the activity built right after this reads the seeded
        // list.
        RuntimeEnvironment.getApplication().getSharedPreferences("DB", Context.MODE_PRIVATE).edit().putString(key, list.toString()).commit();
    }

    static JSONArray saved(String key) throws Exception {
        // A missing key reads as an empty array rather than failing.
        return new JSONArray(RuntimeEnvironment.getApplication().getSharedPreferences("DB", Context.MODE_PRIVATE).getString(key, "[]"));
    }

    static void openDeleteAndDeleteAll(Class<? extends Activity> screenClass, int listId, String key, String prefix) throws Exception {
        seed(key, prefix);
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        RecyclerView rows = ((DragListView) screen.findViewById(listId)).getRecyclerView();
        // Option 4 on row 1 deletes entry n1. The stored array then has two entries, and index 1
        // holds the former entry 2.
        clickRow(rows, 1, true);
        chooseItem(4);
        // saved throws a checked Exception, so the condition catches it and reports false. The
        // wait keeps checking until the array has shrunk to two.
        waitFor(() -> { try { return saved(key).length() == 2; } catch (Exception e) { return false; } });
        assertEquals("https://site.test/2", saved(key).getJSONObject(1).getString("WebUrl"));

        // Row 1 is now the former entry 2. Clicking it opens that page by sending the WebBrowserGo
        // broadcast with its URL.
        clickRow(rows, 1, false);
        assertEquals("https://site.test/2", lastBroadcast(action(screen, "WebBrowserGo")).getStringExtra("WebUrl"));

        // A fresh activity reads back the two-entry list. Option 5, confirmed with the positive
        // button, empties the stored array.
        Activity again = Robolectric.buildActivity(screenClass).setup().get();
        clickRow(((DragListView) again.findViewById(listId)).getRecyclerView(), 0, true);
        chooseItem(5);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> { try { return saved(key).length() == 0; } catch (Exception e) { return false; } });
        assertEquals(0, saved(key).length());
    }

    /** A longer query, then a shorter one: the shorter finds again what the longer left out. */
    static void narrowThenWiden(Filter filter, IntSupplier shown) throws Exception {
        // "page 1" matches only Page 1. "page" must then match all three entries regardless of
        // case, which shows the filter searches the full list rather than the last result.
        filter.filter("page 1");
        waitFor(() -> shown.getAsInt() == 1);
        assertEquals(1, shown.getAsInt());
        filter.filter("page");
        waitFor(() -> shown.getAsInt() == 3);
        assertEquals(3, shown.getAsInt());
    }

    @Test
    public void aShorterSearchInEitherHistoryFindsAgainWhatALongerOneLeftOut() throws Exception {
        // Each screen is seeded just before it is built, since the two screens read different
        // keys.
        seed("WebHistoryListJsonData", "WebHistory");
        WebHistory web = Robolectric.buildActivity(WebHistory.class).setup().get();
        narrowThenWiden(web.adapter.getFilter(), web.adapter::getItemCount);
        seed("MediaHistoryListJsonData", "MediaHistory");
        MediaHistory media = Robolectric.buildActivity(MediaHistory.class).setup().get();
        narrowThenWiden(media.adapter.getFilter(), media.adapter::getItemCount);
    }

    @Test
    public void webHistoryOpensDeletesAndDeletesAll() throws Exception {
        openDeleteAndDeleteAll(WebHistory.class, R.id.webHistoryDragList, "WebHistoryListJsonData", "WebHistory");
    }

    @Test
    public void mediaHistoryOpensDeletesAndDeletesAll() throws Exception {
        openDeleteAndDeleteAll(MediaHistory.class, R.id.mediaHistoryDragList, "MediaHistoryListJsonData", "MediaHistory");
    }
}

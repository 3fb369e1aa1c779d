/*
 * Shows the saved browsing history as a list that can be filtered, reordered by dragging and
 * edited, and stores it back as a JSON array in shared preferences. onCreate reads the JSON into
 * two lists kept in step, mImageList of items and positionPairs of ids, and passes both to the
 * adapter; every delete removes the same index from both, while a drag reorders only mImageList.
 * Row taps and long presses reach the activity as broadcasts handled by onItemClick, and opening
 * an entry broadcasts its URL within the app's own package and closes the screen. Sort mode is
 * switched by setDragMode, and leaving it, like any delete, calls saveHistory, which serialises
 * the list on a background thread.
 */
package com.pelnovio.free.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import b.d.b.c.i.a.bn;
import app.browser.list.WebHistoryAdapter;
import app.browser.list.WebHistoryItem;

import com.pelnovio.free.R;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebHistory extends AppCompatActivity
{
    /**
     * Opened in onCreate on the "DB" file and used both for the theme flag and for the history
     * JSON.
     */
    public SharedPreferences preferences;
    public MenuItem searchMenuItem;
    /**
     * The current search text, kept so that deletes can reapply the same filter after the lists
     * change.
     */
    public String searchString = "";
    public MenuItem sortMenuItem;
    public Button sortDoneButton;
    public DragListView dragListView;
    public WebHistoryAdapter adapter;
    public TextView emptyView;
    /**
     * One entry per history item, at the same index as in mImageList; the id is the item's index
     * at load time and the string is always empty.
     */
    public ArrayList<Pair<Long, String>> positionPairs = new ArrayList<>();
    public List<WebHistoryItem> mImageList = new ArrayList<>();
    /**
     * Holds the JSON last read in onCreate or last written by saveHistory.
     */
    public String WebHistoryListJsonData;
    /**
     * Builds the floating copy of a row that follows the finger while it is dragged; its layout is
     * the same row layout the adapter inflates.
     */
    public static class HistoryDragItem extends DragItem
    {
        public boolean isDarkTheme;
        public HistoryDragItem(Context context, int layoutId, boolean isDarkTheme)
        {
            super(context, layoutId);
            this.isDarkTheme = isDarkTheme;
        }

        @Override
        public void onBindDragView(View clickedView, View dragView)
        {
            // The two image resources are read back from the views' tags, so the adapter must
            // store an int resource id as the tag of both image views, or the unboxing cast
            // throws.
            int DragLogo = (int) clickedView.findViewById(R.id.DragLogo).getTag();
            int HistoryLogo = (int) clickedView.findViewById(R.id.WebHistoryLogo).getTag();
            String HistoryNo = ((TextView)clickedView.findViewById(R.id.WebHistoryNo)).getText().toString();
            String HistoryName = ((TextView)clickedView.findViewById(R.id.WebHistoryName)).getText().toString();
            String HistoryDescription = ((TextView)clickedView.findViewById(R.id.Description)).getText().toString();
            String HistoryDate = ((TextView)clickedView.findViewById(R.id.WebHistoryDate)).getText().toString();
            String HistoryUrl = ((TextView)clickedView.findViewById(R.id.WebUrl)).getText().toString();

            ((ImageView)dragView.findViewById(R.id.DragLogo)).setImageResource(DragLogo);
            ((ImageView)dragView.findViewById(R.id.WebHistoryLogo)).setImageResource(HistoryLogo);
            ((TextView)dragView.findViewById(R.id.WebHistoryNo)).setText(HistoryNo);
            ((TextView)dragView.findViewById(R.id.WebHistoryName)).setText(HistoryName);
            ((TextView)dragView.findViewById(R.id.Description)).setText(HistoryDescription);
            ((TextView)dragView.findViewById(R.id.WebHistoryDate)).setText(HistoryDate);
            ((TextView)dragView.findViewById(R.id.WebUrl)).setText(HistoryUrl);
            // The drag view is inflated separately from the list, so it gets its background colour
            // here, dark or light to match the theme chosen in onCreate.
            if (isDarkTheme){ dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.colorDark)); }
            else { dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.colorLight)); }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("DB", MODE_PRIVATE);
        // The flag is also handed to the adapter and the drag item, so rows and the dragged copy
        // share the same colours.
        final boolean isDarkTheme = preferences.getBoolean("UseDarkTheme", false);
        // The theme has to be set before setContentView, because views take their styling when
        // they are inflated.
        if (isDarkTheme) setTheme(R.style.BlackTheme);
        setContentView(R.layout.activity_webhistory);
        bn.setUpWindow(true, getWindow());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The done button appears only in sort mode and ends it, which also saves the new order.
        sortDoneButton = findViewById(R.id.sortCompleted);
        sortDoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setDragMode(false);
            }
        });
        adapter = new WebHistoryAdapter(this, positionPairs, mImageList, R.layout.webhistorydraglistlistviewrow, R.id.DragLogo, false, isDarkTheme);
        dragListView = findViewById(R.id.webHistoryDragList);
        dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        dragListView.setAdapter(adapter, true);
        // Dragging is kept vertical, and it starts disabled; only setDragMode turns it on.
        dragListView.setCanDragHorizontally(false);
        dragListView.setCustomDragItem(new HistoryDragItem(this, R.layout.webhistorydraglistlistviewrow, isDarkTheme));
        dragListView.setDragEnabled(false);
        dragListView.setLayoutManager(new LinearLayoutManager(this));
        dragListView.setDragListListener(new DragListView.DragListListenerAdapter()
        {
            @Override
            public void onItemDragStarted(int position)
            {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition)
            {
                // Mirrors the drag in mImageList by shifting the items between the two positions
                // one step and putting the dragged item in the freed slot; dropping an item where
                // it started changes nothing.
                if (fromPosition != toPosition)
                {
                    // Moving index 1 to index 3 in [A,B,C,D] shifts C and D down and gives
                    // [A,C,D,B]; moving index 3 to 1 shifts B and C up and gives [A,D,B,C].
                    WebHistoryItem endItem = mImageList.get(fromPosition);
                    if (fromPosition > toPosition) {
                        for (int i = fromPosition; i > toPosition; i--) {
                            mImageList.set(i, mImageList.get(i - 1));
                        }
                    } else {
                        for (int i = fromPosition; i < toPosition; i++) {
                            mImageList.set(i, mImageList.get(i + 1));
                        }
                    }
                    mImageList.set(toPosition, endItem);
                }
            }
        });
        emptyView = findViewById(R.id.webHistoryDragListEmpty);

        // With nothing stored the default "[]" gives an empty list and shows the empty view.
        String HistoryListJsonData = preferences.getString("WebHistoryListJsonData", "[]");
        WebHistoryListJsonData = HistoryListJsonData;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getPackageName() + ".receiver.WebHistory");
        bn.registerNotExported(this, onItemClick, intentFilter);

        try { // Parse the saved JSON string and fill the list
            // Both lists are cleared first so a second parse cannot append duplicates to the ones
            // already handed to the adapter.
            positionPairs.clear();
            mImageList.clear();
            JSONArray jsonArray = new JSONArray(HistoryListJsonData);
            for(int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // getString throws if any of the five keys is missing; the catch below then stops
                // the loop, so items parsed before the bad one are kept and the rest are dropped.
                String WebHistoryNo = jsonObject.getString("WebHistoryNo");
                String WebHistoryName = jsonObject.getString("WebHistoryName");
                String Description = jsonObject.getString("Description");
                String WebHistoryDate = jsonObject.getString("WebHistoryDate");
                String WebUrl = jsonObject.getString("WebUrl");
                // Both lists are appended only after all five reads succeed, so they always end
                // with the same size.
                positionPairs.add(new Pair<>((long)i, ""));
                mImageList.add(new WebHistoryItem(WebHistoryNo, WebHistoryName, Description, WebHistoryDate, WebUrl));
            }
        } catch (Exception e) { e.printStackTrace(); }
        // The empty message is shown only when no item was loaded.
        if (positionPairs.size() > 0) { emptyView.setVisibility(View.GONE); }
        else { emptyView.setVisibility(View.VISIBLE); }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webhistory_menu, menu);
        sortMenuItem = menu.findItem(R.id.action_Sort);
        searchMenuItem = menu.findItem(R.id.action_Search);
        // While the search field is open the sort entry is hidden, so sort mode cannot start under
        // an active filter.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem)
            {
                sortMenuItem.setVisible(false);
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem)
            {
                sortMenuItem.setVisible(true);
                return true;
            }
        });
        SearchView searchView = (SearchView)searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query) { return false; }

            // Each keystroke resets the adapter's filter and filters again from scratch with the
            // full text.
            @Override
            public boolean onQueryTextChange(String newText) {
                searchString = newText;
                adapter.resetFilter();
                adapter.getFilter().filter(searchString);
                return false;
            }
        });
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered, so the exception is caught
        // to keep destroy from failing.
        try
        {
            unregisterReceiver(onItemClick);
        } catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * Receives row events as broadcasts: the "onItem" extra names the event and "position" gives
     * the row index in mImageList.
     */
    public BroadcastReceiver onItemClick = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String Action = intent.getStringExtra("onItem");
            // A missing position reads as 0, so an intent without it acts on the first item.
            int Position = intent.getIntExtra("position", 0);
            // Events without an action name or with a position past the end of the list are
            // ignored.
            if (Action != null && Position < mImageList.size())
            {
                switch (Action)
                {
                    case "Clicked":
                        final WebHistoryItem item = mImageList.get(Position);
                        // In sort mode a tap does nothing, so dragging a row cannot also open it.
                        if (!dragListView.isDragEnabled())
                        {
                            Intent i = new Intent();
                            i.setAction(getPackageName() + ".receiver.WebBrowserGo");
                            // Naming the own package limits the broadcast to this app.
                            i.setPackage(getPackageName());
                            i.putExtra("WebUrl", item.url);
                            sendBroadcast(i);
                            finish();
                        }
                        break;
                    case "LongClicked":
                        final WebHistoryItem longitem = mImageList.get(Position);
                        if (!dragListView.isDragEnabled())
                        {
                            // The order of these six labels must match the cases 0 to 5 in
                            // onItemMenuClick, since the dialog reports only the index of the
                            // chosen label.
                            final ArrayList<CharSequence> menuItemArray = new ArrayList<>();
                            menuItemArray.add(getString(R.string.bookmark_menu_Open));
                            menuItemArray.add(getString(R.string.bookmark_menu_Copy));
                            menuItemArray.add(getString(R.string.bookmark_menu_Share));
                            menuItemArray.add(getString(R.string.bookmark_menu_Sort));
                            menuItemArray.add(getString(R.string.bookmark_menu_Delete));
                            menuItemArray.add(getString(R.string.bookmark_menu_DeleteAll));
                            CharSequence[] menuItems = menuItemArray.toArray(new CharSequence[menuItemArray.size()]);
                            AlertDialog.Builder bookmarkMenuDialog = new AlertDialog.Builder(WebHistory.this);
                            bookmarkMenuDialog.setTitle(longitem.name);
                            // The item is captured here, so the menu acts on the entry that was
                            // long pressed even if the list changes before a choice is made.
                            bookmarkMenuDialog.setItems(menuItems, (dialog, which) -> onItemMenuClick(longitem, dialog, which));
                            AlertDialog alertDialog = bookmarkMenuDialog.create();
                            alertDialog.show();
                        }
                        break;
                }
            }
        }
    };

    public void onItemMenuClick(final WebHistoryItem clickedItem, DialogInterface dialog, int position) // The item menu (Open, Copy, Share, Sort, Delete, Delete All)
    {
        switch (position)
        {
            case 0: // Open
                Intent i = new Intent();
                i.setAction(getPackageName() + ".receiver.WebBrowserGo");
                i.setPackage(getPackageName());
                i.putExtra("WebUrl", clickedItem.url);
                sendBroadcast(i);
                finish();
                break;
            case 1: // Copy
                // When no clipboard service is returned, the copy is skipped with no message.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null)
                {
                    ClipData clip = ClipData.newPlainText("WebUrl", clickedItem.url);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(WebHistory.this, getString(R.string.bookmark_menu_Copy_Ok), Toast.LENGTH_SHORT).show();
                }
                break;
            case 2: // Share
                // The shared text is the name on the first line and the URL on the second.
                String shareText = clickedItem.name + "\n" + clickedItem.url;
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "WebUrl");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.bookmark_menu_Share)));
                break;
            case 3: // Sort
                setDragMode(true);
                break;
            case 4: // Delete
                final WebHistoryItem deletedItem = clickedItem;
                // The index is looked up again instead of reusing the broadcast position; if
                // indexOf finds no match, nothing is removed or saved.
                final int deletedPosition = mImageList.indexOf(deletedItem);
                if (deletedPosition > -1)
                {
                    // The same index is removed from both lists so they stay paired.
                    positionPairs.remove(deletedPosition);
                    mImageList.remove(deletedPosition);
                    adapter.resetFilter();
                    adapter.getFilter().filter(searchString);
                    saveHistory();
                }
                break;
            case 5: // Delete All
                // The lists are cleared and saved only if the confirm button is pressed; cancel
                // passes no listener and changes nothing.
                DialogInterface.OnClickListener yesButtonClick = (dialog1, which) ->
                {
                    positionPairs.clear();
                    mImageList.clear();
                    adapter.resetFilter();
                    adapter.getFilter().filter(searchString);
                    saveHistory();
                };
                bn.showDialog(WebHistory.this,
                        getString(R.string.bookmark_menu_DeleteAll),
                        getString(R.string.bookmark_menu_DeleteAll_Message),
                        getString(android.R.string.ok), yesButtonClick,
                        getString(android.R.string.cancel), null);
                break;
        }
    }

    /**
     * Serialises a copy of mImageList on a new thread, as the list changes on the UI thread
     * meanwhile, and stores it under the same key onCreate reads. An item that fails to serialise
     * is skipped, and the rest are still saved.
     */
    public final void saveHistory()
    {
        // The copy is taken on the calling thread, so the saved order is the list as it stood at
        // this call.
        List<WebHistoryItem> saved = new ArrayList<>(mImageList);
        new Thread(() -> {
            JSONArray json = new JSONArray();
            for (WebHistoryItem item : saved)
            {
                try {
                    JSONObject history = new JSONObject();
                    history.put("WebHistoryNo", item.getNumber());
                    history.put("WebHistoryName", item.getName());
                    history.put("Description", item.getDescription());
                    history.put("WebHistoryDate", item.getDate());
                    history.put("WebUrl", item.getUrl());

                    json.put(history);
                } catch (Exception e) {e.printStackTrace();}
            }
            // apply queues the disk write and returns at once, so the new JSON is in memory before
            // it reaches the file.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("WebHistoryListJsonData", json.toString()).apply();
            WebHistoryListJsonData = json.toString();
            // The empty view may only be touched on the UI thread, so the visibility update is
            // posted back there.
            runOnUiThread(() -> {
                if (positionPairs.size() > 0) { emptyView.setVisibility(View.GONE); }
                else { emptyView.setVisibility(View.VISIBLE); }
            });
        }).start();
    }

    public final void setDragMode(boolean enableDragging)
    {
        searchString = "";
        // Needs the options menu to exist, as searchMenuItem is set in onCreateOptionsMenu;
        // collapsing the search also runs the collapse listener, which shows the sort entry again.
        searchMenuItem.collapseActionView();
        if (enableDragging)
        {
            dragListView.setDragEnabled(true);
            searchMenuItem.setVisible(false);
            sortMenuItem.setVisible(true);
            adapter.showActions = true;
            sortDoneButton.setVisibility(View.VISIBLE);
        }
        else
        {
            dragListView.setDragEnabled(false);
            searchMenuItem.setVisible(true);
            adapter.showActions = false;
            sortDoneButton.setVisibility(View.GONE);
            // Leaving sort mode is the step that stores the order made by dragging.
            saveHistory();
        }
        // Rows are redrawn so they show or hide their drag handles to match showActions.
        adapter.notifyDataSetChanged();
        adapter.resetFilter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // The [Back] button
                onBackPressed();
                break;
            case R.id.action_Sort:
                // The sort entry toggles: it starts sort mode, or ends and saves it when dragging
                // is already on.
                if(dragListView.isDragEnabled())
                    setDragMode(false);
                else
                    setDragMode(true);
                break;
        }
        // The base call runs for every item, including the home button after onBackPressed has
        // handled it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // In sort mode, back and the toolbar home button leave sort mode and save instead of
        // closing the screen.
        if(dragListView.isDragEnabled())
            setDragMode(false);
        else
            finish();
    }
}

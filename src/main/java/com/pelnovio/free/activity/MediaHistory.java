/*
 * Shows the saved media history as a searchable list that can be reordered by dragging, and stores
 * it as a JSON array in the "DB" preferences file. onCreate loads that array into the parallel
 * lists itemIds and items, which the adapter displays and filters. actionReceiver handles row
 * events that arrive as broadcasts on the package name plus ".receiver.MediaHistory". The
 * long-press menu, drag sorting and deletions change items on the UI thread, and saveHistory then
 * writes a snapshot back on a background thread. Drag mode starts from the menu or the sort
 * toolbar item and ends through the done button, back or the same item, which saves.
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
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.browser.list.MediaEntry;
import app.browser.list.MediaHistoryAdapter;
import b.d.b.c.i.a.bn;

import com.pelnovio.free.R;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaHistory extends AppCompatActivity {

    /**
     * The "DB" preferences, opened in onCreate; they hold both the theme flag and the serialized
     * history.
     */
    public SharedPreferences preferences;

    /**
     * Current search text; setDragMode clears it, and the delete actions reapply it so the visible
     * list stays filtered after a change.
     */
    public String searchQuery = "";
    /**
     * One entry per loaded row, holding the load index and an empty string; both delete paths
     * remove from this list and from items together.
     */
    public ArrayList<Pair<Long, String>> itemIds = new ArrayList<Pair<Long, String>>();
    /**
     * History entries in display order; drag reordering permutes this list in place, and
     * saveHistory writes entries in this order.
     */
    public List<MediaEntry> items = new ArrayList<MediaEntry>();
    /**
     * Last JSON text read from or written to preferences; saveHistory sets it from its worker
     * thread.
     */
    public String jsonData;

    public DragListView dragList;
    public MediaHistoryAdapter adapter;

    public MenuItem searchItem;
    public MenuItem moreItem;
    public Button moreCompletedButton;

    public TextView emptyView;


    /**
     * The extras onItem ("Clicked" or "LongClicked") and position choose the action and the entry
     * it applies to.
     */
    public BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String onItem = intent.getStringExtra("onItem");
            int position = intent.getIntExtra("position", 0);
            MediaEntry item;

            // A missing event name, or a position at or past the end of items, is ignored;
            // position defaults to 0 when absent.
            if (onItem == null || position >= items.size()) {
                return;
            }

            switch (onItem) {
            case "Clicked" :
                item = items.get(position);
                // Taps do nothing in drag mode; otherwise the entry's type value is broadcast as
                // the URL to open, and this screen closes.
                if (!dragList.isDragEnabled()) {
                    Intent myIntent = new Intent();
                    myIntent.setAction(getPackageName() + ".receiver.WebBrowserGo");
                    myIntent.putExtra("WebUrl", item.type);
                    sendBroadcast(myIntent);
                    finish();
                }
                break;
            case "LongClicked" :
                item = items.get(position);
                if (!dragList.isDragEnabled()) {
                    // The order of these six labels fixes the which index handled in
                    // onItemMenuClick, from 0 for Open through 5 for Delete all; this local list
                    // hides the items field only inside this block.
                    ArrayList items = new ArrayList();
                    items.add(getString(R.string.bookmark_menu_Open));
                    items.add(getString(R.string.bookmark_menu_Copy));
                    items.add(getString(R.string.bookmark_menu_Share));
                    items.add(getString(R.string.bookmark_menu_Sort));
                    items.add(getString(R.string.bookmark_menu_Delete));
                    items.add(getString(R.string.bookmark_menu_DeleteAll));

                    CharSequence[] cs = (CharSequence[]) items.toArray(new CharSequence[items.size()]);

                    AlertDialog.Builder dialog = new AlertDialog.Builder(MediaHistory.this);
                    dialog.setTitle(item.name);
                    dialog.setItems(cs, (dialog1, which) -> onItemMenuClick(item, dialog1, which));

                    AlertDialog alertDialog = dialog.create();
                    alertDialog.show();
                }

                break;
            }

        }
    };


    /**
     * Carries out the long-press menu choice, where which is the index into the six labels built
     * in actionReceiver.
     */
    public void onItemMenuClick(MediaEntry item, DialogInterface dialog, int which) {

        switch (which) {
        case 0:
            Intent myIntent = new Intent();
            myIntent.setAction(getPackageName() + ".receiver.WebBrowserGo");
            myIntent.putExtra("WebUrl", item.type);
            sendBroadcast(myIntent);
            finish();
            break;
        case 1:
            // Copy puts the entry's type value on the clipboard under the label WebUrl and
            // confirms with a toast; if the service is unavailable, nothing happens.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if(clipboard != null) {
                ClipData clip = ClipData.newPlainText("WebUrl", item.type);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(MediaHistory.this, getString(R.string.bookmark_menu_Copy_Ok), Toast.LENGTH_SHORT).show();
            }
            break;
        case 2:
            // Share sends the name and the URL, on two lines, as plain text through a chooser.
            String shareBody = item.name + "\n" + item.type;
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "WebUrl");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.bookmark_menu_Share)));
            break;
        case 3:
            // Sort switches to drag mode so the user can reorder entries by hand.
            setDragMode(true);
            break;
        case 4:
            // The entry is found by equality at delete time instead of by the position it had when
            // the menu opened; -1 means it is no longer in the list, so nothing is removed.
            int itemsPosition = items.indexOf(item);
            if(itemsPosition > -1) {
                itemIds.remove(itemsPosition);
                items.remove(itemsPosition);
                // The adapter filter is reset and the current query is applied again, so the
                // displayed rows are rebuilt from the changed lists.
                adapter.resetFilter();
                adapter.getFilter().filter(searchQuery);
                saveHistory();
            }
            break;
        case 5:
            // Ask for confirmation before clearing the whole history
            DialogInterface.OnClickListener deleteAllListener = (deleteAllDialog, deleteAllWhich) -> {
                itemIds.clear();
                items.clear();
                adapter.resetFilter();
                adapter.getFilter().filter(searchQuery);
                saveHistory();
            };
            // Clearing runs only from the OK button; cancel has a null listener and leaves the
            // list unchanged.
            bn.showDialog(this, getString(R.string.bookmark_menu_DeleteAll),
                    getString(R.string.bookmark_menu_DeleteAll_Message),
                    getString(android.R.string.ok), deleteAllListener, getString(android.R.string.cancel),
                    null);
            break;
        }
    }


    /**
     * Turns a snapshot of items into JSON on a new thread and stores it under
     * MediaHistoryListJsonData. The key names match those that onCreate reads back; for example,
     * getPath is stored as Description. An entry that fails to serialize is left out, and its
     * stack trace is logged.
     */
    public final void saveHistory() {
        // The thread writes a copy, as the list changes on the UI thread meanwhile.
        List<MediaEntry> saved = new ArrayList<>(items);
        new Thread(() -> {
            JSONArray jsonItems = new JSONArray();

            for (MediaEntry item : saved) {
                try {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("MediaHistoryNo", item.getId());
                    jsonItem.put("MediaHistoryName", item.getName());
                    jsonItem.put("Description", item.getPath());
                    jsonItem.put("MediaHistoryDate", item.getUrl());
                    jsonItem.put("WebUrl", item.getType());

                    jsonItems.put(jsonItem);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // apply updates the in-memory preferences at once and writes them to disk
            // asynchronously.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("MediaHistoryListJsonData", jsonItems.toString());
            editor.apply();

            jsonData = jsonItems.toString();

            // The empty-state view is a widget, so its visibility changes on the UI thread; the
            // choice is based on the size of itemIds.
            runOnUiThread(() -> {
				if (itemIds.size() > 0) {
					emptyView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}
			});
        }).start();
    }

    /**
     * Switches between drag mode and normal mode. Both paths clear the search first, so dragging
     * works on the full, unfiltered list.
     */
    public final void setDragMode(boolean isDrag) {

	    searchQuery = "";
        // Collapsing the search view fires the collapse listener, which makes the sort item
        // visible again.
        searchItem.collapseActionView();

		if (isDrag) {
			dragList.setDragEnabled(true);
			// In drag mode the sort item stays visible as a way out, search is hidden, and
			// adapter.showActions is set for the rows.
			moreItem.setVisible(true);
			searchItem.setVisible(false);
			adapter.showActions = true;
			moreCompletedButton.setVisibility(View.VISIBLE);
		} else {
			dragList.setDragEnabled(false);
			searchItem.setVisible(true);
			adapter.showActions = false;
			moreCompletedButton.setVisibility(View.GONE);
			// The new order is saved here, on leaving drag mode, because onItemDragEnded changes
			// items only in memory.
			saveHistory();
		}

		// Rows are redrawn to reflect showActions, and the filter is reset to drop the cleared
		// query.
		adapter.notifyDataSetChanged();
		adapter.resetFilter();
    }


    /**
     * Back first leaves drag mode, which saves the order; only a second back closes the screen.
     */
    @Override
    public void onBackPressed() {

		if (dragList.isDragEnabled()) {
			setDragMode(false);
		} else {
			finish();
		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme has to be set before setContentView to take effect.
        preferences = getSharedPreferences("DB", Context.MODE_PRIVATE);
        boolean useDarkTheme = preferences.getBoolean("UseDarkTheme", false);

        if (useDarkTheme) {
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.activity_mediahistory);

        bn.setUpWindow(true, getWindow());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

	    moreCompletedButton = findViewById(R.id.sortCompleted);
	    // The done button ends drag mode, which also saves the new order.
	    moreCompletedButton.setOnClickListener(v -> setDragMode(false));


		
        // The adapter receives the itemIds and items lists, which this activity later edits in
        // place.
        adapter = new MediaHistoryAdapter(this, itemIds, items, R.layout.mediahistorydraglistlistviewrow, R.id.DragLogo, false, useDarkTheme);
        dragList = findViewById(R.id.mediaHistoryDragList);
        DragListView.DragListListener dragListListener = new DragListView.DragListListenerAdapter() {
            public void onItemDragStarted(int position) {
            }

            // Moves the dragged entry within items only. Entries between the two positions shift
            // one place toward fromPosition, and the dragged entry lands at toPosition. For
            // example, A B C D E dragged from 4 to 1 becomes A E B C D, and dragged from 1 to 3
            // becomes A C D B E.
            public void onItemDragEnded(int fromPosition, int toPosition) {
                if (fromPosition != toPosition) {
                    // Shift the entries between both positions, then drop the dragged one in place
                    MediaEntry itemsData = items.get(fromPosition);
                    if (fromPosition > toPosition) {
                        int i = fromPosition;
                        while(i > toPosition) {
                            items.set(i, items.get(i - 1));
                            --i;
                        }
                    } else {
                        for(int i = fromPosition; i < toPosition; ++i) {
                            items.set(i, items.get(i + 1));
                        }
                    }

                    items.set(toPosition, itemsData);
                }

            }
        };
        dragList.getRecyclerView().setVerticalScrollBarEnabled(true);
        dragList.setAdapter(adapter, true);
        dragList.setCanDragHorizontally(false);
        dragList.setCustomDragItem(new MediaHistoryDragItem(this, R.layout.mediahistorydraglistlistviewrow, useDarkTheme));
        // Dragging stays off until setDragMode(true) is called.
        dragList.setDragEnabled(false);
        dragList.setLayoutManager(new LinearLayoutManager(this));
        dragList.setDragListListener(dragListListener);
        emptyView = findViewById(R.id.mediaHistoryDragListEmpty);

        // The stored history, or an empty array when nothing has been saved yet.
        jsonData = preferences.getString("MediaHistoryListJsonData", "[]");


        IntentFilter myfilter = new IntentFilter();
        myfilter.addAction(getPackageName() + ".receiver.MediaHistory");
        // Registered before loading so that row events can be handled; it is unregistered in
        // onDestroy.
        registerReceiver(actionReceiver, myfilter);

        try {
            itemIds.clear();
            items.clear();

            JSONArray jsonItems  = new JSONArray(jsonData);

            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject jsonItem  = jsonItems.getJSONObject(i);

                // Each id is the load index paired with an empty string. A missing key or
                // malformed JSON jumps to the catch, which stops loading at that entry and only
                // logs the error.
                itemIds.add(new Pair<>((long) i, ""));
                items.add(new MediaEntry(jsonItem.getString("MediaHistoryNo"), jsonItem.getString("MediaHistoryName"),
                        jsonItem.getString("Description"), jsonItem.getString("MediaHistoryDate"), jsonItem.getString("WebUrl")));
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // The empty view is shown when nothing was loaded.
        if (itemIds.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.mediahistory_menu, menu);

        // References to the sort and search items are kept because setDragMode and the listeners
        // below change their visibility.
        moreItem = menu.findItem(R.id.action_Sort);
        searchItem = menu.findItem(R.id.action_Search);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            // While a search is open, the sort item is hidden, so drag mode cannot start over a
            // filtered list.
            public boolean onMenuItemActionExpand(MenuItem item) {
                moreItem.setVisible(false);
                return true;
            }

            public boolean onMenuItemActionCollapse(MenuItem item) {
                moreItem.setVisible(true);
                return true;
            }
        });

        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            // Each change in the text resets the adapter filter and filters by the new text;
            // returning false leaves the default handling in place.
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                adapter.resetFilter();
                adapter.getFilter().filter(searchQuery);
                return false;
            }
        });

        return true;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        try {
            // A failure to unregister is only logged.
            unregisterReceiver(actionReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

	    // The toolbar up arrow acts like back, so it also leaves drag mode first.
	    case android.R.id.home:
            onBackPressed();
            break;
        // The sort item switches drag mode on or off, depending on its current state.
        case R.id.action_Sort:

				if (dragList.isDragEnabled()) {
					setDragMode(false);
				} else {
					setDragMode(true);
				}

            break;
        }

        return super.onOptionsItemSelected(item);
    }
    
    
    /**
     * Builds the floating row shown during a drag by copying the pressed row's images and texts,
     * with a background color chosen by the theme flag.
     */
    public static class MediaHistoryDragItem extends DragItem {

        public boolean useDarkTheme;

        public MediaHistoryDragItem(Context context, int layoutId, boolean useDarkTheme) {
            super(context, layoutId);
            this.useDarkTheme = useDarkTheme;
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {

            // The logo views carry their drawable resource ids as Integer tags, which are read
            // here so the drag view draws the same images.
            int historyLogo = (int) clickedView.findViewById(R.id.MediaHistoryLogo).getTag();
            int dragLogo = (int) clickedView.findViewById(R.id.DragLogo).getTag();

            String mediaHistoryNo = ((TextView) clickedView.findViewById(R.id.MediaHistoryNo)).getText().toString();
            String mediaHistoryName = ((TextView) clickedView.findViewById(R.id.MediaHistoryName)).getText().toString();
            String description = ((TextView) clickedView.findViewById(R.id.Description)).getText().toString();
            String mediaHistoryDate = ((TextView) clickedView.findViewById(R.id.MediaHistoryDate)).getText().toString();
            String webUrl = ((TextView) clickedView.findViewById(R.id.WebUrl)).getText().toString();

            ((ImageView)dragView.findViewById(R.id.DragLogo)).setImageResource(dragLogo);
            ((ImageView)dragView.findViewById(R.id.MediaHistoryLogo)).setImageResource(historyLogo);

            ((TextView)dragView.findViewById(R.id.MediaHistoryNo)).setText(mediaHistoryNo);
            ((TextView)dragView.findViewById(R.id.MediaHistoryName)).setText(mediaHistoryName);
            ((TextView)dragView.findViewById(R.id.Description)).setText(description);
            ((TextView)dragView.findViewById(R.id.MediaHistoryDate)).setText(mediaHistoryDate);
            ((TextView)dragView.findViewById(R.id.WebUrl)).setText(webUrl);

            if (this.useDarkTheme) {
                dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.colorDark));
            } else {
                dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.colorLight));
            }

        }
    }
}

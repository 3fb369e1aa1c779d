/*
 * An activity that shows web bookmarks stored as a JSON array string in shared preferences. The
 * user can search, drag to reorder, add, edit, copy, share and delete them, and each change writes
 * the whole list back through saveBookmarks. The keys and bookmarks lists are filled, grown and
 * shrunk together, and the adapter reads both for display and filtering. Row taps arrive as
 * broadcasts at clickReceiver, which either opens the URL or shows a menu handled by
 * runMenuAction. setSortMode switches dragging on and off, and the add/edit dialog leaves its
 * EditTexts in fields that saveBookmark reads when OK is pressed.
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
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import app.shared.base.support.internal.util.CommonUtils;
import app.browser.list.BookmarkAdapter;
import app.browser.list.BookmarkItem;
import app.browser.core.util.BrowserUtils;

import b.d.b.c.i.a.bn;

import com.pelnovio.free.R;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bookmark extends AppCompatActivity {
	/**
	 * The "DB" preferences hold both the "UseDarkTheme" flag and the bookmark JSON under
	 * "BookmarkListJsonData".
	 */
	public SharedPreferences preferences;
	public boolean useDarkTheme;
	
	public LinearLayout eventButtonLayout;
	public DragListView dragListView;
	public BookmarkAdapter adapter;
	public Button sortCompletedButton;
	public MenuItem searchItem;
	public MenuItem sortItem;
	public TextView emptyView;
	
// 검색어에 따른 리스트 필터링을 위한 변수
	public String searchQuery = "";
	
	/**
	 * Holds one pair per bookmark, added and removed at the same index as bookmarks so the two
	 * lists stay the same length. The Long is the list size when the pair was made, and the string
	 * is always empty.
	 */
	public ArrayList<Pair<Long, String>> keys = new ArrayList<>();
	public List<BookmarkItem> bookmarks = new ArrayList<>();
	/**
	 * Holds the JSON text last read in onCreate or last written by saveBookmarks.
	 */
	public String jsonData;

// Bookmark Dialog Control Variables
	public EditText numberEditText = null;
	/**
	 * These fields are reassigned each time showBookmarkDialog opens, so saveBookmark always reads
	 * the most recently shown dialog.
	 */
	public EditText nameEditText = null;
	public EditText descriptionEditText = null;
	public EditText dateEditText = null;
	public EditText urlEditText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Mode 0 is private to the app. The theme is chosen before setContentView so that the
		// inflated views pick up the dark style.
		preferences = getSharedPreferences("DB", 0);
		useDarkTheme = this.preferences.getBoolean("UseDarkTheme", false);
		if (useDarkTheme)
			setTheme(R.style.BlackTheme);
		setContentView(R.layout.activity_bookmark);
		CommonUtils.setupWindow(true, getWindow());
// 타이틀 바 설정
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setHomeButtonEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
		}

		Intent intent = this.getIntent();
// 넘어온 웹 정보, 넘어오지 않았으면 null
		String webTitle = intent.getStringExtra("WebTitle");
		// Either extra may be null when the activity is started without a current page.
		// addBookmark then finds no match, because equals(null) is false.
		String webUrl = intent.getStringExtra("WebUrl");

// 수평버튼 레이아웃
		eventButtonLayout = (LinearLayout) findViewById(R.id.eventButtonLayout);
		sortCompletedButton = (Button) findViewById(R.id.sortCompleted);
		// Finishing a sort goes through setSortMode(false), which also saves the new order.
		sortCompletedButton.setOnClickListener(v -> setSortMode(false));
// 북마크 드래그 리스트에 연결할 어댑터 설정
		int listLayoutResId = R.layout.bookmarkdraglistlistviewrow;
		int dragItemId = R.id.DragLogo;
		adapter = new BookmarkAdapter(this,  keys, bookmarks, listLayoutResId, dragItemId, false, useDarkTheme);
// 북마크 드래그 리스트 설정 & 어댑터 설정
		dragListView = (DragListView) findViewById(R.id.bookmarkDragList);
		dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
		dragListView.setAdapter(adapter, true);
		dragListView.setCanDragHorizontally(false);
		dragListView.setCustomDragItem(new BookmarkDragItem(this, listLayoutResId, useDarkTheme));
		// Dragging stays off until sort mode turns it on, so normal taps and long presses reach
		// the rows.
		dragListView.setDragEnabled(false);
		dragListView.setLayoutManager(new LinearLayoutManager(this));

		dragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
			@Override
			public void onItemDragStarted(int position) {
			}
			
			@Override
			public void onItemDragEnded(int fromPosition, int toPosition) {
// 이동된 항목에 맞춰 리스트 순서 변경
				if (fromPosition != toPosition) {
					// Moves the item by shifting the ones in between, then writes it into the gap.
					// From 1 to 3 on [A,B,C,D], C and D each move up one and B lands at 3, giving
					// [A,C,D,B]. Only bookmarks is reordered here, and the order reaches storage
					// when sort mode ends.
					BookmarkItem item = bookmarks.get(fromPosition);
					if (fromPosition > toPosition) {
						int p = fromPosition; // 분실 방지용 포지션 별도 저장
						// The test uses p before the decrement and the body uses it after. From 3
						// to 1 on [A,B,C,D], index 3 gets C, index 2 gets B, then index 1 gets D,
						// giving [A,D,B,C].
						while (toPosition < p--) // 앞쪽으로 드래그: 사이 항목을 한 칸씩 뒤로 이동
							bookmarks.set(p+1, bookmarks.get(p));
					}
					else {
						int p = fromPosition;
						while(p < toPosition) // 뒤쪽으로 드래그: 사이 항목을 한 칸씩 앞으로 이동
							bookmarks.set(p, bookmarks.get(++p));
					}
					bookmarks.set(toPosition, item);
				}
			}
		});

// 등록된 북마크가 없을 때 보여 줄 메시지
		emptyView = (TextView) findViewById(R.id.bookmarkDragListEmpty);
// Bookmark BookmarkAdd: 현재 사용중인 페이지를 추가하기 위한 버튼과 새로 추가하기 위한 버튼
// 현재 사용중인 페이지를 추가하기 위한 버튼의 이벤트 리스너 설정
// 추가된 페이지가 이미 있으면 중복 사용할 것인지 여부를 물어 보기 위함
		Button button = (Button) findViewById(R.id.addBookmark);
		button.setOnClickListener(v -> addBookmark(webUrl, webTitle, v));
// 북마크를 새로 만들어 추가하기 위한 버튼의 이벤트 리스너 설정
		button = (Button) findViewById(R.id.newBookmark);
		button.setOnClickListener(v -> showBookmarkDialog(this, getString(R.string.bookmark_button_newBookmark), "", "", -1));

		// The "[]" default makes the first run parse to an empty list.
		jsonData = this.preferences.getString("BookmarkListJsonData", "[]");
// 리스트 항목의 클릭 이벤트를 받을 broadcast receiver 설정
		IntentFilter intentFilter = new IntentFilter();
		// clickReceiver expects this action to carry the extras "onItem" and "position".
		intentFilter.addAction(getPackageName() + ".receiver.Bookmark");
		bn.registerNotExported(this, clickReceiver, intentFilter);

// SharedPreferences에서 가져온 JSONArray String을 북마크 리스트로 변환
		try {
			// Both lists are cleared so they are filled in step. If an object lacks a key,
			// getString throws and the loop stops, keeping only the entries parsed before it.
			keys.clear(); bookmarks.clear();
			JSONArray jsonArray = new JSONArray(this.jsonData);

			for (int n = 0; n < jsonArray.length(); n++) {
				JSONObject jsonObject = jsonArray.getJSONObject(n);
				keys.add(new Pair<>((long) n, ""));
				bookmarks.add(new BookmarkItem(jsonObject.getString("BookmarkNo"), jsonObject.getString("BookmarkName"),
						jsonObject.getString("Description"), jsonObject.getString("BookmarkDate"), jsonObject.getString("WebUrl")));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
// 등록된 북마크가 없으면 "등록된 북마크가 없습니다"메시지를 보여 주고 있으면 리스트만 보여 준다
		if (this.keys.size() > 0) {
			// The message shows only when nothing was loaded.
			emptyView.setVisibility(View.GONE);
		}
		else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.bookmark_menu, menu);

		// setSortMode uses both of these fields, so it depends on this menu already existing.
		sortItem = menu.findItem(R.id.action_Sort);
		searchItem = menu.findItem(R.id.action_Search);
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			public boolean onMenuItemActionCollapse(MenuItem item) {
// Do something when collapsed
				sortItem.setVisible(true);
				return true; // Return true to collapse action view
			}

			public boolean onMenuItemActionExpand(MenuItem item) {
// Do something when expanded
				sortItem.setVisible(false);
				return true; // Return true to expand action view
			}
		});
// 검색어 변경에 따라 리스트 필터링
		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// The query is kept so that the refreshes after editing, deleting or saving
				// reapply the same filter.
				searchQuery = newText ;
				adapter.resetFilter();
				adapter.getFilter().filter(searchQuery);
				return false;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_Sort:
			// The sort item toggles sort mode on and off.
			if (dragListView.isDragEnabled())
				setSortMode(false);
			else
				setSortMode(true);
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// While sorting, back leaves sort mode (which saves) instead of closing the screen.
		if (dragListView.isDragEnabled())
			setSortMode(false);
		else
			finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, and that is caught here.
			unregisterReceiver(clickReceiver);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

// broadcast로 부터 받은 리스트 항목의 클릭 이벤트 관련 변수
	public BroadcastReceiver clickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String buttonName = intent.getStringExtra("onItem");
			// A missing position defaults to 0. A missing action name or an out-of-range index is
			// ignored.
			int index = intent.getIntExtra("position", 0);
			if (buttonName == null || index < 0 || index >= bookmarks.size())
				return;
			
			BookmarkItem item;
			switch (buttonName) {
			case "Clicked":
				item = bookmarks.get(index);
				// Taps do nothing while dragging is enabled, so reordering never opens a page.
				if (!dragListView.isDragEnabled()) {
					Intent goIntent = new Intent();
					goIntent.setAction(getPackageName() + ".receiver.WebBrowserGo");
					goIntent.putExtra("WebUrl", item.url);
					sendBroadcast(goIntent);
					finish();
				}
				break;
			case "LongClicked":
				// The menu order must match the "which" cases in runMenuAction: open 0, copy 1,
				// share 2, edit 3, sort 4, delete 5.
				final BookmarkItem selected = bookmarks.get(index);
				if (!dragListView.isDragEnabled()) {
// 북마크 항목의 메뉴 표시
					ArrayList<CharSequence> menuList = new ArrayList<>();
					menuList.add(getString(R.string.bookmark_menu_Open));
					menuList.add(getString(R.string.bookmark_menu_Copy));
					menuList.add(getString(R.string.bookmark_menu_Share));
					menuList.add(getString(R.string.bookmark_menu_Edit));
					menuList.add(getString(R.string.bookmark_menu_Sort));
					menuList.add(getString(R.string.bookmark_menu_Delete));

					CharSequence[] items = menuList.toArray(new CharSequence[menuList.size()]);
					AlertDialog.Builder builder = new AlertDialog.Builder(Bookmark.this);
					builder.setTitle(selected.name);
					builder.setItems(items, (dialog, which) -> runMenuAction(selected, dialog, which));
					builder.create().show();
				}
				break;
			}
		}
	};

	/**
	 * Builds the floating view shown during a drag by copying the text and icons of the pressed
	 * row.
	 */
	public static class BookmarkDragItem extends DragItem {
		public boolean isDark;
		
		public BookmarkDragItem(Context context, int layoutId, boolean useDarkTheme) {
			super(context, layoutId);
			isDark = useDarkTheme;
		}

		@Override
		public void onBindDragView(View clickedView, View dragView) {
			// The row views must carry Integer drawable resource ids as tags on DragLogo and
			// BookmarkLogo, or these casts throw.
			int DragLogoTag = (Integer) clickedView.findViewById(R.id.DragLogo).getTag();
			int BookmarkLogoTag = (Integer) clickedView.findViewById(R.id.BookmarkLogo).getTag();

			String BookmarkNo = ((TextView) clickedView.findViewById(R.id.BookmarkNo)).getText().toString();
			String BookmarkName = ((TextView) clickedView.findViewById(R.id.BookmarkName)).getText().toString();
			String BookmarkDescription = ((TextView) clickedView.findViewById(R.id.Description)).getText().toString();
			String BookmarkDate = ((TextView) clickedView.findViewById(R.id.BookmarkDate)).getText().toString();
			String WebUrl = ((TextView) clickedView.findViewById(R.id.WebUrl)).getText().toString();

			((ImageView) dragView.findViewById(R.id.DragLogo)).setImageResource(DragLogoTag);	//드래그버튼 아이콘
			((ImageView) dragView.findViewById(R.id.BookmarkLogo)).setImageResource(BookmarkLogoTag);
	
			((TextView) dragView.findViewById(R.id.BookmarkNo)).setText(BookmarkNo);
			((TextView) dragView.findViewById(R.id.BookmarkName)).setText(BookmarkName);
			((TextView) dragView.findViewById(R.id.Description)).setText(BookmarkDescription);
			((TextView) dragView.findViewById(R.id.BookmarkDate)).setText(BookmarkDate);
			((TextView) dragView.findViewById(R.id.WebUrl)).setText(WebUrl);
	
			// The background follows the theme so the dragged copy matches the list rows.
			if (isDark)
				dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.colorDark));
			else
				dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.colorLight));
		}
	}
	
// Helper function for Bookmark Control
	public void runMenuAction(BookmarkItem item, DialogInterface dialogInterface, int which) {
		// The index is found in the full bookmarks list, not in the filtered view. It is -1 when
		// the item is no longer present, and then edit and delete do nothing.
		int index = bookmarks.indexOf(item);
		switch (which) {
		case 0:
			Intent goIntent = new Intent();
			goIntent.setAction(getPackageName() + ".receiver.WebBrowserGo");
			goIntent.putExtra("WebUrl", item.url);
			sendBroadcast(goIntent);
			finish();
			break;
		case 1:
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				ClipData clip = ClipData.newPlainText("WebUrl", item.url);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(Bookmark.this, getString(R.string.bookmark_menu_Copy_Ok), Toast.LENGTH_SHORT).show();
			}
			break;
		case 2:
			String asText = item.name + "\n" + item.url;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			String extraSubject = "WebUrl";
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, extraSubject);
			shareIntent.putExtra(Intent.EXTRA_TEXT, asText);
			Intent shareIntentChooser = Intent.createChooser(shareIntent, getResources().getString(R.string.bookmark_menu_Share));
			startActivity(shareIntentChooser);
			break;
		case 3:
			// Editing uses the item's name as the dialog title, and the fields are filled from the
			// entry at index.
			if (index > -1)
				showBookmarkDialog(this, item.name, "", "", index);
			break;
		case 4:
			setSortMode(true);
			break;
		case 5:
			if (index > -1) {
				// Removing at the same index from both lists keeps them the same length. The
				// filter is then rebuilt and the list saved.
				keys.remove(index);
				bookmarks.remove(index);
				adapter.resetFilter();
				adapter.getFilter().filter(searchQuery);
				saveBookmarks();
			}
			break;
		}
	}

	/**
	 * With index -1 the dialog adds a new entry, pre-filled with a date-based number, the given
	 * name and url, and today's date. With index 0 or more it edits that entry, and the name and
	 * url arguments are ignored.
	 */
	public final void showBookmarkDialog(Context context, String dialogTitle, String name, String url, final int index) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(dialogTitle);
			builder.setView(R.layout.dialog_bookmark);
			builder.setCancelable(true);
			builder.setPositiveButton(android.R.string.ok, (dialog, which) -> saveBookmark(index, dialog, which));
			builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
// Action to cancel dialog
			});
			AlertDialog dialog = builder.create();
			dialog.show();
// Find Dialog Control
			numberEditText = (EditText) dialog.findViewById(R.id.BookmarkNo);
			nameEditText = (EditText) dialog.findViewById(R.id.BookmarkName);
			descriptionEditText = (EditText) dialog.findViewById(R.id.Description);
			dateEditText = (EditText) dialog.findViewById(R.id.BookmarkDate);
			urlEditText = (EditText) dialog.findViewById(R.id.WebUrl);
			
			// Only the name, description and URL fields get the dark background, while the number
			// and date fields keep their default look.
			if (useDarkTheme) {
				nameEditText.setBackground(ContextCompat.getDrawable(context, R.drawable.buttonshape_dark));
				descriptionEditText.setBackground(ContextCompat.getDrawable(context, R.drawable.buttonshape_dark));
				urlEditText.setBackground(ContextCompat.getDrawable(context, R.drawable.buttonshape_dark));
			}

			// The date is read once, so a new entry's number and date come from the same instant.
			String date = BrowserUtils.currentDate();
			if (index >= 0) {
				numberEditText.setText(bookmarks.get(index).number);
				nameEditText.setText(bookmarks.get(index).name);
				descriptionEditText.setText(bookmarks.get(index).description);
				dateEditText.setText(bookmarks.get(index).date);
				urlEditText.setText(bookmarks.get(index).url);
			}
			else {
// dialog를 띄울 때 추가하고자 하는 index가 넘어 오지 않으면 기본값으로 설정
				numberEditText.setText(CommonUtils.bookmarkNoFromDate(date)) ;
				nameEditText.setText(name);
				descriptionEditText.setText("");
				dateEditText.setText(date);
				urlEditText.setText(url);
			}
		}
		catch (WindowManager.BadTokenException badToken) {
// Catch Exception while displaying custom dialog:
			badToken.printStackTrace();
		}
		Log.i("dialogTitle", dialogTitle);
	}
	
	public void saveBookmark(int index, DialogInterface dialogInterface, int which) {
		String number = numberEditText.getText().toString().trim();
		String name = nameEditText.getText().toString().trim();
		String description = descriptionEditText.getText().toString().trim();
		String date = dateEditText.getText().toString().trim();
		String url = urlEditText.getText().toString().trim();
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;

		// If either check rejects the URL, the dialog closes with no change and no message.
		if (URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches()) {
			if (index >= 0) {
				bookmarks.get(index).number = number;
				bookmarks.get(index).name = name;
				bookmarks.get(index).description = description;
				bookmarks.get(index).date = date;
				bookmarks.get(index).url = url;
			}
			else {
				// The new key is the current size, so a fourth bookmark gets key 3.
				keys.add(new Pair<>((long) keys.size(), ""));
				bookmarks.add(new BookmarkItem(number, name, description, date, url));
			}
			adapter.resetFilter();
			adapter.getFilter().filter(searchQuery);
			saveBookmarks();
		}
	}

// 현재 사용중인 페이지를 추가하기 위한 버튼을 누르면...
// 추가된 페이지가 이미 있으면 중복 사용할 것인지 여부를 물어 보기 위함
	public void addBookmark(String webUrl, String webTitle, View view) {
		// The loop keeps the last matching position, and index is only tested as a found flag.
		int index = -1; int i = 0;
		for (BookmarkItem item : bookmarks) {
			if (item.url.equals(webUrl))
				index = i;
			i++;
		}
		
		// A URL that is already saved asks for confirmation first. Pressing OK opens the same add
		// dialog, so the duplicate is allowed.
		if (index >= 0)
			CommonUtils.showConfirmDialog(Bookmark.this, webTitle, getString(R.string.bookmark_Exists), getString(android.R.string.ok),
					(dialog, which) -> showBookmarkDialog(this, getString(R.string.bookmark_button_addBookmark), webTitle, webUrl, -1),
					getString(android.R.string.cancel), null);
		else {
			showBookmarkDialog(this, getString(R.string.bookmark_button_addBookmark), webTitle, webUrl, -1);
		}
	}
	
	public final void saveBookmarks() {
		// Building the JSON and writing the preferences run off the UI thread. The keys written
		// here must match the keys onCreate reads. The thread writes a copy, as the list changes
		// on the UI thread meanwhile.
		List<BookmarkItem> saved = new ArrayList<>(bookmarks);
		new Thread(() -> {
			JSONArray jsonArray = new JSONArray();
			for (BookmarkItem item : saved) {
				try {
					JSONObject bookmarkData = new JSONObject();
					bookmarkData.put("BookmarkNo", item.getNumber());
					bookmarkData.put("BookmarkName", item.getName());
					bookmarkData.put("Description", item.getDescription());
					bookmarkData.put("BookmarkDate", item.getDate());
					bookmarkData.put("WebUrl", item.getUrl());
					jsonArray.put(bookmarkData);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			// apply() commits the edit in memory at once and writes it to disk in the background.
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			preferencesEditor.putString("BookmarkListJsonData", jsonArray.toString());
			preferencesEditor.apply();
			jsonData = jsonArray.toString();
			// View changes must run on the UI thread. The check reads keys at the moment it runs
			// there.
			runOnUiThread(() -> {
				if (keys.size() > 0)
					emptyView.setVisibility(View.GONE);
				else
					emptyView.setVisibility(View.VISIBLE);
			});
		}).start();
	}
	
	public final void setSortMode(boolean enable) {
		// Both modes clear the query. Collapsing the search view also runs its collapse listener,
		// which shows sortItem.
		searchQuery = "";
		searchItem.collapseActionView();
		
		if (enable) {
			dragListView.setDragEnabled(true);
			searchItem.setVisible(false);
			// The sort item stays visible in sort mode so it can be tapped again to leave.
			sortItem.setVisible(true);
			adapter.editMode = true;
			eventButtonLayout.setVisibility(View.GONE);
			sortCompletedButton.setVisibility(View.VISIBLE);
		}
		else {
			dragListView.setDragEnabled(false);
			searchItem.setVisible(true);
			adapter.editMode = false;
			eventButtonLayout.setVisibility(View.VISIBLE);
			sortCompletedButton.setVisibility(View.GONE);
			// Saving happens only on leaving sort mode, which is when the dragged order is
			// written.
			saveBookmarks();
		}
		
		// The rows are redrawn so they pick up the changed editMode, and the filter is reset to
		// the full list.
		adapter.notifyDataSetChanged();
		adapter.resetFilter();
	}
}

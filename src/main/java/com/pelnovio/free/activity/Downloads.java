/*
 * Lists saved recordings from the "Records" folder under the storage path, newest first, and acts
 * on them. onCreate turns each record folder's info.txt into a RecordItem whose playlist path is
 * relative to the media path. It then wires a ListView whose click and long-click handlers index
 * the adapter's filteredRecords, so positions match what the search filter shows. A click opens an
 * options dialog that handleMenuAction maps by index, and renaming shares the renameInput field
 * between that dialog and renameRecord. Moving and deleting change folders on worker threads and
 * then relaunch this activity, so onCreate rebuilds the list from disk.
 */
package com.pelnovio.free.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import b.d.b.c.i.a.bn;
import app.browser.list.RecordItem;
import app.browser.list.RecordListAdapter;
import app.cast.MediaCaster;
import app.cast.UrlUtils;

import com.connectsdk.device.ConnectableDevice;
import com.pelnovio.free.R;
import com.pelnovio.free.playertype.BackgroundPlayer;
import com.pelnovio.free.playertype.PopupPlayer;
import com.pelnovio.free.service.CastCommunicationService;
import com.pelnovio.free.service.FileDownloadService;
import com.pelnovio.free.service.HLSRecordService;
import com.pelnovio.free.service.LocalMediaService;
import com.pelnovio.free.service.ProxyService;
import com.pelnovio.free.service.TranscodeService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Downloads extends AppCompatActivity {
    /**
     * Created in onCreate only when the records directory is usable; the search listener and both
     * long-click and rename paths read it afterwards.
     */
    public RecordListAdapter adapter;

    public SharedPreferences prefs;
    public boolean darkTheme;

    /**
     * Assigned when the rename dialog is shown and read by renameRecord when OK is pressed, so it
     * always refers to the most recently opened rename dialog.
     */
    public EditText renameInput = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same "DB" preferences supply the theme flag here and, later, the RecordMediaNo and
        // RecordMediaPath keys that tie a list entry to a recording in progress.
        prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);
        darkTheme = prefs.getBoolean("UseDarkTheme", false);

        // The theme has to be applied before setContentView, otherwise the layout is inflated with
        // the default theme.
        if(darkTheme)
            setTheme(R.style.BlackTheme);

        setContentView(R.layout.activity_downloads);

        bn.setUpWindow(true, getWindow());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        String mediaPath = bn.getStoragePath(this);

        // A storage path equal to the literal "error" shows a toast and ends the activity; an
        // "error" result for the Records folder ends it without a toast.
        if(!mediaPath.equals("error")) {
            String recordPath = bn.createDirectory(mediaPath, "Records");

            if(!recordPath.equals("error")) {
                final List<RecordItem> recordList = new ArrayList<>();
                // listFiles returns null when the path is not a readable directory, which the null
                // check below covers by showing an empty list.
                File recordDirs[] = new File(recordPath).listFiles();

                if (recordDirs != null) {
                    // Newest records first
                    Arrays.sort(recordDirs, (leftRecords, rightRecords) -> {
                        // The comparator returns only the sign of right minus left instead of
                        // casting the long difference to int, so larger modification times come
                        // first without truncation.
                        long left = leftRecords.lastModified(), right = rightRecords.lastModified();
                        return right - left == 0 ? 0 : (right - left > 0 ? 1 : -1);
                    });

                    for (File recordDir : recordDirs) {
                        if (recordDir.isDirectory()) {
                            File infoFile = new File(recordDir.getAbsolutePath() + "/info.txt");

                            // Folders holding info.txt become list entries; a folder without it is
                            // passed to bn.deleteDirectory and never listed.
                            if(infoFile.exists()) {
                                String fileText = bn.readTextFile(infoFile.getAbsolutePath());

                                try {
                                    // getString throws JSONException when a key is missing, so a
                                    // record with incomplete info.txt is skipped by the catch
                                    // below rather than listed with blanks.
                                    JSONObject object = new JSONObject(fileText);

                                    // PlaylistFile has the media path cut out: with media path
                                    // "/sd/app" a stored "/sd/app/Records/7/playlist.m3u8" becomes
                                    // "/Records/7/playlist.m3u8", and showOptionsMenu and
                                    // deleteRecord prefix the media path again to get the file.
                                    recordList.add(
                                            new RecordItem(
                                                    object.getString("RecordNo"),
                                                    object.getString("RecordName"),
                                                    object.getString("Description"),
                                                    object.getString("RecordDate"),
                                                    recordDir.getAbsolutePath() + "/thumb.jpg",
                                                    object.getString("PlaylistFile").replace(mediaPath, "")
                                            )
                                    );

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else
                                bn.deleteDirectory(infoFile.getParent());
                        }
                    }
                }

                adapter = new RecordListAdapter(this, recordList, darkTheme);

                final ListView recordListView = findViewById(R.id.recordList);
                recordListView.setAdapter(adapter);
                // The empty view replaces the list whenever the adapter has no rows, including
                // after a search matches nothing.
                recordListView.setEmptyView(findViewById(R.id.recordListEmpty));

                // mediaPath is handed on as the base for each item's relative playlistUrl, and
                // filteredRecords is used so the position indexes the rows as currently filtered.
                recordListView.setOnItemClickListener(
                        (parent, view, position, id) ->
                                showOptionsMenu(mediaPath, adapter.filteredRecords, parent, view, position, id));

                recordListView.setOnItemLongClickListener(
                        (parent, view, position, id) -> {
                            // Confirming the removal dialog runs deleteRecord for the same
                            // filtered position; the negative button has no listener and just
                            // closes the dialog.
                            DialogInterface.OnClickListener alertDialogClickListener =
                                    (dialog, which) ->
                                            deleteRecord(adapter.filteredRecords, position, mediaPath, dialog, which);

                            bn.showDialog(
                                    this,
                                    getString(R.string.records_remove_Title),
                                    getString(R.string.records_remove_Message),
                                    getString(R.string.records_remove_Positive),
                                    alertDialogClickListener,
                                    getString(R.string.records_remove_Negative),
                                    null
                            );

                            // Returning true marks the long click as consumed.
                            return true;
                        }
                );
            }
            else
                finish();
        }
        else {
            Toast.makeText(this, getString(R.string.records_NoSdCard), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.downloads_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_Search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to SearchView, since filtering already
                // runs on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Reset the shown list to all records and filter it again
                RecordListAdapter listAdapter = Downloads.this.adapter;
                // The filter is rebuilt after filteredRecords is reset, so each query starts from
                // allRecords instead of narrowing the previous result; an empty query therefore
                // shows every record again.
                listAdapter.filter = null;
                listAdapter.filteredRecords = listAdapter.allRecords;
                listAdapter.filter = listAdapter.new RecordFilter();
                listAdapter.filter.filter(newText);

                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button; super is still called afterwards.
        if(item.getItemId() == android.R.id.home)
            this.onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    public final boolean isCastConnected() {
        // Reads the device stored statically on CastCommunicationService; null means no device has
        // been connected.
        ConnectableDevice device = CastCommunicationService.connectedDevice;
        return device != null && device.isConnected();
    }

    /**
     * recordPath is the media path from onCreate, so joining it with the item's relative
     * playlistUrl gives the absolute file; both player services are stopped before any choice is
     * offered, and nothing is shown when the file is missing.
     */
    public void showOptionsMenu(String recordPath, List recordList, AdapterView parent, View view, int position, long id) {
        stopService(new Intent(this, BackgroundPlayer.class));
        stopService(new Intent(this, PopupPlayer.class));

        File file = new File(recordPath + ((RecordItem) recordList.get(position)).playlistUrl);

        if(file.exists()) {
            String url = file.getAbsolutePath();

            // An HLS playlist is closed with the standard #EXT-X-ENDLIST tag, which marks that no
            // more segments follow, unless bn.isServiceRunning reports a download or record
            // service and this item's number equals the stored RecordMediaNo, i.e. it may still be
            // growing.
            if(file.getAbsolutePath().endsWith("playlist.m3u8")) {
                if(!(bn.isServiceRunning(this, FileDownloadService.class) ||
                        bn.isServiceRunning(this, HLSRecordService.class)) ||
                        !((RecordItem) recordList.get(position)).number.equals(prefs.getString("RecordMediaNo", ""))) {
                    String contents = bn.readTextFile(url);

                    if(!contents.contains("#EXT-X-ENDLIST"))
                        bn.appendLine(url, "#EXT-X-ENDLIST");
                }
            }

            // handleMenuAction switches on the index of these entries, so their order must stay in
            // step with its cases 0 to 8.
            List<String> menuItemArray = new ArrayList<>();

            menuItemArray.add(getString(R.string.open_menu_Play));
            menuItemArray.add(getString(R.string.open_menu_PlayWith));
            menuItemArray.add(getString(R.string.open_menu_PlayWithChromecast));
            menuItemArray.add(getString(R.string.open_menu_PopupPlay));
            menuItemArray.add(getString(R.string.open_menu_BackgroundPlay));
            menuItemArray.add(getString(R.string.open_menu_MoveToGallery));
            menuItemArray.add(getString(R.string.open_menu_Share));
            menuItemArray.add(getString(R.string.open_menu_Rename));
            menuItemArray.add(getString(R.string.open_menu_Remove));

            CharSequence[] menuArrayList = menuItemArray.toArray(new CharSequence[menuItemArray.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(((RecordItem) recordList.get(position)).name);
            builder.setItems(
                    menuArrayList,
                    (dialog, which) -> handleMenuAction(recordList, position, url, file, recordPath, view, dialog, which)
            );
            builder.create().show();
        }
    }

    /**
     * which is the tapped entry's index in the list built by showOptionsMenu; playlistPath is the
     * absolute playlist file and file is the same path as a File, whose parent is the record
     * folder.
     */
    public void handleMenuAction(List recordList, int position, String playlistPath, File file, String recordPath, View view, DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                bn.openMedia(this, "mainplayer", "true", ((RecordItem) recordList.get(position)).number, ((RecordItem) recordList.get(position)).name, playlistPath, null, null, null);
                break;

            case 1:
                try {
                    // If no installed app handles the VIEW intent, startActivity throws and the
                    // built-in main player is used instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(playlistPath), "video/*");

                    startActivity(intent);
                } catch (Exception exception) {
                    bn.openMedia(this, "mainplayer", "true", ((RecordItem) recordList.get(position)).number, ((RecordItem) recordList.get(position)).name, playlistPath, null, null, null);
                }
                break;

            case 2:
                // Casting needs a connected device; without one a toast is shown and nothing else
                // runs.
                if(!isCastConnected()) {
                    Toast.makeText(this, getString(R.string.mediaList_CastError), Toast.LENGTH_SHORT).show();

                    break;
                }

                if(!bn.isServiceRunning(this, LocalMediaService.class)) {
                    Intent mediaService = new Intent(this, LocalMediaService.class);

                    // From Android O on, a service expected to run in the foreground is started
                    // with startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(mediaService);
                    else
                        startService(mediaService);
                }

                // The proxy and transcode services are stopped before the recording is cast.
                stopService(new Intent(this, ProxyService.class));
                stopService(new Intent(this, TranscodeService.class));

                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setTitle(((RecordItem) recordList.get(position)).name);
                progDialog.setMessage(getString(R.string.file_loading_Message));
                progDialog.setCancelable(false);
                progDialog.show();

                // The subtitle lookup runs off the UI thread; its result is stored under
                // SubtitleList before castRecording runs, and castRecording is posted back to the
                // UI thread because it dismisses the dialog.
                Thread subtitleSearch = new Thread(() -> {
                String externalSubtitles = bn.listSubtitleFiles(file.getParent());

                SharedPreferences.Editor prefsEdit = prefs.edit();
                prefsEdit.putString("SubtitleList", externalSubtitles);
                prefsEdit.apply();

                runOnUiThread(() -> castRecording(playlistPath, recordList, position, progDialog));
                });

                subtitleSearch.start();
                break;

            case 3:
                bn.openMedia(this, "popupplayer", "true", ((RecordItem) recordList.get(position)).number, ((RecordItem) recordList.get(position)).name, playlistPath, null, null, null);
                break;

            case 4:
                bn.openMedia(this, "backgroundplayer", "true", ((RecordItem) recordList.get(position)).number, ((RecordItem) recordList.get(position)).name, playlistPath, null, null, null);
                break;

            case 5:
                // HLS playlists are refused for moving and sharing, because the recording is a
                // playlist of segments rather than one file.
                if(playlistPath.endsWith(".m3u8")) {
                    UrlUtils.showUnsupported(this);
                    return;
                }

                File galleryDir = bn.getMoviesFolder();

                if(galleryDir != null) {
                    // Characters outside letters, digits, dot and hyphen become underscores, so "a
                    // b:c" turns into "a_b_c" and the record date is usable as a file name.
                    String safeDate = ((RecordItem) recordList.get(position)).date.replaceAll("[^a-zA-Z0-9.\\-]", "_");
                    // The suffix includes the dot: for "video.mp4" it is ".mp4".
                    String playlistSuffix = playlistPath.substring(playlistPath.lastIndexOf("."));
                    String downloadFile = galleryDir.getAbsolutePath() + "/" + safeDate + playlistSuffix;

                    ProgressDialog toGalleryDialog = new ProgressDialog(this);
                    toGalleryDialog.setTitle(((RecordItem) recordList.get(position)).name);
                    toGalleryDialog.setMessage(getString(R.string.open_menu_MoveToGallery_Process));
                    toGalleryDialog.setCancelable(false);
                    toGalleryDialog.show();

                    // A null movies folder skips the whole move; otherwise copy, folder removal
                    // and media-scan broadcast run on this thread.
                    Thread toGallery = new Thread(() -> {
                        if(bn.copyFile(playlistPath, downloadFile)) {
                            // The record folder is removed only after a successful copy; on
                            // success the activity relaunches, and any failure falls through to
                            // the failure toast.
                            if(bn.deleteDirectory(file.getParent())) {
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(downloadFile))));

                                runOnUiThread(() -> {
                                    // isFinishing guards against showing toasts or starting
                                    // activities after the user has left this screen while the
                                    // thread ran.
                                    if(!isFinishing()) {
                                        Toast.makeText(this, getString(R.string.open_menu_MoveToGallery_Success, downloadFile), Toast.LENGTH_LONG).show();

                                        Intent mainIntent = new Intent(this, Downloads.class);
                                        startActivity(mainIntent);

                                        finish();
                                    }
                                });

                                return;
                            }
                        }

                        runOnUiThread(() -> {
                            if (!isFinishing()) {
                                Toast.makeText(this, getString(R.string.open_menu_MoveToGallery_Failed), Toast.LENGTH_LONG).show();
                                toGalleryDialog.dismiss();
                            }
                        });
                    });

                    toGallery.start();
                }

                break;

            case 6:
                if(playlistPath.endsWith(".m3u8")) {
                    UrlUtils.showUnsupported(this);
                    return;
                }

                UrlUtils.shareFile(this, ((RecordItem) recordList.get(position)).name, playlistPath);
                break;

            case 7:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The rename dialog's OK button calls renameRecord; cancel does nothing.
                builder.setView(R.layout.dialog_rename);
                builder.setCancelable(true);
                builder.setPositiveButton(android.R.string.ok, (dialogClick, whichButton) -> renameRecord(recordList, position, file, dialogClick, whichButton));
                builder.setNegativeButton(android.R.string.cancel, (dialogClick, whichButton) -> {});

                AlertDialog renameDialog = builder.create();
                renameDialog.show();

                // The field is looked up after show(), because the dialog's content views exist
                // only once it is shown.
                renameInput = renameDialog.findViewById(R.id.Rename);

                if(renameInput != null) {
                    if(darkTheme) {
                        renameInput.setBackground(ContextCompat.getDrawable(this, R.drawable.buttonshape_dark));
                    }

                    renameInput.setText(((RecordItem) recordList.get(position)).name);
                }

                break;

            case 8:
                // Triggers the list's long-click listener, so removing from this menu goes through
                // the same confirmation dialog and deleteRecord.
                view.performLongClick();
                break;

            default:
                break;
        }
    }

    public void castRecording(String playlistPath, List recordList, int position, ProgressDialog progDialog) {
        String thumbURL = "http://" + UrlUtils.getLocalIpAddress() + ":3489" + playlistPath.substring(0, playlistPath.lastIndexOf("/") + 1) + "thumb.jpg";

        MediaCaster.startCast(this, ((RecordItem) recordList.get(position)).name, ((RecordItem) recordList.get(position)).description,
                thumbURL, playlistPath, null, null, null, null, false, false, 1);

        progDialog.dismiss();
    }

    /**
     * Updates the in-memory item first so the list shows the new name, then rewrites info.txt with
     * the same keys onCreate reads.
     */
    public void renameRecord(List recordList, int position, File file, DialogInterface dialogClick, int whichButton) {
        String rename = renameInput.getText().toString().trim();

        ((RecordItem) recordList.get(position)).name = rename;

        adapter.notifyDataSetChanged();

        String currentConfig = file.getParent() + "/info.txt";
        File currentFile = new File(currentConfig);

        // The file is rewritten only when it exists and deleting it succeeds; otherwise the new
        // name lasts only until the list is rebuilt.
        if (currentFile.exists() && currentFile.delete()) {
            JSONObject object = new JSONObject();

            try {
                object.put("RecordNo", ((RecordItem) recordList.get(position)).number);
                object.put("RecordName", rename);
                object.put("Description", ((RecordItem) recordList.get(position)).description);
                object.put("RecordDate", ((RecordItem) recordList.get(position)).date);
                // playlistUrl is already relative here, so the rewritten PlaylistFile has nothing
                // for onCreate's replace of the media path to remove.
                object.put("PlaylistFile", ((RecordItem) recordList.get(position)).playlistUrl);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            bn.writeTextFile(currentConfig, object.toString());
        }
    }

    /**
     * Shows a non-cancelable progress dialog, clears the recording state when this record matches
     * it, then deletes the record folder on a worker thread and relaunches the activity to rebuild
     * the list.
     */
    public void deleteRecord(List recordList, int position, String mediaPath, DialogInterface dialog, int which) {
        final ProgressDialog progDialog = new ProgressDialog(this);
        progDialog.setTitle(((RecordItem) recordList.get(position)).name);
        progDialog.setMessage(getString(R.string.file_deleting_Message));
        progDialog.setCancelable(false);
        progDialog.show();

        final File file = new File(mediaPath + ((RecordItem) recordList.get(position)).playlistUrl);

        // When this value appears in the record's playlistUrl, the three recording keys are
        // cleared before the folder goes.
        String recordNo = prefs.getString("RecordMediaPath", "");

        if(((RecordItem) recordList.get(position)).playlistUrl.contains(recordNo)) {
            SharedPreferences.Editor prefsEdit;

            prefsEdit = prefs.edit();
            prefsEdit.putString("RecordMediaPath", "");
            prefsEdit.putString("RecordMediaNo", "");
            prefsEdit.putString("RecordMediaUrl", "");

            // commit writes synchronously and reports success; the download and record services
            // are stopped only when the cleared state was saved.
            if (prefsEdit.commit()) {
                stopService(new Intent(this, FileDownloadService.class));
                stopService(new Intent(this, HLSRecordService.class));
            }
        }

        Thread remove = new Thread(() -> {
            bn.deleteDirectory(file.getParent());

            // The relaunch runs on the UI thread once deletion has finished, and finish closes
            // this copy so only the rebuilt list remains.
            runOnUiThread(() -> {
                Intent mainIntent = new Intent(this, Downloads.class);

                startActivity(mainIntent);

                finish();
            });
        });

        remove.start();
    }
}

/*
 * Browses the file system one directory at a time, starting at external storage, and offers play
 * options for a chosen file. loadDirectory refills the shared fileItems list with a parent row,
 * then sorted sub-directories, then sorted files, and notifies fileAdapter. handleItemClick opens
 * an "Up" or "Directory" row. For a "File" row it stops the background and popup players and shows
 * a five-entry menu. handleMenuChoice sends that index to the main player, an outside viewer,
 * casting, the popup player or the background player. Casting scans for subtitles on a worker
 * thread and then, on the UI thread, starts the cast with an artwork URL that playImageUrl builds.
 */
package app.cast.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import b.d.b.c.i.a.bn;
import app.browser.list.GalleryFile;
import app.browser.list.GalleryFileAdapter;
import app.cast.MediaCaster;
import app.cast.UrlUtils;

import com.pelnovio.free.R;
import com.pelnovio.free.playertype.BackgroundPlayer;
import com.pelnovio.free.playertype.PopupPlayer;
import com.pelnovio.free.service.CastCommunicationService;
import com.pelnovio.free.service.LocalMediaService;
import com.pelnovio.free.service.ProxyService;
import com.pelnovio.free.service.TranscodeService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/* Generate file list */
public class FileListFragment extends Fragment {
    /**
     * Empty when bn.getStoragePath returns "error"; stays null if onCreateView ran without an activity.
     */
    public String cachePath;

    /**
     * Shared with fileAdapter; loadDirectory rebuilds it fully on each move to another folder.
     */
    public List<GalleryFile> fileItems = new ArrayList<>();
    /**
     * This must exist before loadDirectory runs, because loadDirectory calls notifyDataSetChanged
     * on it. onCreateView creates it first.
     */
    public GalleryFileAdapter fileAdapter;

    //Load a new directory based on selected item
    public final void loadDirectory(Activity activity, String parentFolder) {
        // Clearing first means each call shows only parentFolder's entries. A folder that cannot
        // be listed shows just the "Up" row, or nothing at the root.
        fileItems.clear();

        //Add parent directory
        File selectedFile = new File(parentFolder);
        // The root has no parent, so no "Up" row is added there.
        if (selectedFile.getParent() != null) {
            String parentDirectory = selectedFile.getParent();
            //Keep a trailing slash except for the root directory
            if (!parentDirectory.equals("/"))
                parentDirectory = parentDirectory + "/";

            String finalParentDirectory = parentDirectory;
            // Its url points at the parent and its type is not "File", so a click on it goes to
            // the folder-loading branch of handleItemClick.
            fileItems.add(new GalleryFile("", activity.getString(R.string.filemanager_parentDirectory),
                    finalParentDirectory, finalParentDirectory, "Up"));
        }

        //Add directories if available
        File[] childDirectories = selectedFile.listFiles(File::isDirectory);
        // listFiles returns null when the path is not a readable directory or an I/O error
        // happens; the section is then skipped.
        if (childDirectories != null) {
            // File sorts by path name. On Unix-like systems this is case-sensitive, so "Zoo" comes
            // before "apple".
            Arrays.sort(childDirectories);

            for (File subDirectory : childDirectories) {
                // Directory urls get a trailing "/" to match the "Up" row.
                fileItems.add(new GalleryFile("", subDirectory.getName(),
                        subDirectory.getAbsolutePath() + "/", subDirectory.getAbsolutePath() + "/", "Directory"));
            }
        }

        //Add files if available
        File[] childFiles = selectedFile.listFiles(File::isFile);
        // Files come after all directories, and each group is sorted on its own.
        if (childFiles != null) {
            Arrays.sort(childFiles);

            for (File childFile : childFiles) {
                // File rows keep the absolute path with no trailing slash. Playback, bn.hash and
                // casting all use this value.
                fileItems.add(new GalleryFile("", childFile.getName(), childFile.getAbsolutePath(),
                        childFile.getAbsolutePath(), "File"));
            }
        }

        fileAdapter.notifyDataSetChanged();
    }

    public void playImageUrl(int position, Activity activity, ProgressDialog progressDialog) {
        String proxyExportPath = new StringBuilder()
                .append("http://")
                .append(UrlUtils.getLocalIpAddress())
                .append(":")
                .append(3489)
                .append(cachePath)
                .append("/")
                .append(bn.hash(fileItems.get(position).url))
                .append(".jpg")
                .toString();

        MediaCaster.startCast(activity, fileItems.get(position).name, activity.getString(R.string.app_name),
                proxyExportPath, fileItems.get(position).url, null, null, null, null, false, false,
                1);
        // The dialog is not cancelable, so this call after startCast is what closes it.
        progressDialog.dismiss();
    }

    /**
     * item indexes the five entries built in handleItemClick, in order: play, play with, cast,
     * popup, background. Reordering either side breaks the mapping.
     */
    public void handleMenuChoice(final Activity activity, final int position,
                                  final SharedPreferences sharedPreferences,
                                  DialogInterface dialog, int item) {
            switch (item) {
                case 0:
                    bn.openMedia(activity, "mainplayer", "true",
                            bn.hash(fileItems.get(position).url),
                            fileItems.get(position).name, fileItems.get(position).url, null, null, null);
                    break;
                case 1:
                    try {
                        // This asks the system for an app that views the path as video. If none is
                        // found, startActivity throws and the catch falls back to the main player.
                        Intent originalIntent = new Intent(Intent.ACTION_VIEW);
                        originalIntent.setDataAndType(Uri.parse(fileItems.get(position).url), "video/*");
                        startActivity(originalIntent);
                    } catch (Exception e) {
                        bn.openMedia(activity, "mainplayer", "true",
                                bn.hash(fileItems.get(position).url),
                                fileItems.get(position).name, fileItems.get(position).url, null, null, null);
                    }
                    break;
                case 2:
                    // With no connected device, only a toast is shown and no service is started or
                    // stopped.
                    if (isCastConnected()) {
                        if (!bn.isServiceRunning(activity, LocalMediaService.class)) {
                            Intent i = new Intent(activity, LocalMediaService.class);
                            // From API 26, a background start must use startForegroundService, so
                            // the call is chosen by SDK level.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                activity.startForegroundService(i);
                            } else {
                                activity.startService(i);
                            }
                        }

                        activity.stopService(new Intent(activity, ProxyService.class));
                        activity.stopService(new Intent(activity, TranscodeService.class));

                        // Only its parent folder is used, as the place to look for subtitle files.
                        final File selectedFile = new File(fileItems.get(position).url);

                        //Show progress dialog if can take long
                        final ProgressDialog progressDialog = new ProgressDialog(activity);
                        progressDialog.setTitle(fileItems.get(position).name);
                        progressDialog.setMessage(getString(R.string.file_loading_Message));
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // The subtitle scan runs off the UI thread. apply() updates the in-memory
                        // preferences at once, so SubtitleList is current before the cast starts.
                        new Thread(() -> {
                            //Get subtitle file list
                            String totalSubtitleList = bn.listSubtitleFiles(selectedFile.getParent());
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("SubtitleList", totalSubtitleList);
                            editor.apply();

                            // The hop back to the UI thread is needed because playImageUrl
                            // dismisses the progress dialog.
                            activity.runOnUiThread(() -> playImageUrl(position, activity, progressDialog));
                        }).start();

                        Log.i("export", cachePath);
                    } else {
                        Toast.makeText(activity, getString(R.string.mediaList_CastError), Toast.LENGTH_SHORT).show();
                    }

                    break;
                case 3:
                    bn.openMedia(activity, "popupplayer", "true",
                            bn.hash(fileItems.get(position).url),
                            fileItems.get(position).name, fileItems.get(position).url, null, null, null);
                    break;
                case 4:
                    // Popup and background play need no device check. Each player gets the bn.hash
                    // value of the path, the name and the path.
                    bn.openMedia(activity, "backgroundplayer", "true",
                            bn.hash(fileItems.get(position).url),
                            fileItems.get(position).name, fileItems.get(position).url, null, null, null);
                    break;
                default:
                    //Do nothing
            }
    }

    public void handleItemClick(final Activity activity, final SharedPreferences sharedPreferences,
                                 AdapterView parent, View view, final int position, long id) {
        // Only "File" rows open the menu; "Up" and "Directory" rows load the folder in their url.
        if (fileItems.get(position).type.equals("File")) {
            //Firstly close existing player
            activity.stopService(new Intent(activity, BackgroundPlayer.class));
            // Both players are stopped on every file click, even if the menu is then closed
            // without a choice.
            activity.stopService(new Intent(activity, PopupPlayer.class));

            ArrayList<String> PlayList = new ArrayList<>();
            PlayList.add(getString(R.string.open_menu_Play));
            PlayList.add(getString(R.string.open_menu_PlayWith));
            PlayList.add(getString(R.string.open_menu_PlayWithChromecast));
            PlayList.add(getString(R.string.open_menu_PopupPlay));
            PlayList.add(getString(R.string.open_menu_BackgroundPlay));

            CharSequence[] PlayChoice = PlayList.toArray(new CharSequence[PlayList.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(fileItems.get(position).name);
            // The lambda captures position and sharedPreferences, so the choice acts on the
            // clicked row.
            builder.setItems(PlayChoice, (dialog, item) -> handleMenuChoice(activity, position, sharedPreferences, dialog, item));
            builder.show();
        } else {
            // This replaces the list in place, so the old positions no longer match the same rows
            // afterwards.
            loadDirectory(activity, fileItems.get(position).url);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no activity attached, the layout is returned with no adapter and no rows.
        Activity activity = getActivity();
        View rootView = inflater.inflate(R.layout.tab_fragment_file, container, false);

        if (activity != null) {
            // Mode 0 is MODE_PRIVATE; the cast branch writes SubtitleList to this "DB" file.
            SharedPreferences sharedPreferences = activity.getSharedPreferences("DB", 0);

            // It is created before the loadDirectory call at the end of this block, which notifies
            // it.
            fileAdapter = new GalleryFileAdapter(activity, fileItems);

            String path = bn.getStoragePath(activity);
            if (!path.equals("error"))
                cachePath = bn.createDirectory(path, "Cache");
            else
                cachePath = "";

            ListView fileListView = rootView.findViewById(R.id.fileList);
            fileListView.setAdapter(fileAdapter);
            fileListView.setEmptyView(rootView.findViewById(R.id.fileListEmpty));
            fileListView.setOnItemClickListener((parent, view, position, id) ->
                    handleItemClick(activity, sharedPreferences, parent, view, position, id));

            //Start at root directory
            File externalStorageFolder = Environment.getExternalStorageDirectory();
            // Browsing starts at the primary external storage directory.
            loadDirectory(activity, externalStorageFolder.getAbsolutePath());
        }

        return rootView;
    }

    //Get current media connection status
    public final boolean isCastConnected() {
        // The null check comes first, so isConnected is called only when a device is set.
        return CastCommunicationService.connectableDevice != null && CastCommunicationService.connectableDevice.isConnected();
    }
}

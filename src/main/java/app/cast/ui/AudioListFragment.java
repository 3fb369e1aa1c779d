/*
 * Lists the audio files that the MediaStore reports and lets the user cast a chosen file or play
 * it in the background player. onCreateView creates the adapter over the shared audioItems list,
 * sets cachePath, routes row clicks to showPlayMenu and fills the list from one MediaStore query.
 * A click stops any background or popup player and then shows a two-entry dialog; the chosen index
 * goes to handleMenuChoice. The cast branch runs only while CastCommunicationService reports a
 * connected device. It collects subtitle file names on a worker thread, saves them to preferences,
 * and then calls playWithCover on the UI thread.
 */
package app.cast.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import app.browser.list.AudioItem;
import app.browser.list.AudioAdapter;
import app.cast.MediaCaster;

import com.pelnovio.free.R;
import com.pelnovio.free.playertype.BackgroundPlayer;
import com.pelnovio.free.playertype.PopupPlayer;
import com.pelnovio.free.service.CastCommunicationService;
import com.pelnovio.free.service.LocalMediaService;
import com.pelnovio.free.service.ProxyService;
import com.pelnovio.free.service.TranscodeService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/* Generate audio list */
public class AudioListFragment extends Fragment {
    /**
     * Empty when bn.getStoragePath returns "error"; stays null if onCreateView ran without an activity.
     */
    public String cachePath;

    /**
     * The adapter is given this same list in onCreateView. Any change to it therefore needs
     * notifyDataSetChanged on the UI thread, and the positions in click callbacks index into it.
     */
    public List<AudioItem> audioItems = new ArrayList<>();
    /**
     * It is created only when onCreateView has an activity; otherwise it stays null.
     */
    public AudioAdapter audioAdapter;

    //Play the selected item in Chromecast
    public void playWithCover(Activity activity, final int position, final ProgressDialog progressDialog) {
        // Every audio file gets the same cover image URL from string resources, not a per-file
        // thumbnail. The app name goes in as the second text argument.
        String imageUrl = activity.getString(R.string.app_cover_audio);
        MediaCaster.startCast(activity, audioItems.get(position).name, activity.getString(R.string.app_name),
                              imageUrl, audioItems.get(position).url, null, null, null, null,
                              false, false, 1);
        // The dialog is not cancelable, so this call after startCast is what closes it.
        progressDialog.dismiss();
    }

    /**
     * item is the index in the dialog list built by showPlayMenu: 0 casts and 1 starts background
     * play. The entry order there and the cases here must stay in step. dialog is not used.
     */
    public void handleMenuChoice(final Activity activity, final int position,
                                  final SharedPreferences sharedPreferences,
                                  DialogInterface dialog, int item) {
            switch (item) {
                case 0:
                    // With no connected device, no service is started or stopped and only a toast
                    // is shown.
                    if (isCastConnected()) {
                        if (!bn.isServiceRunning(activity, LocalMediaService.class)) {
                            Intent i = new Intent(activity, LocalMediaService.class);
                            // From API 26 (Android 8.0), a service started while the app may be in
                            // the background must be started as a foreground service, so the call
                            // is chosen by SDK level.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                activity.startForegroundService(i);
                            } else {
                                activity.startService(i);
                            }
                        }

                        activity.stopService(new Intent(activity, ProxyService.class));
                        activity.stopService(new Intent(activity, TranscodeService.class));

                        // Only the parent folder of this path is used, as the place to look for
                        // subtitle files.
                        final File selectedFile = new File(audioItems.get(position).url);

                        //Show progress dialog if can take long
                        final ProgressDialog progressDialog = new ProgressDialog(activity);
                        progressDialog.setTitle(audioItems.get(position).name);
                        progressDialog.setMessage(getString(R.string.file_loading_Message));
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // The subtitle scan touches the file system, so it runs off the UI thread.
                        // The result is posted back with runOnUiThread because playWithCover
                        // dismisses a dialog. apply() updates the in-memory preferences at once,
                        // so SubtitleList already holds the new value when the cast starts.
                        new Thread(() -> {
                            //Get subtitle file list
                            String totalSubtitleList = bn.listSubtitleFiles(selectedFile.getParent());
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("SubtitleList", totalSubtitleList);
                            editor.apply();

                            activity.runOnUiThread(() -> playWithCover(activity, position, progressDialog));
                        }).start();

                        Log.i("export", cachePath);
                    } else {
                        Toast.makeText(activity, getString(R.string.mediaList_CastError), Toast.LENGTH_SHORT).show();
                    }

                    break;
                case 1:
                    // Background play needs no device check. The player gets the bn.hash value of
                    // the path, the shown name and the path.
                    bn.openMedia(activity, "backgroundplayer", "true",
                            bn.hash(audioItems.get(position).url),
                            audioItems.get(position).name, audioItems.get(position).url, null, null, null);

                    break;
                default:
                    //Do nothing
            }
    }

    //Show a custom menu on item click
    public void showPlayMenu(final Activity activity, final SharedPreferences sharedPreferences,
                             AdapterView parent, View view, final int position, long id) {
        //Firstly close existing player
        activity.stopService(new Intent(activity, BackgroundPlayer.class));
        // Both players are stopped on every click, even if the dialog is then closed without a
        // choice.
        activity.stopService(new Intent(activity, PopupPlayer.class));

        // The order of these entries sets the item indexes that handleMenuChoice switches on.
        ArrayList<String> PlayList = new ArrayList<>();
        PlayList.add(getString(R.string.open_menu_PlayWithChromecast));
        PlayList.add(getString(R.string.open_menu_BackgroundPlay));

        CharSequence[] PlayChoice = PlayList.toArray(new CharSequence[PlayList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(audioItems.get(position).name);
        // The lambda captures position and sharedPreferences, so the choice acts on the row that
        // was clicked.
        builder.setItems(PlayChoice, (dialog, item) -> handleMenuChoice(activity, position, sharedPreferences, dialog, item));
        builder.show();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity returns null when the fragment is not attached. In that case the inflated
        // layout comes back with no adapter, no click handling and no rows.
        Activity activity = getActivity();
        View rootView = inflater.inflate(R.layout.tab_fragment_audio, container, false);

        if (activity != null) {
            // Mode 0 is MODE_PRIVATE. The "DB" file holds the theme flag read here and the
            // SubtitleList written while casting.
            SharedPreferences sharedPreferences = activity.getSharedPreferences("DB", 0);

            audioAdapter = new AudioAdapter(activity, audioItems, sharedPreferences.getBoolean("UseDarkTheme", false));

            String path = bn.getStoragePath(activity);
            if (!path.equals("error"))
                cachePath = bn.createDirectory(path, "Cache");
            else
                cachePath = "";

            ListView audioListView = rootView.findViewById(R.id.audioList);
            audioListView.setAdapter(audioAdapter);
            // ListView shows the empty view whenever the adapter has no rows, for example when the
            // query finds no audio.
            audioListView.setEmptyView(rootView.findViewById(R.id.audioListEmpty));
            audioListView.setOnItemClickListener((parent, view, position, id) -> showPlayMenu(activity, sharedPreferences, parent, view, position, id));

            try {
                // Only the DATA column, the file path, is requested. getString(0) below depends on
                // it being the first and only column.
                String[] projection = { MediaStore.Audio.Media.DATA };
                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                // A view made again (back stack, reload) lists the media again from the start.
                audioItems.clear();
                // Clearing the list first means a view that is built again does not repeat earlier
                // rows.
                Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
                // query can return null. The list then stays empty and the adapter is not
                // notified.
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String selectedVideoPath = cursor.getString(0);
                        // Rows with no path are skipped.
                        if (selectedVideoPath != null) {
                            String selectedTitle = bn.hash(selectedVideoPath);
                            // The name is the text after the last '/':
                            // "/storage/emulated/0/Music/song.mp3" gives "song.mp3". A path with
                            // no '/' gives lastIndexOf -1, plus 1 is 0, so the whole string is
                            // used. The first argument is the bn.hash value of the full path.
                            audioItems.add(new AudioItem(selectedTitle,
                                    selectedVideoPath.substring(selectedVideoPath.lastIndexOf('/') + 1), "", selectedVideoPath));
                        }
                    }

                    cursor.close();
                    audioAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                // Any exception from the query or the loop is only printed. Rows added before it
                // stay in the list, but notifyDataSetChanged is not reached for them.
                e.printStackTrace();
            }
        }

        return rootView;
    }

    //Get current media connection status
    public final boolean isCastConnected() {
        // The null check comes first, so isConnected is called only when a device is set.
        return CastCommunicationService.connectableDevice != null && CastCommunicationService.connectableDevice.isConnected();
    }
}

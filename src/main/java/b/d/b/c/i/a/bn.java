/*
 * Static helpers shared by screens and services. They cover storage and file I/O that report
 * failure as "error", "" or false instead of throwing, MD5 keys, AES decryption, dialogs, a file
 * chooser, and the launch of players and download services. castWithSubtitle chains several of
 * them: it resolves the storage root, fetches or reads the subtitle, writes it with writeTextFile,
 * converts it with toVtt or toSrt, and hands a URL to the caster on the UI thread. The "DB"
 * preferences hold shared state: the install id, the push token, the don't-show-again flags and
 * the popup player's pending media.
 */
package b.d.b.c.i.a;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;
import android.util.Log;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.browser.list.ChooserFile;
import app.browser.list.FileChooserAdapter;
import app.cast.HttpClient;
import app.cast.MediaCaster;

import com.connectsdk.core.SubtitleInfo;
import com.pelnovio.free.R;
import com.pelnovio.free.activity.BatteryOptimization;
import com.pelnovio.free.playertype.BackgroundPlayer;
import com.pelnovio.free.playertype.MainPlayer;
import com.pelnovio.free.playertype.PopupPlayer;
import com.pelnovio.free.service.FileDownloadService;
import com.pelnovio.free.service.HLSRecordService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's own static utilities, which the shrinker merged into this class of the ads package.
 */
public class bn {

    /**
     * The storage root: the app's external files folder, without a trailing slash, or "error".
     */
    public static String getStoragePath(Context context) {
        // The external folder can be null when shared storage is unavailable, so the internal
        // files folder is the fallback.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // Callers such as castWithSubtitle and deleteDirectory compare against this exact "error"
        // string.
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return "error";
        }
        return dir.getAbsolutePath();
    }

    /**
     * The whole text of a file, or "" when it cannot be read.
     */
    public static String readTextFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // All bytes are collected before decoding, so a UTF-8 character split across two
            // 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } catch (Exception e) {
            // A missing file and a read failure both give "", the same result as an empty file.
            return "";
        }
    }

    /**
     * MD5 of the text as 32 hex digits: a file-name-safe key. A null text hashes as "".
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            // Signum 1 makes the digest positive, and %032x pads with leading zeros, so a digest
            // whose first byte is 0x0a still gives 32 digits starting "0a".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Hex digits to bytes: 32 digits give a 16-byte IV.
     */
    public static byte[] hexToBytes(String hex) {
        // An odd-length string loses its last digit: "abc" gives the single byte 0xab. A non-hex
        // digit throws NumberFormatException, which is not caught here.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt gives 0 to 255, and the byte cast keeps the bit pattern, so 200 becomes
            // -56.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * AES decryption with the given transformation, or null on any failure.
     */
    public static byte[] decrypt(byte[] key, byte[] iv, byte[] data, String transformation) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            // The key is always labelled AES, so the transformation must be an AES one such as
            // "AES/CBC/PKCS5Padding". A mismatched key, IV or padding ends in the catch.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Makes the folder parent/child if needed: its absolute path, or "error".
     */
    public static String createDirectory(String parent, String child) {
        File dir = new File(parent, child);
        // An existing folder is reused. mkdirs also makes missing parents. If it fails, for
        // example because a plain file already sits at that path, the result is "error".
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return "error";
        }
        return dir.getAbsolutePath();
    }

    /**
     * Writes the text to the file, replacing what it held.
     */
    public static void writeTextFile(String path, String text) {
        // Passing false truncates the file first. Write failures are only printed, so the caller
        // cannot tell that the text was not written.
        try (FileWriter writer = new FileWriter(path, false)) {
            writer.write(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one line to the file.
     */
    public static void appendLine(String path, String line) {
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(line + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the folder and all it holds: true when it is gone.
     */
    public static boolean deleteDirectory(String path) {
        // Refuses the "error" sentinel from getStoragePath or createDirectory, which would
        // otherwise be read as a relative path and deleted.
        if (path == null || path.equals("") || path.equals("error")) {
            return false;
        }
        File dir = new File(path);
        // listFiles is null for a plain file or a missing path, so those cases go straight to the
        // final delete.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Child results are ignored. A child that is left behind makes the final
                    // dir.delete fail, and the method then returns false.
                    deleteDirectory(child.getAbsolutePath());
                } else {
                    child.delete();
                }
            }
        }
        // Also true when the path never existed, so calling this twice on the same folder reports
        // success both times.
        return dir.delete() || !dir.exists();
    }

    /**
     * Writes a JPEG of a frame of the media file; does nothing when no frame can be had.
     */
    public static void createThumbnail(String mediaPath, String jpgPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mediaPath);
            Bitmap frame = retriever.getFrameAtTime();
            // No frame is returned for sources without a decodable picture, such as audio only,
            // and then no file is written.
            if (frame != null) {
                try (FileOutputStream out = new FileOutputStream(jpgPath)) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
                }
            }
        } catch (Throwable e) {
            // Throwable is caught, so errors such as running out of memory on a large frame are
            // printed rather than raised.
            e.printStackTrace();
        } finally {
            try {
                // Release runs in finally, so the retriever is freed even when setDataSource
                // throws. Its own failure is swallowed so it cannot hide the earlier one.
                retriever.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * A byte count for people: "512 B", "1.4 MB".
     */
    public static String formatFileSize(long bytes) {
        // Counts below 1024 are printed as they are, without a decimal: 512 gives "512 B".
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = -1;
        // Each pass divides by 1024 and moves up one unit, stopping at TB. For example, 1,468,006
        // bytes becomes 1433.6 and then 1.4 after two passes, with unit 1, giving "1.4 MB". Larger
        // values stay in TB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // DecimalFormat uses the default locale's symbols, so the result may read "1,4 MB".
        return new DecimalFormat("#0.0").format(size) + " " + units[unit];
    }

    /**
     * Whether the system already leaves this app out of battery optimisation.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        // The check exists only from Android 6, so older systems are treated as already exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Window set-up after setContentView; the screens need nothing beyond their theme.
     */
    public static void setUpWindow(boolean enabled, Window window) {
    }

    /**
     * Shows a dialog; a null button text means no such button.
     */
    public static void showDialog(Context context, String title, String message, String positiveText, DialogInterface.OnClickListener positive, String negativeText, DialogInterface.OnClickListener negative) {
        // A button is added only when its text is non-null. A button with text but a null listener
        // just dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positive);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negative);
        }
        builder.show();
    }

    /**
     * Registers a receiver that only the app's own broadcasts reach. Android 8 is the first with
     * flags here, and Android 13 the first to act on this one.
     */
    public static void registerNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Whether a service of this app is running.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Services match by fully qualified class name only. From Android 8 this list holds
            // only the caller's own services.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This install's own id, made once and kept in DB.
     */
    public static synchronized String getInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
        // Because the method is synchronized, two first calls in one process create only one id.
        // apply updates the in-memory preferences at once, so the next call sees the new id.
        String id = prefs.getString("UserID", "");
        if (id.equals("")) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("UserID", id).apply();
        }
        return id;
    }

    /**
     * The same dialog as showDialog, for notices that repeat: it has a "don't show again" box, and once
     * that is ticked the notice with this title is not shown again.
     */
    public static void showNotice(Context context, String title, String message, String positiveText, DialogInterface.OnClickListener positive, String negativeText, DialogInterface.OnClickListener negative) {
        SharedPreferences prefs = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
        // The key joins title and message before hashing, so editing either text shows the notice
        // again. Title "ab" with message "c" shares a key with title "a" and message "bc".
        String key = "DontShowAgain-" + hash(title + message);
        if (prefs.getBoolean(key, false)) {
            return;
        }
        CheckBox dontShow = new CheckBox(context);
        dontShow.setText(R.string.dialog_DontShowAgain);
        // The flag is saved on every tick change, before any button is pressed, so unticking
        // clears it again and cancelling keeps a ticked box.
        dontShow.setOnCheckedChangeListener((box, checked) -> prefs.edit().putBoolean(key, checked).apply());
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(dontShow);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positive);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negative);
        }
        builder.show();
    }

    /**
     * A file chooser starting in startDir that lists folders and the files whose names match
     * extRegex (such as ".srt|.vtt"); the chosen file's path goes to onChosen as "filePath".
     */
    public static void chooseFile(Activity activity, String startDir, String extRegex, Handler.Callback onChosen) {
        List<ChooserFile> rows = new ArrayList<>();
        FileChooserAdapter adapter = new FileChooserAdapter(activity, rows);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(startDir).setView(list)
                .setNegativeButton(android.R.string.cancel, null).create();
        // A one-element array lets the lambdas change the current folder, which a captured local
        // variable could not do.
        String[] dir = {startDir};
        // Rebuilds the rows for dir[0]: an "Up" row when there is a parent (so a root has none),
        // then folders sorted by path, then matching files.
        Runnable fill = () -> {
            File current = new File(dir[0]);
            rows.clear();
            if (current.getParentFile() != null) {
                rows.add(new ChooserFile("..", current.getParent(), "Up"));
            }
            // listFiles is null for an unreadable folder, which then shows only its "Up" row.
            File[] files = current.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    if (file.isDirectory()) {
                        rows.add(new ChooserFile(file.getName(), file.getAbsolutePath(), "Directory"));
                    }
                }
                // Extensions are compared literally with endsWith, not as a regex, and without
                // regard to case, so ".srt|.vtt" accepts "A.SRT".
                String[] extensions = extRegex.split("\\|");
                for (File file : files) {
                    String name = file.getName().toLowerCase(Locale.ENGLISH);
                    for (String extension : extensions) {
                        if (file.isFile() && name.endsWith(extension.toLowerCase(Locale.ENGLISH))) {
                            rows.add(new ChooserFile(file.getName(), file.getAbsolutePath(), "File"));
                            // The break keeps a file from being listed twice when it matches more
                            // than one extension, such as both ".srt" and "srt".
                            break;
                        }
                    }
                }
            }
            dialog.setTitle(current.getAbsolutePath());
            adapter.notifyDataSetChanged();
        };
        list.setOnItemClickListener((parent, view, position, id) -> {
            ChooserFile chosen = rows.get(position);
            // Only "File" rows close the dialog. "Up" and "Directory" rows move into that folder
            // and refill the list in place.
            if (chosen.type.equals("File")) {
                dialog.dismiss();
                Message message = Message.obtain();
                Bundle data = new Bundle();
                data.putString("filePath", chosen.path);
                message.setData(data);
                // The callback runs directly on the UI thread, not through a Handler, and its
                // boolean result is ignored.
                onChosen.handleMessage(message);
            } else {
                dir[0] = chosen.path;
                fill.run();
            }
        });
        // The first fill runs before show, so the list opens populated and the title becomes the
        // absolute path.
        fill.run();
        dialog.show();
    }

    /**
     * Casts the media again with a subtitle: the subtitle (a URL fetched with its headers and
     * user agent, or a local file) is kept as subtitle.raw under the storage root, converted to
     * subtitle.srt or subtitle.vtt, and offered to the device at serverBaseUrl + its path.
     */
    public static void castWithSubtitle(Activity activity, String mediaName, String thumbUrl, String mediaUrl, String subtitleSource, String subtitleHeaders, String subtitleUserAgent, String format, String serverBaseUrl) {
        // A plain thread does the blocking fetch and file writes, and only the caster call returns
        // to the UI thread.
        new Thread(() -> {
            String root = getStoragePath(activity);
            if (root.equals("error")) {
                return;
            }
            String text;
            // Only lower-case http and https prefixes count as remote. Anything else is read as a
            // local path, so an unreadable file casts with an empty subtitle.
            if (subtitleSource.startsWith("http://") || subtitleSource.startsWith("https://")) {
                text = new HttpClient().fetch(subtitleSource, null, subtitleHeaders, subtitleUserAgent);
                // A fetch result equal to "error" ends the thread without casting.
                if (text.equals("error")) {
                    return;
                }
            } else {
                text = readTextFile(subtitleSource);
            }
            writeTextFile(root + "/subtitle.raw", text);
            File subtitle = new File(root + "/subtitle." + format);
            // Any format other than "vtt" goes through toSrt, yet the name keeps format: "ass"
            // gives a subtitle.ass holding SubRip text that is served as application/x-subrip.
            writeTextFile(subtitle.getAbsolutePath(), format.equals("vtt") ? toVtt(text) : toSrt(text));
            // The device gets serverBaseUrl followed directly by the absolute file path, with only
            // spaces escaped: "/a b/subtitle.vtt" becomes "/a%20b/subtitle.vtt".
            SubtitleInfo subtitleInfo = new SubtitleInfo(serverBaseUrl + subtitle.getAbsolutePath().replace(" ", "%20"),
                    format.equals("vtt") ? "text/vtt" : "application/x-subrip");
            activity.runOnUiThread(() -> MediaCaster.loadMediaOnDevice(activity, mediaName, activity.getString(R.string.app_name),
                    thumbUrl, mediaUrl, null, subtitleInfo, null, null, false, 1));
        }).start();
    }

    /**
     * SubRip or WebVTT text as WebVTT.
     */
    private static String toVtt(String text) {
        // Line endings become LF. Then any existing WEBVTT header line, with an optional
        // byte-order mark, and the blank lines after it are dropped so the header is not doubled.
        String body = text.replace("\r\n", "\n").replaceFirst("^\uFEFF?WEBVTT[^\n]*\n+", "");
        // Only hh:mm:ss,mmm times change: "00:01:02,500" becomes "00:01:02.500". SubRip cue
        // numbers stay and serve as WebVTT cue ids.
        return "WEBVTT\n\n" + body.replaceAll("(\\d{2}:\\d{2}:\\d{2}),(\\d{3})", "$1.$2");
    }

    /**
     * WebVTT or SubRip text as SubRip, its cues numbered.
     */
    private static String toSrt(String text) {
        String body = text.replace("\r\n", "\n").replaceFirst("^\uFEFF?WEBVTT[^\n]*\n+", "");
        StringBuilder srt = new StringBuilder();
        int number = 0;
        // Cues split on blank or whitespace-only lines. Lines before the first "-->" line, such as
        // an old number or a WebVTT id, are dropped, and numbering restarts at 1.
        for (String cue : body.trim().split("\n\\s*\n")) {
            List<String> lines = new ArrayList<>(Arrays.asList(cue.split("\n")));
            while (!lines.isEmpty() && !lines.get(0).contains("-->")) {
                lines.remove(0);
            }
            // A block with no timing line, such as a NOTE block, is skipped and does not use up a
            // number.
            if (lines.isEmpty()) {
                continue;
            }
            // Only the timing line is rewritten, for example "00:01:02.500" to "00:01:02,500".
            lines.set(0, lines.get(0).replaceAll("(\\d{2}:\\d{2}:\\d{2})\\.(\\d{3})", "$1,$2"));
            srt.append(++number).append("\n").append(String.join("\n", lines)).append("\n\n");
        }
        return srt.toString();
    }

    /**
     * Starts the main, popup or background player, or the download service (the HLS recorder for
     * a playlist), with the extras each reads; flag is PlayerControl for the main player and
     * AutoStart for the background player.
     */
    public static void openMedia(Context context, String target, String flag, String mediaNo, String mediaName, String mediaUrl, String headers, String userAgent, String mediaType) {
        Intent intent;
        // An unknown target starts nothing.
        switch (target) {
            case "mainplayer":
                intent = new Intent(context, MainPlayer.class)
                        .putExtra("MediaNo", mediaNo).putExtra("MediaName", mediaName).putExtra("MediaUrl", mediaUrl)
                        .putExtra("MediaType", mediaType).putExtra("PlayerControl", flag)
                        .putExtra("Headers", headers).putExtra("UserAgent", userAgent);
                // A non-activity context, such as a service, needs a new task to start an
                // activity.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                return;
            case "popupplayer":
                // From Android 6 the popup needs permission to draw over other apps. Without it, a
                // dialog offers this package's settings screen and the popup is not started.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                    Intent settings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                    showDialog(context, context.getString(R.string.standoutplayer_Permission_Title), context.getString(R.string.standoutplayer_Permission_Message),
                            context.getString(android.R.string.ok), (dialog, which) -> {
                                try {
                                    context.startActivity(settings);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }, context.getString(android.R.string.cancel), null);
                    return;
                }
                // Any running popup is stopped before the new media is written and the popup is
                // started again.
                context.stopService(new Intent(context, PopupPlayer.class));
                SharedPreferences.Editor editor = context.getSharedPreferences("DB", Context.MODE_PRIVATE).edit();
                editor.putString("PopupPlayer_MediaNo", mediaNo);
                editor.putString("PopupPlayer_MediaName", mediaName);
                editor.putString("PopupPlayer_MediaUrl", mediaUrl);
                editor.putString("PopupPlayer_MediaType", mediaType);
                editor.putString("PopupPlayer_PlayerControl", flag);
                editor.putString("PopupPlayer_Headers", headers);
                editor.putString("PopupPlayer_UserAgent", userAgent);
                // The media goes through the "DB" preferences rather than intent extras. commit is
                // synchronous, so the service starts only after the values are stored, and not at
                // all if the write fails.
                if (editor.commit()) {
                    startForeground(context, new Intent(context, PopupPlayer.class));
                }
                return;
            case "backgroundplayer":
                startForeground(context, new Intent(context, BackgroundPlayer.class)
                        .putExtra("MediaNo", mediaNo).putExtra("MediaName", mediaName).putExtra("MediaUrl", mediaUrl)
                        .putExtra("MediaType", mediaType).putExtra("Headers", headers).putExtra("UserAgent", userAgent)
                        .putExtra("AutoStart", flag));
                return;
            case "downloadservice":
                // A playlist is either mediaType "m3u8" or a URL path ending in ".m3u8" in any
                // case, with a query ignored, so "/x/Index.M3U8?t=1" counts.
                boolean playlist = "m3u8".equals(mediaType) || Uri.parse(mediaUrl).getPath() != null && Uri.parse(mediaUrl).getPath().toLowerCase(Locale.ENGLISH).endsWith(".m3u8");
                startForeground(context, new Intent(context, playlist ? HLSRecordService.class : FileDownloadService.class)
                        .putExtra("MediaNo", mediaNo).putExtra("MediaName", mediaName).putExtra("MediaUrl", mediaUrl)
                        .putExtra("Headers", headers).putExtra("UserAgent", userAgent));
                return;
        }
    }

    private static void startForeground(Context context, Intent service) {
        // From Android 8 the service is started as a foreground service, which must then call
        // startForeground itself within the system's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }

    /**
     * Copies a file: true on success.
     */
    public static boolean copyFile(String source, String destination) {
        try {
            // REPLACE_EXISTING overwrites the destination. Any failure, such as a missing source
            // or target folder, is printed and gives false.
            Files.copy(new File(source).toPath(), new File(destination).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The device's public movies folder, made if needed; null when there is none.
     */
    public static File getMoviesFolder() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // Also returns null when the folder is missing and cannot be made.
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return null;
        }
        return dir;
    }

    /**
     * The subtitle files (.srt, .vtt) in a folder, as the JSON list the cast screens read.
     */
    public static String listSubtitleFiles(String dir) {
        JSONArray list = new JSONArray();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.ENGLISH);
                if (file.isFile() && (name.endsWith(".srt") || name.endsWith(".vtt"))) {
                    try {
                        // Each local file carries its absolute path as SubtitleUrl, with empty
                        // Headers and UserAgent.
                        list.put(new JSONObject().put("SubtitleName", file.getName()).put("SubtitleUrl", file.getAbsolutePath())
                                .put("Headers", "").put("UserAgent", ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return list.toString();
    }

    /**
     * Whether the device has a network connection.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which reads as unavailable. Connected means a link is up,
        // not that the internet is reachable.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * The push token the messaging service stored, or "".
     */
    public static String getPushToken(Context context) {
        return context.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("firebaseToken", "");
    }

    /**
     * The device's time zone id.
     */
    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The OK of the battery-optimisation dialog: opens the guide.
     */
    public static void openBatteryGuide(Activity activity, DialogInterface dialog, int which) {
        // dialog and which are not read. They mirror an OnClickListener's parameters so a lambda
        // can pass them straight through.
        activity.startActivity(new Intent(activity, BatteryOptimization.class));
    }

    /** The ads SDK's log. */
    public static void z3(String message, Throwable error) {
        // z3 and G3 log at error level with the throwable, M3 logs at warning level with it, and
        // X3 warns with the message alone, all under the tag "Ads".
        Log.e("Ads", message, error);
    }

    public static void X3(String message) {
        Log.w("Ads", message);
    }

    public static void G3(String message, Throwable error) {
        Log.e("Ads", message, error);
    }

    public static void M3(String message, Throwable error) {
        Log.w("Ads", message, error);
    }
}

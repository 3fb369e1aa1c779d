/*
 * Stateless static helpers; the only stored data lives in SharedPreferences passed in by callers.
 * They cover URL resolution and normalisation, MIME mapping, ExoPlayer setup, notifications,
 * consent and permission dialogs, and JSON-backed history lists. Page headers arrive as a JSON
 * object string and are filtered the same way as in HttpClient, so the user agent argument wins.
 * Several helpers catch failures and return a fallback value such as "error", "" or 0 instead of
 * throwing.
 */
package app.cast;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebSettings;
import android.widget.Toast;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import app.browser.list.AdProvider;
import app.browser.list.AdProviderAdapter;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.pelnovio.free.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Locale;

/**
 * URL, network and media-type helpers shared by the servers, the players and the browser.
 */
public class UrlUtils {

    /**
     * ref resolved against base (an absolute ref stays as it is), or "error".
     */
    public static String resolveUrl(String base, String ref) {
        try {
            // The two-argument URL constructor does the resolving: a base ending in /x/y.m3u8 with
            // ref seg1.ts gives /x/seg1.ts on the same host, and a ref with its own scheme
            // replaces the base. A malformed base or an unknown protocol yields "error".
            return new URL(new URL(base), ref).toString();
        } catch (Exception e) {
            return "error";
        }
    }

    /**
     * This device's IPv4 address on the local network, or the loopback address without one.
     */
    public static String getLocalIpAddress() {
        try {
            // Returns the first IPv4 address of the first interface that is up and not loopback,
            // in enumeration order; IPv6 addresses are skipped.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no interface qualifies or enumeration fails.
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /**
     * The MIME type of a lower-case file extension; "application/octet-stream" when unknown.
     */
    public static String getMimeType(String extension) {
        // Matching is case-sensitive, so callers must pass an already lower-cased extension; "MP4"
        // falls through to the default.
        switch (extension) {
            case "mp3": return "audio/mp3";
            case "aac": return "audio/aac";
            case "m4a": return "audio/mp4";
            case "wav": return "audio/wav";
            case "flac": return "audio/flac";
            case "ogg": return "audio/ogg";
            case "mp4": case "m4v": return "video/mp4";
            case "webm": return "video/webm";
            case "mkv": return "video/x-matroska";
            case "avi": return "video/x-msvideo";
            case "3gp": return "video/3gpp";
            case "ts": return "video/mp2t";
            case "m3u8": return "application/x-mpegURL";
            case "mpd": return "application/dash+xml";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "srt": return "application/x-subrip";
            case "vtt": return "text/vtt";
            case "xml": return "text/xml";
            default: return "application/octet-stream";
        }
    }

    /**
     * The current date and time as the lists show it.
     */
    public static String getCurrentDate() {
        // Month names follow the default locale, so stored dates read differently across locales.
        return new SimpleDateFormat("dd MMMM yyyy HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    /**
     * The number in the text, or 0 when there is none.
     */
    public static int parseInt(String text) {
        try {
            // Trims first, so " 42 " gives 42; "4.5", overflow and null all give 0 through the
            // catch.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Posts a notification. An empty id gets a new one; "startApp" as uri opens the app, another
     * uri is viewed; iconName names one of the app's drawables.
     */
    public static void showNotification(Context context, String id, String ticker, String iconName, String title, String text,
                                        boolean noClear, boolean sound, boolean vibration, boolean openedReport, boolean receivedReport, String uri) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android 8 on; creating one again with the same id on each
            // call does not add a second channel.
            manager.createNotificationChannel(new NotificationChannel("Messages", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent;
        if (uri == null || uri.equals("") || uri.equals("startApp")) {
            // May be null when the package has no launcher activity; the notification then has no
            // tap action.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        // getIdentifier returns 0 for an unknown name, which falls back to the launcher icon
        // below.
        int icon = iconName == null || iconName.equals("") ? 0 : context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Messages")
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icon != 0 ? icon : R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibration ? Notification.DEFAULT_VIBRATE : 0));
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on. With request code
            // 0 and FLAG_UPDATE_CURRENT, notifications with equal intents share one PendingIntent,
            // updated to the latest extras.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        if (noClear) {
            // Set after build because the flag lives on the built Notification; it keeps swipe and
            // clear-all from removing the notification.
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }
        int notificationId;
        try {
            notificationId = Integer.parseInt(id);
        } catch (Exception e) {
            // Non-numeric, empty or null ids get the low 32 bits of the clock, so each such call
            // almost surely posts a separate notification.
            notificationId = (int) System.currentTimeMillis();
        }
        manager.notify(notificationId, notification);
    }

    /**
     * The app's own consent dialog: lists the ad providers, stores the choice, then calls onDone.
     */
    public static void showConsentDialog(Activity activity, List<com.google.ads.consent.AdProvider> providers, ConsentInformation consentInformation, Handler.Callback onDone) {
        List<AdProvider> rows = new ArrayList<>();
        for (com.google.ads.consent.AdProvider provider : providers) {
            // Copies each SDK provider into the app's own row type, which AdProviderAdapter
            // displays.
            rows.add(new AdProvider(provider.getId(), provider.getName(), provider.getPrivacyPolicyUrlString()));
        }
        ListView list = new ListView(activity);
        list.setAdapter(new AdProviderAdapter(activity, rows));
        // Not cancelable, so the dialog only closes through one of the two buttons, and each
        // stores its status before onDone runs.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_Title)
                .setMessage(R.string.consent_Message)
                .setView(list)
                .setCancelable(false)
                .setPositiveButton(R.string.consent_Personalized, (dialog, which) -> {
                    consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED, "programmatic");
                    // onDone receives an empty Message; only the call itself signals that the
                    // choice is stored.
                    onDone.handleMessage(Message.obtain());
                })
                .setNegativeButton(R.string.consent_NonPersonalized, (dialog, which) -> {
                    consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED, "programmatic");
                    onDone.handleMessage(Message.obtain());
                })
                .show();
    }

    public static void showConsentForm(Activity activity, List<com.google.ads.consent.AdProvider> providers, ConsentInformation consentInformation, Handler.Callback onDone) {
        showConsentDialog(activity, providers, consentInformation, onDone);
    }

    /**
     * The user agent of this device's web browser.
     */
    public static String getUserAgent(Context context, SharedPreferences prefs) {
        try {
            // This can throw when the WebView provider is missing or updating, hence the fallback
            // to the http.agent system property, or "" when that is unset.
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            return System.getProperty("http.agent", "");
        }
    }

    /**
     * Prepares the player for an HLS, DASH or progressive source (a local path too), with the
     * page's headers and user agent; it plays at once when autoStart is "true".
     */
    public static void preparePlayer(Context context, SimpleExoPlayer player, String url, String mediaType, String headersJson, String userAgent, String autoStart) {
        // Range and User-Agent entries are dropped, so the player manages ranges itself and the
        // userAgent argument wins. If the JSON is malformed, only the headers collected before the
        // failure are kept.
        Map<String, String> headers = new HashMap<>();
        if (headersJson != null && !headersJson.equals("")) {
            try {
                JSONObject json = new JSONObject(headersJson);
                for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                    String name = names.next();
                    String lower = name.toLowerCase(Locale.ENGLISH);
                    if (!lower.equals("range") && !lower.equals("user-agent")) {
                        headers.put(name, json.get(name).toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cross-protocol redirects are allowed, so an http address that redirects to https still
        // plays.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headers);
        if (userAgent != null && !userAgent.equals("")) {
            http.setUserAgent(userAgent);
        }
        // Wraps the HTTP factory so that file, content and asset URIs also work; only network
        // requests carry the headers.
        DataSource.Factory factory = new DefaultDataSourceFactory(context, http);
        Uri uri = url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url);
        // The path excludes the query, so an address ending in .m3u8?token=1 is still detected as
        // HLS.
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ENGLISH);
        MediaItem item = MediaItem.fromUri(uri);
        MediaSource source;
        // mediaType wins when given; otherwise the path suffix decides, and anything else is
        // treated as a progressive file.
        if ("m3u8".equals(mediaType) || path.endsWith(".m3u8")) {
            source = new HlsMediaSource.Factory(factory).createMediaSource(item);
        } else if ("mpd".equals(mediaType) || path.endsWith(".mpd")) {
            source = new DashMediaSource.Factory(factory).createMediaSource(item);
        } else {
            source = new ProgressiveMediaSource.Factory(factory).createMediaSource(item);
        }
        player.setMediaSource(source);
        player.prepare();
        // Any value other than exactly "true" leaves the player prepared but paused.
        player.setPlayWhenReady("true".equals(autoStart));
    }

    /**
     * A clock text: "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatTime(int millis) {
        // Negative input clamps to 0, and sub-second remainders are truncated.
        int seconds = Math.max(0, millis / 1000);
        int hours = seconds / 3600, minutes = seconds / 60 % 60;
        // 3,725,000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, giving "1:02:05";
        // 65,000 ms gives "1:05".
        return hours > 0 ? String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds % 60);
    }

    private static String[] storagePermissions() {
        // Android 13 replaced the broad storage permissions with per-media-type ones, so the set
        // to check and request depends on the running version.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * Whether the app may read the device's media (the media permissions from Android 13 on).
     */
    public static boolean hasStoragePermission(Activity activity) {
        for (String permission : storagePermissions()) {
            // Every permission in the set must be granted; a single missing one makes the answer
            // false.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestStoragePermission(Activity activity) {
        // The result arrives in the activity's onRequestPermissionsResult with request code 1.
        ActivityCompat.requestPermissions(activity, storagePermissions(), 1);
    }

    /**
     * A hint about the view or menu item with that id; onDismissed hears when it closes.
     */
    public static void showIntro(Activity activity, int viewId, String title, String text, Handler.Callback onDismissed) {
        // Null when the id is not in the current layout; the dialog then keeps its default
        // position.
        android.view.View anchor = activity.findViewById(viewId);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).create();
        if (anchor != null && dialog.getWindow() != null) {
            int[] at = new int[2];
            anchor.getLocationOnScreen(at);
            dialog.getWindow().setGravity(android.view.Gravity.TOP | android.view.Gravity.START);
            // Puts the dialog's top just below the anchor's bottom edge in screen coordinates,
            // before show(), so the window opens there.
            dialog.getWindow().getAttributes().y = at[1] + anchor.getHeight();
        }
        // Fires however the dialog closes, including the back key and the OK button.
        dialog.setOnDismissListener(d -> {
            if (onDismissed != null) {
                onDismissed.handleMessage(Message.obtain());
            }
        });
        dialog.show();
    }

    public static void showBatteryOptimizationDialog(Activity activity, int viewId, String title, String text, Handler.Callback onDismissed) {
        showIntro(activity, viewId, title, text, onDismissed);
    }

    /**
     * Offers a local file to other apps.
     */
    public static void shareFile(Activity activity, String title, String path) {
        // The authority must match a FileProvider declared as <package>.fileprovider, and the path
        // must lie under its configured paths, or this throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
        // The MIME type comes from the text after the last dot, lower-cased, so "/x/Clip.MP4"
        // becomes video/mp4 and a name without a dot gets application/octet-stream. The read-grant
        // flag lets the chosen app open the content URI.
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType(getMimeType(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH)))
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(share, title));
    }

    public static void showUnsupported(Activity activity) {
        Toast.makeText(activity, activity.getString(R.string.file_Unsupported), Toast.LENGTH_LONG).show();
    }

    /**
     * The canonical form of a media address, the key that tells detected media apart: scheme and
     * host in lower case, no default port, no fragment. "" when it is no http(s) address.
     */
    public static String normalizeUrl(String url) {
        try {
            // Spaces are escaped first because java.net.URI rejects them.
            URI uri = new URI(url.trim().replace(" ", "%20"));
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ENGLISH);
            if (!(scheme.equals("http") || scheme.equals("https")) || uri.getHost() == null) {
                return "";
            }
            int port = uri.getPort();
            boolean defaultPort = port == -1 || (scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443);
            // An empty path becomes "/", so an address with and without a trailing slash maps to
            // the same key.
            String path = uri.getRawPath() == null || uri.getRawPath().equals("") ? "/" : uri.getRawPath();
            // The raw path and query keep their percent-encoding and case; only scheme, host, port
            // and fragment are normalised.
            return scheme + "://" + uri.getHost().toLowerCase(Locale.ENGLISH) + (defaultPort ? "" : ":" + port) + path
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * An HLS RESOLUTION ("1280x720") as a quality label ("720p"); other text stays as it is.
     */
    public static String formatResolution(String resolution) {
        // Lower-cases before splitting on x, so "1280X720" also works.
        String[] size = resolution.trim().toLowerCase(Locale.ENGLISH).split("x");
        try {
            return Integer.parseInt(size[1].trim()) + "p";
        } catch (Exception e) {
            // Text without a second part, such as "720", or with a non-numeric height ends up here
            // unchanged.
            return resolution;
        }
    }

    /**
     * The date and time the histories record for a visit.
     */
    public static String getWebUserAgent() {
        return getCurrentDate();
    }

    /**
     * Puts a visited page first in the web history (once per page) and remembers it as the last
     * web site.
     */
    public static void saveWebHistory(String url, SharedPreferences prefs, String no, String name, String description, String date) {
        // Web visits also record the address under LastWebSite, which media visits do not.
        saveHistory(prefs, "WebHistoryListJsonData", "WebHistory", no, name, description, date, url);
        prefs.edit().putString("LastWebSite", url).apply();
    }

    /**
     * Puts the page a media was found on first in the media history (once per page).
     */
    public static void saveMediaHistory(SharedPreferences prefs, String no, String name, String description, String date, String webUrl) {
        saveHistory(prefs, "MediaHistoryListJsonData", "MediaHistory", no, name, description, date, webUrl);
    }

    /**
     * Synchronized so that two saves in this process cannot both read the old list and lose each
     * other's entry.
     */
    private static synchronized void saveHistory(SharedPreferences prefs, String key, String prefix, String no, String name, String description, String date, String url) {
        try {
            // The stored list is rebuilt with the new entry first and the old ones after it, in
            // their order.
            JSONArray old = new JSONArray(prefs.getString(key, "[]"));
            JSONArray list = new JSONArray();
            list.put(new JSONObject().put(prefix + "No", no).put(prefix + "Name", name == null ? "" : name)
                    .put("Description", description).put(prefix + "Date", date).put("WebUrl", url));
            for (int i = 0; i < old.length(); i++) {
                // Entries are matched by their number, not their URL: an old entry with the same
                // number is dropped, so a repeat moves to the top instead of appearing twice.
                if (!old.getJSONObject(i).optString(prefix + "No").equals(no)) {
                    list.put(old.getJSONObject(i));
                }
            }
            prefs.edit().putString(key, list.toString()).apply();
        } catch (Exception e) {
            // If the stored JSON is malformed, the list is left as it was.
            e.printStackTrace();
        }
    }

    /**
     * An ad request, non-personalised unless the user agreed to personalised ads.
     */
    public static b.d.b.c.a.e_2 buildAdRequest(Activity activity) {
        // The flag is true for every status other than PERSONALIZED, including UNKNOWN.
        return new b.d.b.c.a.e_2(ConsentInformation.getInstance(activity).getConsentStatus() != ConsentStatus.PERSONALIZED);
    }

    /**
     * Sends the rating dialog's feedback to the app's server.
     */
    public static void sendFeedback(SharedPreferences prefs, Context context, String feedback) {
        Map<String, String> form = new HashMap<>();
        form.put("UserID", b.d.b.c.i.a.bn.getInstallId(context));
        form.put("Feedback", feedback);
        form.put("AppName", context.getString(R.string.app_name));
        form.put("PackageName", context.getPackageName());
        form.put("VersionName", "1.3");
        String url = "https://apps." + context.getString(R.string.app_host) + "/" + context.getPackageName() + "/1.3/feedback.php";
        // Runs on a new thread because Android forbids network calls on the main thread. The reply
        // is discarded, so a failed send goes unnoticed.
        new Thread(() -> new HttpClient().post(url, form, null, getUserAgent(context, prefs))).start();
    }
}

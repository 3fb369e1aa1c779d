/*
 * Starts casting a media URL on the connected device after choosing a route: load it as is, relay
 * it through ProxyService, or send a stream re-encoded by TranscodeService. startCast picks the
 * route, sometimes after asking the user in a dialog. castWithProxy, castTranscoded and
 * castFileDelayed rewrite the URL to a local address and, after Handler delays, call
 * loadMediaOnDevice. That method detects the MIME type, saves the session in the "DB" preferences,
 * builds the MediaInfo, stops current playback and then calls castMedia. handleCastResult decides
 * what happens after a playback report: mode 0 retries through the proxy, and any other mode stops
 * the services.
 */
package app.cast;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.util.CryptoUtils;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.pelnovio.free.R;
import com.pelnovio.free.service.CastCommunicationService;
import com.pelnovio.free.service.FFmpegTranscodeService;
import com.pelnovio.free.service.LocalMediaService;
import com.pelnovio.free.service.ProxyService;
import com.pelnovio.free.service.TranscodeService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Provides methods to cast media to the active device.
 */
public class MediaCaster {

    /**
     * Set again on every loadMediaOnDevice call from the current time. The cast to int keeps only
     * the low 32 bits, so the value can be negative; it is only meant to differ between loads.
     */
    public static int castSessionId = 0;

    /**
     * Checks the connection again because it runs inside the stop callback of loadMediaOnDevice,
     * and the device may have dropped by then. All of the session details go to CastLaunchListener
     * so it can report the result of the launch. If the device lacks the MediaPlayer capability,
     * nothing is sent and no message is shown.
     */
    public static void castMedia(Activity activity, MediaInfo mediaInfo, String mediaName, String description, String thumbUrl, String mediaUrl, String mediaType, SubtitleInfo subtitleInfo, String headers, String userAgent, boolean forceLocal, int mode) {
        SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
        ConnectableDevice device = CastCommunicationService.connectedDevice;
        if (device != null && device.isConnected()) {
            MediaPlayer mediaPlayer = CastCommunicationService.connectedDevice.getCapability(MediaPlayer.class);
            if (mediaPlayer != null) {
                mediaPlayer.playMedia(mediaInfo, false, new CastLaunchListener(forceLocal, activity, prefs, mediaName, description, thumbUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent, mode));
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.mediaList_CastError), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mode 0 means the media was loaded without the proxy, so it gets one retry through
     * castWithProxy. castWithProxy and castTranscoded always load with mode 1, so a second report
     * ends here: all four local services are stopped and an error toast is shown instead of
     * another retry.
     */
    public static void handleCastResult(Activity activity, String mediaName, String description, String thumbUrl, String mediaUrl, String mediaType, SubtitleInfo subtitleInfo, String headers, String userAgent, int mode) {
        if (mode == 0) {
            castWithProxy(activity, mediaName, description, thumbUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent);
        } else {
            activity.stopService(new Intent(activity, FFmpegTranscodeService.class));
            activity.stopService(new Intent(activity, LocalMediaService.class));
            activity.stopService(new Intent(activity, ProxyService.class));
            activity.stopService(new Intent(activity, TranscodeService.class));
            Toast.makeText(activity,  activity.getString(R.string.player_Error), Toast.LENGTH_LONG).show();
        }
    }

    public static int getCastSessionId() {
        return MediaCaster.castSessionId;
    }

    /**
     * Passes the original URL, headers and user agent to ProxyService as extras under the keys it
     * reads. The device itself only sees the local address built in castWithProxy.
     */
    public static void startProxyService(Activity activity, String mediaName, String mediaUrl, String headers, String userAgent) {
        Intent serviceIntent = new Intent(activity, ProxyService.class);
        serviceIntent.putExtra("MediaName", mediaName);
        serviceIntent.putExtra("MediaUrl", mediaUrl);
        serviceIntent.putExtra("Headers", headers);
        serviceIntent.putExtra("UserAgent", userAgent);
        // From API 26 (Android O), a service started from the background must use
        // startForegroundService, and that service must then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(serviceIntent);
        } else {
            activity.startService(serviceIntent);
        }
    }

    /**
     * Same pattern as startProxyService, but for TranscodeService, whose output castTranscoded
     * loads from a fixed local path.
     */
    public static void startTranscodeService(Activity activity, String mediaName, String mediaUrl, String headers, String userAgent) {
        Intent serviceIntent = new Intent(activity, TranscodeService.class);
        serviceIntent.putExtra("MediaName", mediaName);
        serviceIntent.putExtra("MediaUrl", mediaUrl);
        serviceIntent.putExtra("Headers", headers);
        serviceIntent.putExtra("UserAgent", userAgent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(serviceIntent);
        } else {
            activity.startService(serviceIntent);
        }
    }

    /**
     * Runs when the dialog's positive button is pressed. It stores TranscodeStatus true, which
     * startCast reads later for a remembered device, and then casts the transcoded stream. The
     * dialog and button index are not used.
     */
    public static void onTranscodeAccepted(SharedPreferences preferences, Activity activity, String name, String descript,String thumb, String media, SubtitleInfo subtitles, String head, String agent, DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("TranscodeStatus", true); // accept media transcoding for this device
        editor.apply();
        MediaCaster.castTranscoded(activity, name, descript, thumb, media, subtitles, head, agent);
    }

    /**
     * Stores TranscodeStatus false and then takes the same route startCast uses when no
     * transcoding is needed: the proxy for direct-capable http(s) URLs, otherwise castFileDelayed.
     */
    public static void onTranscodeDeclined(SharedPreferences preferences, boolean canStreamDirect, Activity activity, String name, String descript, String thumb, String media, String type, SubtitleInfo subtitles, String head, String agent, boolean force, int play, DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("TranscodeStatus", false); // decline media transcoding for this device
        editor.apply();
        if (canStreamDirect) {
            MediaCaster.castWithProxy(activity, name, descript, thumb, media, type, subtitles, head, agent);
        } else {
            MediaCaster.castFileDelayed(activity, name, descript, thumb, media, type, subtitles, head, agent, force, play);
        }
    }

    /**
     * Entry point shared by every route. The URL passed in is what the device will fetch, so by
     * this point it is already the local proxy or transcode address when one of those routes was
     * chosen.
     */
    public static void loadMediaOnDevice(Activity activity, String mediaName, String description, String thumbUrl, String mediaUrl, String mediaType, SubtitleInfo subtitleInfo, String headers, String userAgent, boolean forceLocal, int mode) {
        String coverUrl = thumbUrl;
        castSessionId = (int) System.currentTimeMillis();
        SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
        ConnectableDevice device = CastCommunicationService.connectedDevice;
        if (device != null && device.isConnected()) {
            // Default when no rule below matches or the URL cannot be parsed. For example,
            // "/movie.mkv" stays "video/mp4".
            String mimeType = "video/mp4";
            try {
                URL url = new URL(mediaUrl);
                String path = url.getPath();
                // Checked against the path only, since getPath drops the query. For example,
                // "/a/Song.FLAC" lower-cases to "/a/song.flac", matches, and gets the type looked
                // up for "mp3".
                if (path.toLowerCase(Locale.ENGLISH).matches("^.*(\\.mp3|\\.nsv|\\.wav|\\.aac|\\.flac|\\.ogg|\\.m4a)(\\?.*|$)")) {
                    mimeType = UrlUtils.getMimeType("mp3");
                } else if (path.toLowerCase(Locale.ENGLISH).endsWith(".gif")) {
                    mimeType = UrlUtils.getMimeType("gif");
                } else if (path.toLowerCase(Locale.ENGLISH).endsWith(".jpg") || path.toLowerCase(Locale.ENGLISH).endsWith(".jpeg")) {
                    mimeType = UrlUtils.getMimeType("jpg");
                } else if (path.toLowerCase(Locale.ENGLISH).endsWith(".png")) {
                    mimeType = UrlUtils.getMimeType("png");
                } else if (path.toLowerCase(Locale.ENGLISH).endsWith(".m3u8") || (mediaType != null && mediaType.equals("m3u8"))) {
                    mimeType = UrlUtils.getMimeType("m3u8");
                } else if (path.toLowerCase(Locale.ENGLISH).endsWith(".mpd") || (mediaType != null && mediaType.equals("mpd"))) {
                    mimeType = UrlUtils.getMimeType("mpd");
                } else if (path.toLowerCase(Locale.ENGLISH).endsWith(".ts") || (mediaType != null && mediaType.equals("ts"))) {
                    mimeType = UrlUtils.getMimeType("ts");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A missing or empty thumbnail is replaced by the app's audio or video cover. The
            // choice depends on whether the detected type equals "audio/mp3".
            if (thumbUrl == null || thumbUrl.equals("")) {
                if (mimeType.equals("audio/mp3")) {
                    coverUrl = activity.getString(R.string.app_cover_audio);
                } else {
                    coverUrl = activity.getString(R.string.app_cover_video);
                }
            }
            // Saves the session, including the replacement cover and the current SubtitleList (or
            // "[]"), under CastPlayer_ keys so the same media can be reloaded later.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("CastPlayer_MediaName", mediaName);
            editor.putString("CastPlayer_ThumbUrl", coverUrl);
            editor.putString("CastPlayer_MediaUrl", mediaUrl);
            editor.putString("CastPlayer_MediaType", mediaType);
            editor.putString("CastPlayer_Headers", headers);
            editor.putString("CastPlayer_UserAgent", userAgent);
            editor.putString("CastPlayer_SubtitleFiles", prefs.getString("SubtitleList", "[]"));
            editor.apply();
            final MediaInfo mediaInfo;
            if (subtitleInfo == null) {
                // Without subtitle info, the subtitle.raw, subtitle.srt and subtitle.vtt files are
                // deleted from the storage path. This is skipped when getStoragePath returns
                // "error".
                String path = CryptoUtils.getStoragePath(activity);
                if (!path.equals("error")) {
                    CryptoUtils.deleteFile(path + "/subtitle.raw");
                    CryptoUtils.deleteFile(path + "/subtitle.srt");
                    CryptoUtils.deleteFile(path + "/subtitle.vtt");
                }
                // With HideMediaInfo set, the device only shows the app name. The title,
                // description and cover are left out.
                if (prefs.getBoolean("HideMediaInfo", false)) {
                    // Only spaces are encoded as %20; every other character of the URL is passed
                    // on unchanged.
                    mediaInfo = new MediaInfo.Builder(mediaUrl.replace(" ", "%20"), mimeType).setTitle(activity.getString(R.string.app_name)).build();
                }
                else {
                    mediaInfo = new MediaInfo.Builder(mediaUrl.replace(" ", "%20"), mimeType).setTitle(mediaName).setDescription(description).setIcon(coverUrl).build();
                }
            } else {
                if (prefs.getBoolean("HideMediaInfo", false)) {
                    mediaInfo = new MediaInfo.Builder(mediaUrl.replace(" ", "%20"), mimeType).setTitle(activity.getString(R.string.app_name)).setSubtitleInfo(subtitleInfo).build();
                }
                else {
                    mediaInfo = new MediaInfo.Builder(mediaUrl.replace(" ", "%20"), mimeType).setTitle(mediaName).setDescription(description).setIcon(coverUrl).setSubtitleInfo(subtitleInfo).build();
                }
            }
            MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
            if (mediaControl != null) {
                final String finalCoverUrl = coverUrl;
                // Current playback is stopped first, and castMedia runs from both callbacks, so a
                // failed stop still leads to the new load. If the device has no MediaControl
                // capability, nothing is cast.
                mediaControl.stop(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object response) {
                        MediaCaster.castMedia(activity, mediaInfo, mediaName, description, finalCoverUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent, forceLocal, mode);
                    }
                    @Override
                    public void onError(ServiceCommandError error) {
                        MediaCaster.castMedia(activity, mediaInfo, mediaName, description, finalCoverUrl, mediaUrl, mediaType, subtitleInfo, headers, userAgent, forceLocal, mode);
                    }
                });
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.mediaList_CastError), Toast.LENGTH_SHORT).show();
        }
    }

    public static void castFileDelayed(Activity activity, String mediaName, String description, String thumbUrl, String mediaUrl, String mediaType, SubtitleInfo subtitleInfo, String headers, String userAgent, boolean forceLocal, int mode) {
        new Handler().postDelayed(() -> {
            String newMediaUrl = "";
            if (mediaUrl.startsWith("/")) {
                newMediaUrl = "http://" + UrlUtils.getLocalIpAddress() + ":3489" + mediaUrl;
            } else {
                // this is an online media
                newMediaUrl = mediaUrl;
            }
            MediaCaster.loadMediaOnDevice(activity, mediaName, description, thumbUrl, newMediaUrl, mediaType, subtitleInfo, headers, userAgent, forceLocal, mode);
        }, 500);
    }

    /**
     * The device gets a local URL on port 3490 whose path and query come from the original URL,
     * while ProxyService receives the original URL and headers. The service is stopped right away,
     * started again at 500 ms, and the device is loaded at 1000 ms, so the restart comes before
     * the load.
     */
    public static void castWithProxy(Activity activity, String mediaName, String description, String thumbUrl, String mediaUrl, String mediaType, SubtitleInfo subtitleInfo, String headers, String userAgent) {
        activity.stopService(new Intent(activity, ProxyService.class));
        String mediaPath = "";
        try {
            if (!mediaUrl.contains(".m3u8") && mediaType != null && mediaType.equals("m3u8")) {
                URL url = new URL(mediaUrl);
                String scheme = url.getProtocol();
                String serverName = url.getHost();
                int rayoPort = url.getPort();
                String urlString = "";
                if (rayoPort == -1) {
                    urlString = scheme + "://" + serverName + url.getPath() + "-new-proxy-playlist" + ".m3u8";
                } else {
                    urlString = scheme + "://" + serverName + ":" + rayoPort + url.getPath() + "-new-proxy-playlist" + ".m3u8";
                }
                if (url.getQuery() != null) {
                    urlString = urlString + "?" + url.getQuery();
                }
                URL u = new URL(urlString);
                mediaPath = u.getFile();
            } else {
                URL url = new URL(mediaUrl);
                mediaPath = url.getFile();
            }
        } catch (MalformedURLException mfex) {
            mfex.printStackTrace();
            mediaPath = "";
        }
        final String finalMediaPath = mediaPath;
        new Handler().postDelayed(() -> MediaCaster.startProxyService(activity, mediaName, mediaUrl, headers, userAgent), 500);
        new Handler().postDelayed(() -> {
            String newMediaUrl = "http://" + UrlUtils.getLocalIpAddress() + ":3490" + finalMediaPath;
            MediaCaster.loadMediaOnDevice(activity, mediaName, description, thumbUrl, newMediaUrl, mediaType, subtitleInfo, headers, userAgent, false, 1);
        }, 1000);
    }

    /**
     * Same timing as castWithProxy: TranscodeService is stopped, restarted at 500 ms, and the
     * device is loaded at 1000 ms. The device always gets the fixed path /stream.mpeg on port
     * 3491.
     */
    public static void castTranscoded(Activity activity, String mediaName, String description, String thumbUrl, String mediaUrl, SubtitleInfo subtitleInfo, String headers, String userAgent) {
        activity.stopService(new Intent(activity, TranscodeService.class));
        new Handler().postDelayed(() -> MediaCaster.startTranscodeService(activity, mediaName, mediaUrl, headers, userAgent), 500);
        new Handler().postDelayed(() -> {
            String newMediaUrl = "http://" + UrlUtils.getLocalIpAddress() + ":3491/stream.mpeg";
            // mediaType "ts" is forced because ".mpeg" matches no extension rule, so
            // loadMediaOnDevice takes the ts MIME type from this hint.
            MediaCaster.loadMediaOnDevice(activity, mediaName, description, thumbUrl, newMediaUrl, "ts", subtitleInfo, headers, userAgent, false, 1);
        }, 1000);
    }

    /**
     * Chooses the route. Transcoding is only considered for HLS (".m3u8" in the URL or mediaType
     * "m3u8") on a device whose connected service names are exactly "DLNA" and whose name does not
     * start with "kodi (". Every other case uses the proxy when direct streaming is allowed, and
     * castFileDelayed otherwise. Subtitles are always passed as null here.
     */
    public static void startCast(Activity activity, String mediaName, String description, String thumbUrl, String mediaUrl, String mediaType, SubtitleInfo subtitleInfo, String headers, String userAgent, boolean streamDirect, boolean forceLocal, int mode) {
        SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
        ConnectableDevice device = CastCommunicationService.connectedDevice;
        if (device != null && device.isConnected()) {
            String deviceName = "Unknown";
            if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.getFriendlyName() != null) {
                deviceName = CastCommunicationService.connectedDevice.getFriendlyName();
            }
            boolean canStreamDirect = false;
            // Direct streaming needs an http or https URL, and either a device name containing
            // "samsung" or the streamDirect flag from the caller. A local path such as
            // "/sdcard/x.mp4" never qualifies.
            if ((deviceName.toLowerCase().contains("samsung") || streamDirect) && (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://"))) {
                canStreamDirect = true;
            }
            if (CastCommunicationService.connectedDevice.getConnectedServiceNames().equals("DLNA") && !deviceName.toLowerCase(Locale.ENGLISH).startsWith("kodi (") && (mediaUrl.contains(".m3u8") || (mediaType != null && mediaType.equals("m3u8")))) {
                String deviceKey = CryptoUtils.hash(deviceName);
                // The stored key is a hash of the device name, and only the checkbox writes it. A
                // match therefore means the user chose to remember this device, and the stored
                // TranscodeStatus is used instead of asking again.
                if (!deviceKey.equals(prefs.getString("TranscodeDeviceKey", ""))) {
                    TranscodeConfirmListener accept = new TranscodeConfirmListener(prefs, activity, mediaName, description, thumbUrl, mediaUrl, null, headers, userAgent);
                    TranscodeDeclineListener decline = new TranscodeDeclineListener(prefs, canStreamDirect, activity, mediaName, description, thumbUrl, mediaUrl, mediaType, null, headers, userAgent, forceLocal, mode);
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
                    mBuilder.setView(R.layout.dialog_checkbox);
                    mBuilder.setTitle(activity.getString(R.string.convertmessage_Title));
                    mBuilder.setMessage(activity.getString(R.string.convertmessage_Message));
                    mBuilder.setPositiveButton(activity.getString(R.string.convertmessage_Yes), accept);
                    mBuilder.setNegativeButton(activity.getString(R.string.convertmessage_No), decline);
                    AlertDialog dialog = mBuilder.create();
                    dialog.show();
                    // Looked up after show(), once the layout given to setView has been inflated.
                    // Checking the box stores this device's key, and unchecking it clears the key
                    // to "". This decides whether the dialog is skipped next time.
                    CheckBox skip = dialog.findViewById(R.id.skip);
                    if (skip != null) {
                        skip.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            SharedPreferences.Editor editor = prefs.edit();
                            if (isChecked) {
                                // Remember this device for future choices
                                editor.putString("TranscodeDeviceKey", deviceKey);
                            } else {
                                // Don't remember this device for future choices
                                editor.putString("TranscodeDeviceKey", "");
                            }
                            editor.apply();
                        });
                    }
                } else if (prefs.getBoolean("TranscodeStatus", false)) {
                    // accept media transcoding for this device
                    MediaCaster.castTranscoded(activity, mediaName, description, thumbUrl, mediaUrl, null, headers, userAgent);
                } else {
                    // decline media transcoding for this device
                    if (canStreamDirect) {
                        // The remembered choice was to decline, so the same fallback as
                        // onTranscodeDeclined is used.
                        MediaCaster.castWithProxy(activity, mediaName, description, thumbUrl, mediaUrl, mediaType, null, headers, userAgent);
                    } else {
                        MediaCaster.castFileDelayed(activity, mediaName, description, thumbUrl, mediaUrl, mediaType, null, headers, userAgent, forceLocal, mode);
                    }
                }
            } else {
                if (canStreamDirect) {
                    MediaCaster.castWithProxy(activity, mediaName, description, thumbUrl, mediaUrl, mediaType, null, headers, userAgent);
                } else {
                    MediaCaster.castFileDelayed(activity, mediaName, description, thumbUrl, mediaUrl, mediaType, null, headers, userAgent, forceLocal, mode);
                }
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.mediaList_CastError), Toast.LENGTH_SHORT).show();
        }
    }

}

/*
 * Drives a remote-playback screen for media already loaded on the device held in
 * CastCommunicationService.connectedDevice, checking each Connect SDK capability by name before
 * using it. onResume subscribes to media info and play state where the device supports it, and
 * starts two timers that run on the UI thread: one polls media info every 5 seconds, the other
 * polls play state, duration and position every second. The results land in the public fields and
 * views through applyMediaInfo, applyPlayState and refreshProgress. The skip buttons, the live
 * button and the seek bar all end in seekTo, which either seeks on the device or, while
 * transcoding, reloads the stream at a new start position. The options menu gathers media details,
 * headers, user agent and a subtitle list from fields, cookies and shared preferences, then routes
 * to background playback, subtitle casting or a full stop; onPause drops subscriptions and timers
 * and finishes the activity.
 */
package com.pelnovio.free.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import b.d.b.c.i.a.bn;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import app.pelmenix.playback.PlayStateCallback;
import app.pelmenix.playback.DurationCallback;
import app.pelmenix.playback.PositionCallback;
import app.pelmenix.playback.PauseIconListener;
import app.pelmenix.playback.PlayIconListener;
import app.pelmenix.playback.RefreshListener;
import app.pelmenix.playback.CoverImageLoadingListener;
import app.pelmenix.playback.MediaInfoCallback;
import app.browser.list.SubtitleItem;
import app.cast.MediaCaster;
import app.cast.UrlUtils;

import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.pelnovio.free.R;
import com.pelnovio.free.playertype.BackgroundPlayer;
import com.pelnovio.free.service.CastCommunicationService;
import com.pelnovio.free.service.FFmpegTranscodeService;
import com.pelnovio.free.service.LocalMediaService;
import com.pelnovio.free.service.ProxyService;
import com.pelnovio.free.service.TranscodeService;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackController extends AppCompatActivity {
    public TextView displayText;
    public SharedPreferences preferences;
    public SeekBar positionBar;
    public TextView durationText;
    public TextView positionText;
    public ImageButton playButton;
    public ImageView coverView;
    /**
     * Both timers are created in onResume and are cancelled and set to null in onPause and in the
     * stop action, so a null timer means no polling is scheduled.
     */
    public Timer mediaInfoTimer;
    public Timer positionTimer;
    public ImageButton liveButton;
    /**
     * Each request flag is set just before its matching Connect SDK request is sent, and while it
     * is true no further request of that kind is issued. None of the methods in this class set the
     * flags back to false.
     */
    public boolean mediaInfoRequested = false;
    public boolean playStateRequested = false;
    public boolean durationRequested = false;
    public boolean positionRequested = false;
    public boolean mediaInfoUpdating = false;
    /**
     * True only while the user drags the seek bar; refreshProgress then leaves the bar progress
     * and both time labels alone, so polled values do not overwrite the drag.
     */
    public boolean isSeeking = false;
    public boolean isTranscoding = false;
    /**
     * One-element arrays that refreshProgress reads as the latest duration and position in
     * seconds. The duration starts at -1, which keeps the bar in its disabled state until a
     * positive value arrives.
     */
    public int[] durationHolder = {-1};
    public int[] positionHolder = {0};
    public int durationSeconds = 0;
    public int positionSeconds = 0;
    /**
     * Holds the ordinal of the last play state, -1 before any, or 10 when the device lacks the
     * play-state capability; onPlayClicked chooses its action from this value.
     */
    public int playState = -1;
    public boolean liveAlertShown = false;
    /**
     * coverUrl is the URL last handed to the image loader; applyMediaInfo compares thumbUrl
     * against it so the cover is fetched again only when the thumbnail changes.
     */
    public String coverUrl = "";
    public String mediaName = "";
    /**
     * Stored with spaces escaped; refreshProgress checks it for the transcoded stream address and
     * seekTo rewrites its startPosition parameter.
     */
    public String mediaUrl = "";
    public String thumbUrl = "";
    /**
     * Kept so onPause can unsubscribe the listeners that onResume registered.
     */
    public ServiceSubscription mediaInfoSubscription;
    public ServiceSubscription playStateSubscription;
    /**
     * Set in onCreateOptionsMenu to the third menu item; the delayed check in onCreate uses its id
     * and skips the dialog while it is still null.
     */
    public MenuItem batteryMenuItem = null;
    /**
     * Sends a back key to the device when it reports KeyControl.Back, then finishes from whichever
     * callback runs, success or error. Without a connected device, the capability or a KeyControl
     * object, it finishes at once.
     */
    public final void sendBackAndFinish() {
        if ((CastCommunicationService.connectedDevice != null) && CastCommunicationService.connectedDevice.isConnected()) {
            boolean canControl = CastCommunicationService.connectedDevice.hasCapability("KeyControl.Back");

            KeyControl keyControl = CastCommunicationService.connectedDevice.getCapability(KeyControl.class);
            if (keyControl != null && canControl) {
                keyControl.back(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object response) {
                        PlaybackController.this.finish();
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        PlaybackController.this.finish();
                    }
                });
                // The early return keeps the activity from finishing here as well as in the
                // callback.
                return;
            }
        }
        finish();
    }

    /**
     * Receives the Message from the file chooser opened in playSubtitleChoice and reads the chosen
     * path from its "filePath" bundle entry. The path goes to bn.castWithSubtitle in the same
     * argument position that playSubtitleChoice fills with a subtitle URL, with empty headers and
     * user agent. A missing path returns false with nothing sent, and every other path also ends
     * by returning false.
     */
    public boolean startPlaybackFromMessage(String mediaName, String thumbUrl, String mediaUrl, String headers, String userAgent, Message message) {
        String fsPath = message.getData().getString("filePath");
        if (fsPath == null) return false;
        // The format string is "vtt" only when a connected device lists one of the two named
        // services, otherwise "srt"; the matching check in playSubtitleChoice accepts a third
        // service name as well.
        String activeDeviceType = "srt";
        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected())
            activeDeviceType = (CastCommunicationService.connectedDevice.getConnectedServiceNames().contains("Chromecast")
                    || CastCommunicationService.connectedDevice.getConnectedServiceNames().contains("FireTV")) ? "vtt" : "srt";
        // Both base addresses are built on the device's own local IP: the local server on port
        // 3489, and the proxy path on port 3490.
        String localServerUrl = "http://" + UrlUtils.getLocalIpAddress() + ":3489";
        String proxyServerUrl = "http://" + UrlUtils.getLocalIpAddress() + ":3490/app/file/proxy/local";
        // The branch is chosen by bn.isServiceRunning per service class, tested in this order. The first match
        // wins, and only the final branch passes media details to ProxyService.
        if (bn.isServiceRunning(this, LocalMediaService.class)) {
            //Local Mode
            bn.castWithSubtitle(
                    PlaybackController.this, mediaName, thumbUrl,
                    mediaUrl, fsPath, "", "", activeDeviceType, localServerUrl
            );
        } else if (bn.isServiceRunning(this, ProxyService.class)) {
            //Proxy Mode
            bn.castWithSubtitle(
                    PlaybackController.this, mediaName, thumbUrl,
                    mediaUrl, fsPath, "", "", activeDeviceType, proxyServerUrl
            );
        } else if (bn.isServiceRunning(this, TranscodeService.class)) {
            //Transcoding: start the local media server
            Intent intService = new Intent(this, LocalMediaService.class);
            // On API 26 and later the service is started with startForegroundService, on older
            // levels with startService; the same pattern is used for every service start in this
            // class.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(intService);
            else
                startService(intService);
            // LocalMediaService is started first, then the local server URL is passed, as in the
            // first branch.
            bn.castWithSubtitle(
                    PlaybackController.this, mediaName, thumbUrl,
                    mediaUrl, fsPath, "", "", activeDeviceType, localServerUrl
            );
        } else {
            //Proxy Mode
            Intent intService = new Intent(this, ProxyService.class);
            intService.putExtra("MediaName", mediaName);
            intService.putExtra("MediaUrl", mediaUrl);
            intService.putExtra("Headers", headers);
            intService.putExtra("UserAgent", userAgent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(intService);
            else
                startService(intService);
            // The media URL is routed through the proxy: the path and query from new
            // URL(mediaUrl).getFile() are appended to the local IP on port 3490. A URL with path
            // /v/a.mp4 and query q=1 becomes that address followed by /v/a.mp4?q=1. A malformed
            // mediaUrl throws here, the error is printed and nothing is sent, although
            // ProxyService has already been started.
            try {
                bn.castWithSubtitle(
                        PlaybackController.this, mediaName, thumbUrl,
                        "http://" + UrlUtils.getLocalIpAddress() + ":3490" + new URL(mediaUrl).getFile(), fsPath, "", "", activeDeviceType, proxyServerUrl
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Chooses an action from playState. State 2, which applyPlayState shows with a pause icon,
     * sends pause. State 3 sends play. State 10, the value refreshProgress stores when play state
     * cannot be read, resets the icon and sends play with no listener. Any other state, or the
     * lack of a connected device or MediaControl, does nothing.
     */
    public void onPlayClicked(View view) {
        if ((CastCommunicationService.connectedDevice != null) && CastCommunicationService.connectedDevice.isConnected()) {
            MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
            if (mediaControl != null) {
                switch (playState) {
                    case 2:
                        mediaControl.pause(new PlayIconListener(this));
                        break;
                    case 3:
                        mediaControl.play(new PauseIconListener(this));
                        break;
                    case 10:
                        this.playButton.setImageResource(R.drawable.baseline_play_circle_outline_white_48);
                        mediaControl.play(null);
                        break;
                }
            }
        }
    }

    /**
     * Runs from the OK button of the headset dialog in onOptionsItemSelected. It starts
     * BackgroundPlayer with the media details as extras, numbered by bn.hash of the URL, then
     * shows a starting toast. The control flags are passed as the strings "true" and "false", not
     * as booleans.
     */
    public void startBackgroundPlayer(String mediaUrl, String mediaName, String mediaType, String headers, String userAgent, DialogInterface dialog, int which) {
        Intent intService = new Intent(this, BackgroundPlayer.class);
        intService.putExtra("MediaNo", bn.hash(mediaUrl));
        intService.putExtra("MediaName", mediaName);
        intService.putExtra("MediaUrl", mediaUrl);
        intService.putExtra("MediaType", mediaType);
        intService.putExtra("PlayerControl", "false");
        intService.putExtra("Headers", headers);
        intService.putExtra("UserAgent", userAgent);
        intService.putExtra("AutoStart", "true");
        intService.putExtra("HeadSet", "true");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intService);
        else
            startService(intService);
        Toast.makeText(PlaybackController.this, getString(R.string.controller_headset_Starting), Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles a pick from the subtitle dialog, whose items are the saved subtitle names followed
     * by a local-file entry and a remove entry. offset is which minus the subtitle count. With 3
     * subtitles, picks 0 to 2 give negative offsets and send that subtitle, pick 3 gives 0 and
     * opens the file chooser, and pick 4 gives 1 and reloads the media with no subtitle arguments.
     */
    public void playSubtitleChoice(List subtitleEntries, String mediaName, String thumbUrl, String mediaUrl, String headers, String userAgent, DialogInterface dialog, int which) {
        //Offset
        int offset = (which - subtitleEntries.size());
        if (offset < 0) {
            // The chosen entry supplies its own URL, headers and user agent, separate from the
            // headers and user agent of the media itself.
            String subtitleUrl = ((SubtitleItem) subtitleEntries.get(which)).url;
            String subtitleHeaders = ((SubtitleItem) subtitleEntries.get(which)).headers;
            String subtitleUserAgent = ((SubtitleItem) subtitleEntries.get(which)).userAgent;
            String activeDeviceType = "srt";
            if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected())
                activeDeviceType = (CastCommunicationService.connectedDevice.getConnectedServiceNames().contains("Chromecast")
                        || CastCommunicationService.connectedDevice.getConnectedServiceNames().contains("FireTV")
                        || CastCommunicationService.connectedDevice.getConnectedServiceNames().contains("Roku")) ? "vtt" : "srt";
            String localServerUrl = "http://" + UrlUtils.getLocalIpAddress() + ":3489";
            String proxyServerUrl = "http://" + UrlUtils.getLocalIpAddress() + ":3490" + "/app/file/proxy/local";
            // The service order and server URLs match startPlaybackFromMessage; here the subtitle
            // URL, headers and user agent take the place of the file path and the two empty
            // strings.
            if (bn.isServiceRunning(this, LocalMediaService.class)) {
                //Local Mode
                bn.castWithSubtitle(
                        PlaybackController.this, mediaName, thumbUrl,
                        mediaUrl, subtitleUrl, subtitleHeaders, subtitleUserAgent, activeDeviceType, localServerUrl
                );
            } else if (bn.isServiceRunning(this, ProxyService.class)) {
                //Proxy Mode
                bn.castWithSubtitle(
                        PlaybackController.this, mediaName, thumbUrl,
                        mediaUrl, subtitleUrl, subtitleHeaders, subtitleUserAgent, activeDeviceType, proxyServerUrl
                );
            } else if (bn.isServiceRunning(this, TranscodeService.class)) {
                //Transcoding: start the local media server
                Intent intService = new Intent(this, LocalMediaService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(intService);
                else
                    startService(intService);
                bn.castWithSubtitle(
                        PlaybackController.this, mediaName, thumbUrl,
                        mediaUrl, subtitleUrl, subtitleHeaders, subtitleUserAgent, activeDeviceType, localServerUrl
                );
            } else {
                //Proxy Mode
                Intent intService = new Intent(this, ProxyService.class);
                intService.putExtra("MediaName", mediaName);
                intService.putExtra("MediaUrl", mediaUrl);
                intService.putExtra("Headers", headers);
                intService.putExtra("UserAgent", userAgent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(intService);
                else
                    startService(intService);
                try {
                    // This is the same proxy rewrite as in startPlaybackFromMessage; a malformed
                    // media URL prints the error and skips the call, with ProxyService already
                    // started.
                    bn.castWithSubtitle(
                            PlaybackController.this, mediaName, thumbUrl,
                            "http://" + UrlUtils.getLocalIpAddress() + ":3490" + new URL(mediaUrl).getFile(), subtitleUrl, subtitleHeaders, subtitleUserAgent, activeDeviceType, proxyServerUrl
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The dialog holds the subtitle count plus two items, so offset can only be 0 or 1
            // here.
            switch (offset) {
                case 0:
                    String filters;
                    // The filter string lists .srt and .vtt, and the chooser starts at the
                    // external storage root with a trailing slash. The result arrives later as a
                    // Message, which the lambda passes to startPlaybackFromMessage together with
                    // the media details captured now.
                    filters = ".srt|.vtt";
                    String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                    bn.chooseFile(this, sdcardPath, filters, message -> startPlaybackFromMessage(mediaName, thumbUrl, mediaUrl, headers, userAgent, message));
                    break;
                case 1:
                    // Passing null for the remaining arguments reloads the current media on the
                    // device without a subtitle.
                    MediaCaster.loadMediaOnDevice(PlaybackController.this, mediaName, getString(R.string.app_name), thumbUrl, mediaUrl, null, null, null, null, false, 1);
                    break;
            }
        }
    }

    /**
     * Static wrapper that runs sendBackAndFinish on the given controller.
     */
    public static void finishFromController(PlaybackController pbc){
        pbc.sendBackAndFinish();
    }

    /**
     * Copies reported media info into the controller. A non-null title becomes the media name and
     * the screen title; the first image URL becomes the thumbnail only if it passes both URL
     * checks; the media URL is stored with spaces escaped. Each field keeps its old value when the
     * info lacks the matching part.
     */
    public static void applyMediaInfo(PlaybackController pbc, MediaInfo mediaInfo) {
        String title = mediaInfo.getTitle();
        if (title != null) {
            pbc.mediaName = title;
            pbc.setTitle(title);
        }
        List < ImageInfo > images = mediaInfo.getImages();
        if (images != null && images.size() > 0) {
            String processed = images.get(0).getUrl();
            if (processed != null) {
                // Spaces become %20 before validation, so "my cover.jpg" is checked as
                // "my%20cover.jpg"; other characters are left as they are.
                processed = processed.replace(" ", "%20");
                if (URLUtil.isValidUrl(processed) && Patterns.WEB_URL.matcher(processed) .matches()) {
                    pbc.thumbUrl = processed;
                }
            }
            // The fallback cover from the app_cover_video string applies only when images were
            // listed, none gave a usable URL, and no thumbnail was set earlier.
            if (pbc.thumbUrl.equals("")) {
                pbc.thumbUrl = pbc.getString(R.string.app_cover_video);
            }
        }
        // The cover loads only when the thumbnail differs from the last one loaded; without this
        // check the 5-second media info poll would fetch the same image every time.
        if (!pbc.thumbUrl.equals("") && !pbc.coverUrl.equals(pbc.thumbUrl)) {
            pbc.coverUrl = pbc.thumbUrl;
            ImageLoader.getInstance().loadImage(pbc.coverUrl, new CoverImageLoadingListener(pbc));
        }
        if (mediaInfo.getUrl() != null) {
            pbc.mediaUrl = mediaInfo.getUrl().replace(" ", "%20");
        }
    }

    /**
     * Acts only when the ordinal changes, so repeated identical reports leave the button alone.
     * Ordinal 2 shows the pause icon, while 0, 1, 3, 4 and 5 show the play icon. Any other ordinal
     * is stored but keeps the current icon.
     */
    public static void applyPlayState(PlaybackController pbc, MediaControl.PlayStateStatus playStateStatus) {
        if (pbc.playState != playStateStatus.ordinal()) {
            pbc.playState = playStateStatus.ordinal();
            switch (playStateStatus.ordinal()) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 5:
                    pbc.playButton.setImageResource(R.drawable.baseline_play_circle_outline_white_48);
                    break;
                case 2:
                    pbc.playButton.setImageResource(R.drawable.baseline_pause_circle_outline_white_48);
                    break;
            }
        }
    }

    /**
     * Run by the 5-second timer. It asks the device for media info through MediaInfoCallback only
     * when MediaPlayer.MediaInfo.Get is supported and mediaInfoRequested is still false.
     */
    public static void requestMediaInfo(PlaybackController pbc) {
        if ((CastCommunicationService.connectedDevice != null) && CastCommunicationService.connectedDevice.isConnected()) {
            boolean canControl = CastCommunicationService.connectedDevice.hasCapability("MediaPlayer.MediaInfo.Get");
            MediaPlayer mediaPlayer = CastCommunicationService.connectedDevice.getCapability(MediaPlayer.class);
            if (mediaPlayer != null && canControl && !pbc.mediaInfoRequested) {
                pbc.mediaInfoRequested = true;
                mediaPlayer.getMediaInfo(new MediaInfoCallback(pbc));
            }
        }
    }

    /**
     * Run every second on the UI thread. It first sends any play state, duration and position
     * requests that are supported and not already flagged. It then redraws the bar and labels from
     * durationHolder, positionHolder and the TranscodeService fields as they stand at that moment.
     */
    public static void refreshProgress(PlaybackController pbc){
        if ((CastCommunicationService.connectedDevice != null) && CastCommunicationService.connectedDevice.isConnected()) {
            boolean canDurationControl;
            boolean canPositionControl;
            boolean canPlayState;
            canPlayState = CastCommunicationService.connectedDevice.hasCapability("MediaControl.PlayState");
            canDurationControl = CastCommunicationService.connectedDevice.hasCapability("MediaControl.Duration");
            canPositionControl = CastCommunicationService.connectedDevice.hasCapability("MediaControl.Position");
            MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
            if (mediaControl != null) {
                if (canPlayState) {
                    if (!pbc.playStateRequested) {
                        pbc.playStateRequested = true;
                        mediaControl.getPlayState(new PlayStateCallback(pbc));
                    }
                } else {
                    // Without the play-state capability, playState is forced to 10, which
                    // onPlayClicked treats as a plain play request, and the play icon is shown.
                    pbc.playState = 10;
                    pbc.playButton.setImageResource(R.drawable.baseline_play_circle_outline_white_48);
                }
                if (canDurationControl && !pbc.durationRequested) {
                    pbc.durationRequested = true;
                    mediaControl.getDuration(new DurationCallback(pbc));
                }
                if (canPositionControl && !pbc.positionRequested) {
                    pbc.positionRequested = true;
                    mediaControl.getPosition(new PositionCallback(pbc));
                }
                int duration;
                int position;
                int transcodeDuration ;
                int transcodeStartPosition ;
                // A URL containing ":3491/stream.mpeg" is treated as a transcoded stream. While
                // transcoding, the duration comes from TranscodeService and the position is the
                // transcode start plus the device position, because seekTo restarts the stream
                // from a new start: start 300 plus 42 gives 342. Without transcoding the duration
                // is -1, so the bar takes the disabled branch.
                if (pbc.mediaUrl.contains(":3491/stream.mpeg")) {
                    if (pbc.isTranscoding) {
                        transcodeDuration = (int) TranscodeService.transcodeDuration;
                        transcodeStartPosition = (int) TranscodeService.transcodeStartPosition;
                        duration = transcodeDuration;
                        position = transcodeStartPosition + pbc.positionHolder[0];
                    } else {
                        duration = -1;
                        position = pbc.positionHolder[0];
                    }
                } else {
                    duration = pbc.durationHolder[0];
                    position = pbc.positionHolder[0];
                }
                // positionSeconds receives the value before the clamp below, so the forward,
                // replay and headset checks read this unclamped figure.
                pbc.durationSeconds = duration;
                pbc.positionSeconds = position;
                // A duration of 0 or less, including the initial -1, shows a full bar that the
                // user cannot drag.
                if (duration > 0) {
                    pbc.positionBar.setMax(duration);
                    // The position stops at the duration. For example, position 130 with duration
                    // 120 shows 120. With transcoding, start 600 plus reported 15 gives 615, which
                    // is held at the duration the same way.
                    position = Math.min(position, duration);
                    if (!pbc.isSeeking) {
                        if (position <= duration)
                            pbc.positionBar.setProgress(position);
                    }
                    pbc.positionBar.setEnabled(true);
                    // formatTime takes milliseconds, hence the factor of 1000: 125 seconds is
                    // passed as 125000.
                    pbc.durationText.setText(UrlUtils.formatTime((1000 * duration)));
                } else {
                    pbc.positionBar.setMax(100);
                    pbc.positionBar.setProgress(100);
                    pbc.positionBar.setEnabled(false);
                    // With the position capability but no positive duration, the label reads as
                    // live; without that capability it shows a zero time.
                    if (canPositionControl) {
                        pbc.durationText.setText(pbc.getString(R.string.media_Live));
                    } else {
                        pbc.durationText.setText(UrlUtils.formatTime(0));
                    }
                }
                // The labels are skipped during a drag so the text set by the seek bar listener
                // stays visible.
                if (!pbc.isSeeking) {
                    pbc.displayText.setText(UrlUtils.formatTime(1000 * position));
                    pbc.positionText.setText(UrlUtils.formatTime(1000 * position));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("DB", Context.MODE_PRIVATE);
        // The dark theme is applied before setContentView, because a theme set after inflation
        // would not restyle the views already created.
        if (preferences.getBoolean("UseDarkTheme", false)) {
            setTheme(R.style.BlackTheme);
        }
        setContentView(R.layout.activity_playbackcontroller);
        bn.setUpWindow(true, getWindow());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        ImageButton forwardButton = findViewById(R.id.forwardButton);
        // Forward skips 30 seconds when the device supports seeking, but only while the target
        // stays within durationSeconds: at 100 of 120, the target 130 is over the limit and
        // nothing happens. Without seek support it sends fastForward instead.
        forwardButton.setOnClickListener(view -> {
            if ((CastCommunicationService.connectedDevice != null) && CastCommunicationService.connectedDevice.isConnected()) {
                boolean canControl = CastCommunicationService.connectedDevice.hasCapability("MediaControl.Seek");
                MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
                if (mediaControl != null) {
                    if (canControl) {
                        int i = positionSeconds + 30;
                        if (i <= durationSeconds) {
                            PlaybackController.this.seekTo(i);
                        }
                    } else {
                        mediaControl.fastForward(null);
                    }
                }
            }
        });
        liveButton = findViewById(R.id.liveButton);
        // The live button passes a fixed large second count to seekTo, which handles it like any
        // other target.
        liveButton.setOnClickListener(view -> PlaybackController.this.seekTo(604800L));
        playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(this::onPlayClicked);
        ImageButton playButtonReplay = findViewById(R.id.replayButton);
        // Replay goes back 30 seconds and stops at 0, so at 20 seconds the target is 0. Without
        // seek support it sends rewind instead.
        playButtonReplay.setOnClickListener(view -> {
            if ((CastCommunicationService.connectedDevice != null) && CastCommunicationService.connectedDevice.isConnected()) {
                boolean canControl = CastCommunicationService.connectedDevice.hasCapability("MediaControl.Seek");
                MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
                if (mediaControl != null) {
                    if (canControl) {
                        PlaybackController.this.seekTo(Math.max(positionSeconds - 30, 0));
                    } else {
                        mediaControl.rewind(null);
                    }
                }
            }
        });
        //Dark Theme Button Backgrounds
        if (preferences.getBoolean("UseDarkTheme", false)) {
            forwardButton.setBackground(ContextCompat.getDrawable(PlaybackController.this, R.drawable.background_circle_dark));
            liveButton.setBackground(ContextCompat.getDrawable(PlaybackController.this, R.drawable.background_circle_dark));
            playButton.setBackground(ContextCompat.getDrawable(PlaybackController.this, R.drawable.background_circle_dark));
            playButtonReplay.setBackground(ContextCompat.getDrawable(PlaybackController.this, R.drawable.background_circle_dark));
        }
        coverView = findViewById(R.id.mediaCover);
        positionBar = findViewById(R.id.positionBar);
        // Dragging sets isSeeking and shows displayText. Every progress change updates
        // positionSeconds, and on release the last progress is sent to seekTo.
        positionBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                        isSeeking = false;
                        // At release, positionSeconds holds the last dragged progress, so the
                        // device jumps to the point where the thumb was let go.
                        PlaybackController.this.seekTo(positionSeconds);
                        displayText.setVisibility(View.GONE);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                        isSeeking = true;
                        displayText.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                        // fromUser is not checked, so the setProgress calls made by
                        // refreshProgress also overwrite positionSeconds.
                        PlaybackController.this.positionSeconds = progress;
                        if (isSeeking) {
                            displayText.setText(UrlUtils.formatTime((1000 * progress)));
                            positionText.setText(UrlUtils.formatTime((1000 * positionSeconds)));
                        }
                    }
                });
        displayText = findViewById(R.id.mediaDisplay);
        durationText = findViewById(R.id.mediaDuration);
        positionText = findViewById(R.id.mediaPosition);
        // The image loader runs on one thread and serves the newest queued task first, so a fresh
        // cover request goes ahead of older ones.
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(PlaybackController.this)
                .threadPoolSize(1)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(imageLoaderConfiguration);
        // isTranscoding is decided only here, so a transcoder that starts or stops later is not
        // noticed by this instance.
        if (bn.isServiceRunning(this, TranscodeService.class)) {
            isTranscoding = true;
        }
        // After 500 ms the battery optimisation dialog appears, but only if the menu has set
        // batteryMenuItem by then and the app is not yet ignoring battery optimisations.
        new Handler().postDelayed(() -> {
            if (batteryMenuItem != null && !bn.isIgnoringBatteryOptimizations(PlaybackController.this)) {
                UrlUtils.showBatteryOptimizationDialog(PlaybackController.this, batteryMenuItem.getItemId(), getString(R.string.intro_playbackcontroller_BatteryOptimizations_Title), getString(R.string.intro_playbackcontroller_BatteryOptimizations), null);
            }
        }, 500);
    }

    /**
     * Menu positions matter here. Index 0 is shown only when a device lists the named service;
     * this check does not test isConnected. Index 2 is kept as batteryMenuItem and shown while
     * battery optimisations still apply, so reordering the menu resource changes which items these
     * lines affect.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.playbackcontroller_menu, menu);

        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.getConnectedServiceNames().contains("Chromecast")) {
            menu.getItem(0).setVisible(true);
        }
        batteryMenuItem = menu.getItem(2);
        if (!bn.isIgnoringBatteryOptimizations(PlaybackController.this)) {
            batteryMenuItem.setVisible(true);
        }
        return true;
    }

    /**
     * For every item, it first resolves the media name, thumbnail and URL, each from its field or,
     * when empty, from the saved CastPlayer_ preference. It also builds cookie headers, the
     * per-device user agent and the saved subtitle list. Every case then reaches
     * super.onOptionsItemSelected for the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        String deviceName = "Unknown";
        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.getFriendlyName() != null) {
            deviceName = CastCommunicationService.connectedDevice.getFriendlyName();
        }

        String mediaName;
        if (!this.mediaName.equals("")) {
            mediaName = this.mediaName;
        } else {
            mediaName = preferences.getString("CastPlayer_MediaName", "");
        }
        String thumbUrl;
        if (!this.thumbUrl.equals("")) {
            thumbUrl = this.thumbUrl;
        } else {
            thumbUrl = preferences.getString("CastPlayer_ThumbUrl", "");
        }
        String mediaUrl;
        if (!this.mediaUrl.equals("")) {
            mediaUrl = this.mediaUrl;
        } else {
            mediaUrl = preferences.getString("CastPlayer_MediaUrl", "");
        }
        // The media type comes only from preferences, with no field to override it.
        String mediaType = preferences.getString("CastPlayer_MediaType", "");
        //Headers
        String headers = "";
        // Cookies for the media URL become a JSON object with one Cookie key, such as
        // {"Cookie":"a=1"}; with no cookies, headers stays an empty string.
        String cookies = CookieManager.getInstance().getCookie(mediaUrl);
        if (cookies != null) {
            JSONObject headerObject = new JSONObject();
            try {
                headerObject.put("Cookie", cookies);
                headers = headerObject.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //UserAgent
        String userAgent = preferences.getString("CastUserAgent-" + bn.hash(deviceName), "");
        String subtitleFiles = preferences.getString("CastPlayer_SubtitleFiles", "[]");
        ArrayList<SubtitleItem> subtitles = new ArrayList<>();
        // Each saved entry needs SubtitleName, SubtitleUrl, Headers and UserAgent. A missing key
        // or bad JSON stops parsing, keeping the entries read before the failure.
        try {
            JSONArray jsonArray = new JSONArray(subtitleFiles);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                subtitles.add(new SubtitleItem(jsonObject.getString("SubtitleName"), jsonObject.getString("SubtitleUrl"),
                        jsonObject.getString("Headers"), jsonObject.getString("UserAgent")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        List subtitleEntries = subtitles;
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            case R.id.action_headset: {
                if (mediaName == null || mediaName.equals("") || mediaUrl == null || mediaUrl.equals("")) {
                    Toast.makeText(PlaybackController.this, getString(R.string.controller_headset_DeviceError), Toast.LENGTH_LONG).show();
                } else {
                    // When BackgroundPlayer is running, this item stops it. Otherwise it needs
                    // durationSeconds above 0, so media of live or unknown length gets an error
                    // toast instead of the dialog.
                    if (bn.isServiceRunning(this, BackgroundPlayer.class)) {
                        //Stop
                        stopService(new Intent(this, BackgroundPlayer.class));
                        Toast.makeText(PlaybackController.this, getString(R.string.controller_headset_Stopped), Toast.LENGTH_SHORT).show();
                    } else if (durationSeconds > 0) {
                        String finalHeaders = headers;
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.action_Headset))
                                .setMessage(getString(R.string.controller_headset_Message))
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> startBackgroundPlayer(mediaUrl, mediaName, mediaType, finalHeaders, userAgent, dialog, which))
                                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {

                                })
                                .show();
                    } else {
                        Toast.makeText(PlaybackController.this, getString(R.string.controller_headset_Error), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.action_subtitle: {
                if ((CastCommunicationService.connectedDevice != null) && CastCommunicationService.connectedDevice.isConnected()) {
                    boolean canSrtPlay = CastCommunicationService.connectedDevice.hasCapability("MediaPlayer.Subtitle.SRT");
                    boolean canVttPlay = CastCommunicationService.connectedDevice.hasCapability("MediaPlayer.Subtitle.WebVTT");
                    // Subtitles need SRT or WebVTT support plus a non-empty name, thumbnail and
                    // URL. Without storage permission the item only requests it, so the user must
                    // choose the item again.
                    if (canSrtPlay || canVttPlay) {
                        if (mediaName == null || mediaName.equals("") || thumbUrl == null || thumbUrl.equals("") || mediaUrl == null || mediaUrl.equals("")) {
                            Toast.makeText(PlaybackController.this, getString(R.string.controller_subtitle_DeviceError), Toast.LENGTH_LONG).show();
                        } else {
                            if (UrlUtils.hasStoragePermission(this)) {
                                ArrayList<String> menuArray = new ArrayList<>();
                                Iterator<SubtitleItem> it = subtitles.iterator();
                                while (it.hasNext()) {
                                    menuArray.add(it.next().name);
                                }
                                // The local and remove entries come after the subtitle names;
                                // playSubtitleChoice depends on this order when it subtracts the
                                // subtitle count from which.
                                menuArray.add(getString(R.string.controller_subtitle_menu_Local));
                                menuArray.add(getString(R.string.controller_subtitle_menu_Remove));
                                CharSequence[] items = menuArray.toArray(new CharSequence[menuArray.size()]);
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(getString(R.string.controller_subtitle_Title));
                                String finalMediaUrl = mediaUrl;
                                String finalUserAgent = userAgent;
                                String finalHeaders = headers;
                                String finalThumbUrl = thumbUrl;
                                String finalMediaName = mediaName;
                                builder.setItems(items, (dialog, which) -> PlaybackController.this.playSubtitleChoice(subtitleEntries, finalMediaName, finalThumbUrl, finalMediaUrl, finalHeaders, finalUserAgent, dialog, which));
                                builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
                                builder.show();
                            } else {
                                UrlUtils.requestStoragePermission(this);
                            }
                        }
                    } else {
                        Toast.makeText(PlaybackController.this, getString(R.string.controller_subtitle_DeviceError), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.action_batteryOptimizations: {
                // Opens the battery optimisation screen and closes this one.
                Intent batteryOptimization = new Intent(this, BatteryOptimization.class);
                (PlaybackController.this).startActivity(batteryOptimization);
                (PlaybackController.this).finish();
                break;
            }
            case R.id.action_stop: {
                // Stop cancels both timers first so no poll runs during teardown, then stops all
                // four helper services. It then sends stop to the device with a RefreshListener.
                // Without MediaControl it takes the back-and-finish path, and with no connected
                // device it simply finishes.
                if (mediaInfoTimer != null) {
                    mediaInfoTimer.cancel();
                    mediaInfoTimer = null;
                }
                if (positionTimer != null) {
                    positionTimer.cancel();
                    positionTimer = null;
                }
                stopService(new Intent(this, TranscodeService.class));
                stopService(new Intent(this, ProxyService.class));
                stopService(new Intent(this, LocalMediaService.class));
                stopService(new Intent(this, FFmpegTranscodeService.class));
                if ((CastCommunicationService.connectedDevice != null) && CastCommunicationService.connectedDevice.isConnected()) {
                    MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
                    if (mediaControl != null) {
                        mediaControl.stop(new RefreshListener(this));
                    } else {
                        sendBackAndFinish();
                    }
                } else {
                    finish();
                }
                break;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Leaving the screen ends it: subscriptions are dropped, timers are cancelled and the activity
     * finishes. A return to the screen therefore means a new instance, whose onResume starts
     * everything again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mediaInfoSubscription != null) {
            mediaInfoSubscription.unsubscribe();
        }
        if (playStateSubscription != null) {
            playStateSubscription.unsubscribe();
        }
        if (mediaInfoTimer != null) {
            mediaInfoTimer.cancel();
            mediaInfoTimer = null;
        }
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
        finish();
    }

    /**
     * Pushed updates and polling run side by side. The subscriptions call applyMediaInfo and
     * applyPlayState whenever the device reports, while the timers keep polling; subscription
     * errors are ignored.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean canPlayState;
        boolean canMediaInfo;
        if ((CastCommunicationService.connectedDevice != null) && CastCommunicationService.connectedDevice.isConnected()) {
            canMediaInfo = CastCommunicationService.connectedDevice.hasCapability("MediaPlayer.MediaInfo.Subscribe");
            canPlayState = CastCommunicationService.connectedDevice.hasCapability("MediaControl.PlayState.Subscribe");
            MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
            MediaPlayer mediaPlayer = CastCommunicationService.connectedDevice.getCapability(MediaPlayer.class);
            if (mediaPlayer != null && canMediaInfo) {
                mediaInfoSubscription = mediaPlayer.subscribeMediaInfo(new MediaPlayer.MediaInfoListener() {
                    @Override
                    public void onSuccess(Object mediaInfo) {
                        applyMediaInfo(PlaybackController.this, (MediaInfo) mediaInfo);
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            }
            if (mediaControl != null && canPlayState) {
                playStateSubscription = mediaControl.subscribePlayState(new MediaControl.PlayStateListener() {
                    @Override
                    public void onSuccess(Object playState) {
                        applyPlayState(PlaybackController.this, (MediaControl.PlayStateStatus) playState);
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            }
        }
        // Timer tasks run on a background thread, so each task switches to the UI thread before
        // touching views. Both timers fire at once, then repeat every 5000 ms for media info and
        // every 1000 ms for position.
        mediaInfoTimer = new Timer();
        mediaInfoTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                PlaybackController.this.runOnUiThread(() -> PlaybackController.requestMediaInfo(PlaybackController.this));
            }
        }, 0, 5000);
        positionTimer = new Timer();
        positionTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                PlaybackController.this.runOnUiThread(() -> PlaybackController.refreshProgress(PlaybackController.this));
            }
        }, 0, 1000);

    }

    /**
     * Seeks to an absolute position in seconds on the connected device. While transcoding it
     * instead stores the new start in TranscodeService.transcodeStartPosition, which
     * refreshProgress adds to the device position. It then reloads the stream with a startPosition
     * query rather than seeking.
     */
    public final void seekTo(long seconds) {
        if ((CastCommunicationService.connectedDevice != null) && CastCommunicationService.connectedDevice.isConnected()) {
            if (this.isTranscoding) {
                TranscodeService.transcodeStartPosition = seconds;
                // A URL ending in stream.mpeg gets the parameter appended; any other URL has its
                // existing value replaced. Seeking to 90 turns ".../stream.mpeg" into
                // ".../stream.mpeg?startPosition=90", and a later seek to 200 rewrites that to
                // startPosition=200.
                String mediaUrl = this.mediaUrl.endsWith("stream.mpeg") ? this.mediaUrl + "?startPosition=" + seconds : this.mediaUrl.replaceAll("startPosition=(\\d*)", "startPosition=" + seconds);
                MediaCaster.loadMediaOnDevice(PlaybackController.this, mediaName, getString(R.string.app_name), thumbUrl, mediaUrl, null, null, null, null, false, 1);
                return;
            }
            MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
            if (mediaControl != null) {
                // MediaControl.seek takes milliseconds, so 90 seconds becomes 90000.
                mediaControl.seek(1000 * seconds, null);
            }
        }
    }
}

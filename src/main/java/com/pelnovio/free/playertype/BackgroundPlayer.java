/*
 * Runs as a foreground service that plays one media URL with no screen, taking its data from the
 * start intent's extras. onStartCommand broadcasts a started status and posts a notification whose
 * tap sends a stop broadcast. It then builds and prepares an ExoPlayer. Next it either polls a
 * connected cast device every second or, for http URLs, schedules a PlaybackNotifyTask every ten
 * seconds. Two receivers handle the stop broadcast and phone-call state. onDestroy releases the
 * player, cancels both timers, unregisters the receivers and broadcasts a stopped status.
 */
package com.pelnovio.free.playertype;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.playback.sync.PlaybackNotifyTask;
import app.playback.sync.PositionSyncListener;
import app.playback.sync.SeekSyncListener;
import app.cast.StreamMetadata;
import app.cast.UrlUtils;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.pelnovio.free.R;
import com.pelnovio.free.service.CastCommunicationService;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundPlayer extends Service
{
    public SimpleExoPlayer exoPlayer;
    /**
     * Turned true by STATE_READY and false just before each release.
     */
    public boolean isPlayerReady = false;

    /**
     * Registered in onStartCommand for the BackgroundPlayerStop action, which the notification tap
     * sends; stopping the service leads to onDestroy.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            context.stopService(new Intent(context, BackgroundPlayer.class));
        }
    };

    /**
     * Stays -1 until the cast device first reports; the timer's switch has no case for it, so
     * nothing happens before then.
     */
    public int playState = -1;
    public Timer positionTimer = new Timer();
    public Timer urlTimer = new Timer();

    public ServiceSubscription playStateSubscription;

    public String mediaNo;
    /**
     * Static, so it outlives the instance; both status broadcasts carry it.
     */
    public static String mediaName = "";
    public String mediaUrl;
    public String mediaType;
    public String headers;
    public String userAgent;

    /**
     * Consumed by the cast timer's case 3, which skips one tick and clears it.
     */
    public boolean skipNextUpdate = false;
    public static String fullTitle = "";

    public NotificationCompat.Builder notificationBuilder;
    public Notification notification;

    /**
     * Reads the given instance's player, which is null before its first start with an intent.
     */
    public static SimpleExoPlayer getExoPlayer(BackgroundPlayer player)
    {
        return player.exoPlayer;
    }

    public static boolean isPlayerReady(BackgroundPlayer player)
    {
        return player.isPlayerReady;
    }

    @Override
    public android.os.IBinder onBind(Intent intent)
    {
        // Returning null means clients can only start and stop this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (exoPlayer != null)
        {
            // Cleared before release so that a runnable the cast timer has already posted to the
            // main looper skips the player.
            isPlayerReady = false;

            exoPlayer.stop(false);
            exoPlayer.release();
        }

        if (positionTimer != null)
        {
            positionTimer.cancel();
            positionTimer = null;
        }

        // Nulling urlTimer makes onStartCommand build a new one on a later start, since a
        // cancelled java.util.Timer rejects new tasks.
        if (urlTimer != null)
        {
            urlTimer.cancel();
            urlTimer = null;
        }

        if (playStateSubscription != null)
            playStateSubscription.unsubscribe();

        // Clearing the shared static lets the next instance's first phone-state broadcast pass the
        // change check even if it repeats the last value. Example: last state IDLE, reset to
        // empty, then a new IDLE broadcast resumes playback.
        if (lastPhoneState != null && !lastPhoneState.equals(""))
            lastPhoneState = "";

        // Each unregister has its own try, because unregistering a receiver that was never
        // registered throws, as after a null start intent; one failure must not skip the other.
        try
        {
            unregisterReceiver(stopReceiver);
        }
        catch (Exception Ex)
        {
            Ex.printStackTrace();
        }

        try
        {
            unregisterReceiver(phoneStateReceiver);
        }
        catch (Exception Ex)
        {
            Ex.printStackTrace();
        }

        // Passing true also removes the notification posted by startForeground.
        stopForeground(true);

        // Listeners of backgroundPlayerStatus get stopped with an empty FullTitle, while the
        // started broadcast carried the app name.
        Intent intent = new Intent();
        intent.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
        intent.putExtra("MediaNo", mediaNo);
        intent.putExtra("MediaName", mediaName);
        intent.putExtra("FullTitle", "");
        intent.putExtra("Status", "stopped");
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With a null intent nothing is set up, so onDestroy's unregister calls then land in their
        // catch blocks.
        if (intent != null)
        {
            mediaNo = intent.getStringExtra("MediaNo");
            mediaName = intent.getStringExtra("MediaName");
            mediaUrl = intent.getStringExtra("MediaUrl");
            mediaType = intent.getStringExtra("MediaType");
            headers = intent.getStringExtra("Headers");
            userAgent = intent.getStringExtra("UserAgent");

            // Missing flags default to the string "false"; HeadSet is later compared with "true"
            // exactly, and AutoStart is handed on to UrlUtils.preparePlayer as read.
            String autoStart = intent.getStringExtra("AutoStart");
            if (autoStart == null)
                autoStart = "false";

            String headSet = intent.getStringExtra("HeadSet");
            if (headSet == null)
                headSet = "false";

            fullTitle = getString(R.string.app_name);

            Intent broadcast = new Intent();
            broadcast.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
            broadcast.putExtra("MediaNo", mediaNo);
            broadcast.putExtra("MediaName", mediaName);
            broadcast.putExtra("FullTitle", fullTitle);
            broadcast.putExtra("Status", "started");
            sendBroadcast(broadcast);

            // Tapping the notification fires this broadcast, which stopReceiver turns into
            // stopService; FLAG_UPDATE_CURRENT reuses the PendingIntent with request code 0.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.BackgroundPlayerStop"), PendingIntent.FLAG_UPDATE_CURRENT);

            //---------------------------NOTIFICATION MANAGER-----------------------------
            notificationBuilder = new NotificationCompat.Builder(this, "BackgroundPlayer")
                    .setTicker(getString(R.string.playerservice_Ticker))
                    .setContentTitle(mediaName)
                    .setContentText(getString(R.string.playerservice_ContentText))
                    .setSmallIcon(R.drawable.baseline_audiotrack_white_24)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            // From API 26 a notification needs an existing channel, so the BackgroundPlayer
            // channel is created before build and startForeground; repeating the call for an
            // existing id is allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(new NotificationChannel("BackgroundPlayer", "Background Player", NotificationManager.IMPORTANCE_MIN));
            }

            notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps clear-all from dismissing it; id 1 keeps it apart from
            // PopupPlayer's id 2.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(1, notification);
            //----------------------------------------------------------------------------

            //---------------------------MEDIA PLAYER ------------------------------------
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

            // A second start replaces the player, so the first one and its subscription are let go
            // of.
            if (exoPlayer != null)
            {
                isPlayerReady = false;
                exoPlayer.release();
            }
            if (playStateSubscription != null)
                playStateSubscription.unsubscribe();

            // Each start builds a fresh player; the listener below is attached to this instance
            // only.
            exoPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(videoTrackSelectionFactory)).build();

            Player.EventListener eventListener = new Player.EventListener() {
                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Any playback error ends the service, and onDestroy then releases the player.
                    stopService(new Intent(BackgroundPlayer.this, BackgroundPlayer.class));
                }

                @Override
                public void onPositionDiscontinuity(int state) { }

                @Override
                public void onShuffleModeEnabledChanged(boolean isLoading) { }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (playbackState == Player.STATE_READY) {
                        isPlayerReady = true;
                    } else if (playbackState == Player.STATE_ENDED) {
                        // guessFileName derives a name from the URL. Names ending in .bin or .ts
                        // are prepared again from the same URL with autoStart "true", so such
                        // streams restart when they end. Any other name stops the service.
                        // Example: a path ending in live.ts restarts; one ending in song.mp3
                        // stops.
                        String fileExtension =
                                URLUtil.guessFileName(mediaUrl, null, null);
                        if (fileExtension.endsWith(".bin") || fileExtension.endsWith(".ts"))
                            UrlUtils.preparePlayer(BackgroundPlayer.this, exoPlayer, mediaUrl,
                                    mediaType, headers, userAgent, "true");
                        else
                            stopService(new Intent(BackgroundPlayer.this, BackgroundPlayer.class));
                    }
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters error) { }

                @Override
                public void onSeekProcessed() { }

                @Override
                public void onLoadingChanged(boolean isLoading) { }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) { }

                @Override
                public void onRepeatModeChanged(int i) { }

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) { }
            };

            exoPlayer.addListener(eventListener);

            // Preparation goes through UrlUtils with the raw Headers and UserAgent strings from
            // the intent and the autoStart string read above.
            UrlUtils.preparePlayer(this, exoPlayer, mediaUrl, mediaType, headers, userAgent, autoStart);
            //----------------------------------------------------------------------------

            //---------------------------PLAYER CAST TIMER--------------------------------
            ConnectableDevice mDevice = CastCommunicationService.connectableDevice;
            // The cast branch needs a connected device and HeadSet "true"; otherwise only http
            // URLs that also match WEB_URL get the metadata timer.
            if (mDevice != null && mDevice.isConnected() && headSet.equals("true"))
            {
                final MediaControl mediaControl = CastCommunicationService.connectableDevice.getCapability(MediaControl.class);
                if (mediaControl != null)
                {
                    // The one-off query seeds playState at once, and the subscription then updates
                    // it on each change; both store the status ordinal the same way.
                    mediaControl.getPlayState(new MediaControl.PlayStateListener()
                    {
                        public void onSuccess(Object object)
                        {
                            MediaControl.PlayStateStatus status = (MediaControl.PlayStateStatus) object;

                            playState = status.ordinal();
                        }

                        public void onError(ServiceCommandError error) { }
                    });

                    playStateSubscription = mediaControl.subscribePlayState(new MediaControl.PlayStateListener()
                    {
                        public void onSuccess(Object object)
                        {
                            MediaControl.PlayStateStatus status = (MediaControl.PlayStateStatus) object;

                            playState = status.ordinal();
                        }

                        public void onError(ServiceCommandError error) { }
                    });

                    // Ticks every 1000 ms after a 1000 ms delay on the Timer's own thread;
                    // ordinals other than 2, 3 and 4 do nothing.
                    positionTimer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            // playState holds the ordinal of MediaControl.PlayStateStatus
                            switch (playState)
                            {
                                case 3:
                                    if (skipNextUpdate)
                                    {
                                        skipNextUpdate = false;
                                        return;
                                    }
                                    else
                                    {
                                        // The player is only used from the thread that made it, and
                                        // only while onDestroy has not released it.
                                        if (isPlayerReady)
                                        {
                                            // The second isPlayerReady check runs after the hop to
                                            // the main looper and catches a release that happened
                                            // while the runnable waited.
                                            new Handler(Looper.getMainLooper()).post(() -> {
                                                if (isPlayerReady && exoPlayer.getPlayWhenReady())
                                                    exoPlayer.setPlayWhenReady(false);
                                            });
                                        }
                                    }

                                    break;
                                case 2:
                                    // Both listeners receive this service, and
                                    // PositionSyncListener also the MediaControl, to act on the
                                    // position the device query returns.
                                    mediaControl.getPosition(new PositionSyncListener(BackgroundPlayer.this, mediaControl));

                                    break;
                                case 4:
                                    mediaControl.getPosition(new SeekSyncListener(BackgroundPlayer.this));

                                    break;
                            }
                        }
                    }, 1000, 1000);
                }
            }
            else
            {
                // All three checks must pass: a valid URL, the http scheme and a full WEB_URL
                // match; https URLs fail isHttpUrl and get no timer.
                if (URLUtil.isValidUrl(mediaUrl) && URLUtil.isHttpUrl(mediaUrl) && Patterns.WEB_URL.matcher(mediaUrl).matches())
                {
                    StreamMetadata parseUtils = new StreamMetadata(mediaUrl);

                    // Runs at once, then every 10000 ms, until onDestroy cancels urlTimer. A failed
                    // refresh drops the timer, so a later start makes a new one.
                    if (urlTimer == null)
                        urlTimer = new Timer();
                    urlTimer.schedule(new PlaybackNotifyTask(BackgroundPlayer.this, parseUtils), 0, 10000);
                }
            }
            //----------------------------------------------------------------------------

            IntentFilter intentFilterStop = new IntentFilter();
            intentFilterStop.addAction(getPackageName() + ".receiver.BackgroundPlayerStop");
            registerReceiver(stopReceiver, intentFilterStop);

            IntentFilter intentFilterPhoneState = new IntentFilter();
            intentFilterPhoneState.addAction("android.intent.action.PHONE_STATE");
            // PHONE_STATE broadcasts drive phoneStateReceiver, which pauses playback for calls and
            // resumes it when the line is idle.
            registerReceiver(phoneStateReceiver, intentFilterPhoneState);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    public boolean pausedForCall = false;
    /**
     * Static and shared by every instance of this class, so a repeat of the last state is ignored
     * across restarts until onDestroy clears it.
     */
    public static String lastPhoneState;
    public BroadcastReceiver phoneStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                Bundle extras = intent.getExtras();
                if (extras != null)
                {
                    String state = extras.getString(TelephonyManager.EXTRA_STATE);
                    if (state != null)
                    {
                        // Comparing with the last state filters repeats; a null lastPhoneState
                        // never equals a state, so the first broadcast always passes.
                        if (!state.equals(lastPhoneState))
                        {
                            lastPhoneState = state;

                            // A broadcast that arrives before a player exists still updates
                            // lastPhoneState.
                            if (exoPlayer != null)
                            {
                                // Only RINGING shows the toast, and only when exoPlayer.getPlayWhenReady() is
                                // true. OFFHOOK and IDLE call setPlayWhenReady unconditionally.
                                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                                {
                                    if (exoPlayer.getPlayWhenReady())
                                    {
                                        exoPlayer.setPlayWhenReady(false);

                                        Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                                    }
                                }
                                else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
                                {
                                    exoPlayer.setPlayWhenReady(false);
                                }
                                else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
                                {
                                    exoPlayer.setPlayWhenReady(true);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception Ex)
            {
                Ex.printStackTrace();
            }
        }
    };
}

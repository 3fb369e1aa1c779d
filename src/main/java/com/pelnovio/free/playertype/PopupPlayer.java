/*
 * Runs as a foreground service that shows a movable floating window with a PlayerView and plays
 * the media last saved to the "DB" shared preferences. onStartCommand posts a notification whose
 * tap sends a stop broadcast and adds the inflated popup layout as an overlay window. It then
 * wires the drag and close buttons, builds an ExoPlayer, attaches it to the view and prepares it
 * with auto-start. An empty saved URL stops the service instead. Receivers for the stop broadcast
 * and phone-call state are registered last. onDestroy releases the player, removes the window and
 * unregisters both receivers.
 */
package com.pelnovio.free.playertype;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.cast.UrlUtils;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pelnovio.free.R;

public class PopupPlayer extends Service
{
    /**
     * Rebuilt on each start that has a saved URL, and released in onDestroy.
     */
    public SimpleExoPlayer exoPlayer;

    public View popupView;
    /**
     * Shared with the drag listener, which edits x and y in place and pushes them with
     * updateViewLayout.
     */
    public LayoutParams layoutParams;

    public String mediaUrl;
    public String mediaType;
    public String headers;
    public String userAgent;

    public WindowManager windowManager;
    public ImageButton closeButton;
    public ImageButton dragButton;
    public ProgressBar progressBar;

    /**
     * Registered for the PopupPlayerStop action, which the notification tap sends.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            context.stopService(new Intent(context, PopupPlayer.class));
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // exoPlayer stays null when the saved URL was empty, so release is skipped then.
        if (exoPlayer != null)
        {
            exoPlayer.stop(false);
            exoPlayer.release();
        }

        // popupView is set only after windowManager, so a non-null view always has a manager to
        // remove it from.
        if (windowManager != null)
        {
            if (popupView != null)
                windowManager.removeView(popupView);
        }

        // Clearing the static lets the next instance's first phone-state broadcast pass the change
        // check even when it repeats the last one.
        if (lastPhoneState != null && !lastPhoneState.equals(""))
            lastPhoneState = "";

        // Separate try blocks: unregistering a receiver that was never registered throws, and one
        // failure must not skip the other.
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

        // Removes the id 2 notification as the service leaves the foreground.
        stopForeground(true);
    }

    @Override
    public android.os.IBinder onBind(Intent intent)
    {
        return null;
    }

    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // The start intent carries no media data; every field comes from shared preferences,
            // and missing keys read as empty strings.
            SharedPreferences preferences = getSharedPreferences("DB", Context.MODE_PRIVATE);
            String mediaName = preferences.getString("PopupPlayer_MediaName", "");
            mediaUrl = preferences.getString("PopupPlayer_MediaUrl", "");
            mediaType = preferences.getString("PopupPlayer_MediaType", "");
            headers = preferences.getString("PopupPlayer_Headers", "");
            userAgent = preferences.getString("PopupPlayer_UserAgent", "");

            // Tapping the notification fires the PopupPlayerStop broadcast, which stopReceiver
            // turns into stopService.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.PopupPlayerStop"), PendingIntent.FLAG_UPDATE_CURRENT);

            //---------------------------NOTIFICATION MANAGER-----------------------------
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "PopupPlayer")
                    .setContentTitle(mediaName)
                    .setContentText(getString(R.string.standoutplayer_NotificationMessage))
                    .setSmallIcon(R.drawable.baseline_open_in_new_white_24)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            // From API 26 the PopupPlayer channel must exist before startForeground can show the
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(new NotificationChannel("PopupPlayer", "Popup Player", NotificationManager.IMPORTANCE_MIN));
            }

            Notification notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps clear-all from removing it; id 2 keeps it apart from
            // BackgroundPlayer's id 1.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(2, notification);
            //----------------------------------------------------------------------------

            //-------------------------FLOATING VIEW CREATE-------------------------------
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Without an inflater no window is made and the service stops.
            if (layoutInflater != null)
            {
                // A second start replaces the overlay and its player, so the first overlay goes.
                if (popupView != null)
                    windowManager.removeView(popupView);
                // Inflating with a null root drops the layout params of the XML root, so the
                // window's own LayoutParams size it instead.
                popupView = layoutInflater.inflate(R.layout.popup_player, null);

                //------------------CREATE WINDOW MANAGER AND LAYOUT PARAMS------------------
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // TYPE_APPLICATION_OVERLAY is needed from API 26 on and TYPE_PHONE is used before
                // that; FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_APPLICATION_OVERLAY, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                else
                    layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_PHONE, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                // TOP|START gravity makes x and y offsets from the top-left corner, so the window
                // opens 5 px in from each edge.
                layoutParams.gravity = Gravity.TOP | Gravity.START;
                layoutParams.x = 5;
                layoutParams.y = 5;

                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;
                // The width is two-thirds of the shorter screen side, so it matches in both
                // orientations. Example: 1080x2340 portrait gives 1080*2/3 = 720, and 2340x1080
                // landscape uses the height and also gives 720.
                if (width > height)
                    layoutParams.width = height * 2 / 3;
                else
                    layoutParams.width = width * 2 / 3;

                windowManager.addView(popupView, layoutParams);
                //---------------------------------------------------------------------------

                //----------------------------FLOATING VIEW ITEMS-----------------------------
                closeButton = popupView.findViewById(R.id.closeButton);
                // Closing stops the service, and onDestroy then removes this window.
                closeButton.setOnClickListener(view -> stopService(new Intent(PopupPlayer.this, PopupPlayer.class)));
                dragButton = popupView.findViewById(R.id.dragButton);
                dragButton.setOnTouchListener(new View.OnTouchListener()
                {
                    public int startX;
                    public int startY;
                    public float touchX;
                    public float touchY;

                    @Override
                    public boolean onTouch(View view, MotionEvent event)
                    {
                        switch (event.getAction())
                        {
                            // ACTION_DOWN records the window position and the raw screen touch
                            // point; raw coordinates are used because the button itself moves with
                            // the window.
                            case MotionEvent.ACTION_DOWN:
                                startX = layoutParams.x;
                                startY = layoutParams.y;
                                touchX = event.getRawX();
                                touchY = event.getRawY();

                                return true;
                            case MotionEvent.ACTION_MOVE:
                                // New position = start position + finger offset. Example: window
                                // at (5, 5), touch down at (100, 200), finger now at (160, 230)
                                // gives (65, 35).
                                layoutParams.x = startX + (int) (event.getRawX() - touchX);
                                layoutParams.y = startY + (int) (event.getRawY() - touchY);

                                windowManager.updateViewLayout(popupView, layoutParams);

                                return true;
                            case MotionEvent.ACTION_UP:
                                return true;
                        }
                        // Other actions, such as ACTION_CANCEL, are not consumed.
                        return false;
                    }
                });

                // An empty saved URL stops the service at once; the receivers are still registered
                // below and are unregistered by onDestroy.
                if (mediaUrl.equals(""))
                    stopService(new Intent(PopupPlayer.this, PopupPlayer.class));
                else
                {
                    progressBar = (ProgressBar) popupView.findViewById(R.id.progressBar);

                    PlayerView playerView = popupView.findViewById(R.id.playerView);
                    playerView.requestFocus();
                    // The close and drag buttons follow the player controls, so they show only
                    // while the controls do.
                    playerView.setControllerVisibilityListener(visibility -> {
                        if (visibility == View.VISIBLE)
                        {
                            closeButton.setVisibility(View.VISIBLE);
                            dragButton.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            closeButton.setVisibility(View.GONE);
                            dragButton.setVisibility(View.GONE);
                        }
                    });

                    //---------------------------MEDIA PLAYER ------------------------------------
                    AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

                    if (exoPlayer != null)
                        exoPlayer.release();
                    exoPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(videoTrackSelectionFactory)).build();

                    Player.EventListener eventListener = new Player.EventListener() {
                        @Override
                        public void onPlayerError(ExoPlaybackException error) {
                            stopService(new Intent(PopupPlayer.this, PopupPlayer.class));
                        }

                        @Override
                        public void onPositionDiscontinuity(int state) { }

                        @Override
                        public void onShuffleModeEnabledChanged(boolean isLoading) { }

                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                            switch (playbackState) {
                                // The spinner hides only when the player is ready and set to play;
                                // READY while paused leaves it as it was, and IDLE or BUFFERING
                                // show it.
                                case Player.STATE_READY:
                                    if (playWhenReady)
                                        progressBar.setVisibility(View.GONE);
                                    break;
                                case Player.STATE_ENDED:
                                    // Names from guessFileName ending in .bin or .ts are prepared
                                    // again from the same URL, so the stream restarts; any other
                                    // ending stops the service and closes the popup.
                                    String fileExtension =
                                            URLUtil.guessFileName(mediaUrl, null, null);
                                    if (fileExtension.endsWith(".bin") || fileExtension.endsWith(".ts"))
                                        UrlUtils.preparePlayer(PopupPlayer.this, exoPlayer, mediaUrl,
                                                mediaType, headers, userAgent, "true");
                                    else
                                        stopService(new Intent(PopupPlayer.this, PopupPlayer.class));
                                    break;
                                default:
                                    progressBar.setVisibility(View.VISIBLE);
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

                    // The view renders this player and drives it from its controls.
                    playerView.setPlayer(exoPlayer);

                    // Playback always auto-starts here, unlike BackgroundPlayer, which takes the
                    // flag from its intent.
                    UrlUtils.preparePlayer(this, exoPlayer, mediaUrl, mediaType, headers, userAgent, "true");
                    //----------------------------------------------------------------------------
                }
            }
            else
                stopService(new Intent(PopupPlayer.this, PopupPlayer.class));

            IntentFilter intentFilterStop = new IntentFilter();
            intentFilterStop.addAction(getPackageName() + ".receiver.PopupPlayerStop");
            registerReceiver(stopReceiver, intentFilterStop);

            IntentFilter intentFilterPhoneState = new IntentFilter();
            intentFilterPhoneState.addAction("android.intent.action.PHONE_STATE");
            // phoneStateReceiver handles PHONE_STATE to pause for calls and resume when the line
            // is idle.
            registerReceiver(phoneStateReceiver, intentFilterPhoneState);
        }

        // The service is not recreated after a kill until a new start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Static and separate from BackgroundPlayer's field of the same name, so each class filters
     * repeats on its own.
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
                        // A null lastPhoneState never equals the state, so the first broadcast
                        // always passes.
                        if (!state.equals(lastPhoneState))
                        {
                            lastPhoneState = state;

                            // A broadcast that arrives before any player exists still records the
                            // state.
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
                // Errors while handling a broadcast are logged and dropped, so the receiver does
                // not throw.
                Ex.printStackTrace();
            }
        }
    };
}

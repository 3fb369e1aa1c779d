/*
 * Runs a full-screen ExoPlayer activity for one media item whose number, name, URL, type, headers
 * and user agent come from the launching intent. onCreate builds the player and its controls,
 * reads the theme, orientation and any recording state saved in the "DB" preferences, then starts
 * loading through UrlUtils.preparePlayer. A one-second Timer, started in onResume and cancelled in
 * onPause, copies the player's position and duration into the seek bar and labels. Button
 * handlers, gesture callbacks and a phone-state receiver change playback, brightness and volume.
 * Recording hands the stream to FileDownloadService or HLSRecordService after a 500 ms delay, and
 * ServiceResultReceiver brings their results back, switching playback to the recorded playlist
 * file; the shared flags isPaused, isRecording, isReady and isSeeking tie these callbacks together
 * on the main thread.
 */
package com.pelnovio.free.playertype;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import b.d.b.c.i.a.bn;
import app.browser.core.util.ExitActivity;
import app.cast.UrlUtils;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pelnovio.free.R;
import com.pelnovio.free.service.FileDownloadService;
import com.pelnovio.free.service.HLSRecordService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own gesture listener: gestureDetector is built with this activity for both the plain
 * and the double-tap callbacks, and onTouchEvent feeds every touch into it.
 */
public class MainPlayer extends Activity implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener
{
    public SimpleExoPlayer player;
    public PlayerView playerView;
    public RelativeLayout topMenuLayout, footerMenuLayout;
    public ProgressBar progressBar;
    public ImageButton playButton, recordButton;
    /**
     * Bitmask of system UI flags kept across calls; setFullscreen adds or clears the fullscreen
     * and hide-navigation bits and re-applies the whole mask to playerView.
     */
    public int systemUiFlags;
    public GestureDetectorCompat gestureDetector;
    public TextView mediaDisplay, mediaDuration, mediaPosition, statusBar;
    public SeekBar positionBar;
    public AudioManager audioManager;
    public Timer timer;
    public WindowManager.LayoutParams windowParams;
    /**
     * Consecutive playback errors; onPlayerError increments it and the ready-and-playing state
     * puts it back to 0.
     */
    public int errorCount = 0;
    /**
     * Set once the player first reaches ready with playWhenReady; until then menuScreenMode
     * returns at once and onConfigurationChanged leaves the resize mode alone.
     */
    public boolean isReady = false;
    /**
     * True between onPause and onResume, so the phone receiver does not restart playback while the
     * activity is in the background.
     */
    public boolean isActivityPaused = false;
    public boolean muted = false;
    /**
     * Static, so it is shared by every MainPlayer instance; the receiver acts only when a
     * broadcast brings a state different from this value, and onDestroy resets it.
     */
    public static String phoneState; //State of phone calls
    /**
     * Set to true only when the player reports ready without playWhenReady; onResume uses it to
     * restart playback, and result code 100 needs it false before replacing the stream.
     */
    public boolean isPaused = false;
    public boolean isRecording = false; //A recording service is running for this player.
    public String recordMediaNo, recordMediaUrl; //Media currently being recorded.
    public String mediaNo, mediaName, mediaUrl, mediaType, playerControl; //Values passed in the launching intent.
    public String userAgent, headers; //requests header element
    public boolean darkTheme = false;
    /**
     * Index from 0 to 4 handed straight to playerView.setResizeMode; menuScreenMode steps it and
     * onConfigurationChanged resets it to 0.
     */
    public int screenMode = 0;
    /**
     * Music stream volume steps: startVolume is re-read from AudioManager before each swipe step,
     * and currentVolume is the value last written, kept between 0 and maxVolume.
     */
    public int startVolume, maxVolume, currentVolume;
    /**
     * brightness is a percentage from 10 to 100, divided by 100 to give the window brightness;
     * lastTouchY is the raw Y where the touch or the last applied swipe step began.
     */
    public float brightness = 100f, lastTouchY;

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Mode 0 equals Context.MODE_PRIVATE; the same "DB" file holds the theme, orientation,
        // recording and popup player keys used in this class.
        SharedPreferences sp = getSharedPreferences("DB", 0);
        darkTheme = sp.getBoolean("UseDarkTheme", false);
        // The theme has to be set before setContentView inflates the layout, or the views would
        // not take its styles.
        if(darkTheme) setTheme(R.style.BlackTheme);
        setContentView(R.layout.activity_player);
        bn.setUpWindow(true, getWindow());
        // Keeps the screen on for as long as this window is shown, whether or not playback is
        // running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Either preference is enough to lock the player to landscape, rotating only between the
        // two landscape sides.
        if(sp.getBoolean("APP_SENSOR_LANDSCAPE", false) || sp.getBoolean("PLAYER_SENSOR_LANDSCAPE", false))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        ImageButton forwardButton = findViewById(R.id.forwardButton);
        forwardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Skips ahead 30 s only when the target stays within the known duration: at 100 s
                // of 120 s, 130 > 120 so nothing happens. positionSec and durationSec are whole
                // seconds last stored by updateProgress or the seek bar.
                if(positionSec + 30 <= durationSec)
                    seekTo(positionSec + 30);
            }
        });

        playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                togglePlayback();
            }
        });

        ImageButton replayButton = findViewById(R.id.replayButton);
        replayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Goes back 30 s, or to the start when fewer than 30 s have played: at 20 s, 20 -
                // 30 < 0 so seekTo(0) runs.
                if(positionSec - 30 >= 0 && positionSec <= durationSec)
                    seekTo(positionSec - 30);
                else seekTo(0);
            }
        });

        positionBar = findViewById(R.id.positionBar);
        positionBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Runs for user drags and also for setProgress calls from updateProgress, so
                // positionSec takes the bar's value whenever the bar changes.
                positionSec = progress;
                // The labels are written here only while dragging; otherwise updateProgress writes
                // them from the player position.
                if(isSeeking)
                {
                    mediaDisplay.setText(UrlUtils.formatTime((int)positionSec * 1000));
                    mediaPosition.setText(UrlUtils.formatTime((int)positionSec * 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // Stops updateProgress from moving the thumb under the finger until the drag ends.
                isSeeking = true;
                mediaDisplay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                isSeeking = false;
                // Only the position where the drag ends is sent to the player, so intermediate
                // values cause no seeks.
                seekTo((int)positionSec);
                mediaDisplay.setVisibility(View.GONE);
            }
        });

        mediaDisplay = findViewById(R.id.mediaDisplay);
        mediaDuration = findViewById(R.id.mediaDuration);
        mediaPosition = findViewById(R.id.mediaPosition);

        // Without an AudioManager the volume fields stay 0, and menuMute and the volume swipes
        // skip their work.
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null)
        {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = startVolume;
            // Clamps the starting value so currentVolume does not exceed the stream maximum.
            if(currentVolume > maxVolume)
                currentVolume = maxVolume;
        }

        // The same LayoutParams object is changed and applied again by the brightness swipes.
        windowParams = getWindow().getAttributes();
        Intent intent = getIntent();
        // Extras absent from the intent come back as null.
        this.mediaNo = intent.getStringExtra("MediaNo");
        this.mediaName = intent.getStringExtra("MediaName");
        this.mediaUrl = intent.getStringExtra("MediaUrl");
        this.mediaType = intent.getStringExtra("MediaType");
        this.playerControl = intent.getStringExtra("PlayerControl");
        this.headers = intent.getStringExtra("Headers");
        this.userAgent = intent.getStringExtra("UserAgent");
        topMenuLayout = (RelativeLayout)findViewById(R.id.topMenuLayout);
        footerMenuLayout = (RelativeLayout)findViewById(R.id.footerMenuLayout);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        statusBar = (TextView)findViewById(R.id.statusBar);
        playerView = findViewById(R.id.playerView);
        playerView.requestFocus();

        // The adaptive factory lets DefaultTrackSelector switch between track variants according
        // to measured bandwidth.
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(videoTrackSelectionFactory)).build();
        // Only state changes and errors are handled; the other callbacks are left empty.
        Player.EventListener listener = new Player.EventListener()
        {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason)
            {
            }

            @Override
            public void onSeekProcessed()
            {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
            {
                // Every state but ready and ended shows the play icon and the loading spinner, and
                // the spinner is hidden only when ready with playWhenReady.
                switch(playbackState)
                {
                    // Ready with playWhenReady is the only state that clears errorCount, marks
                    // isReady and hides the spinner.
                    case Player.STATE_READY:
                        if(playWhenReady)
                        {
                            errorCount = 0;
                            isReady = true;
                            isPaused = false;
                            playButton.setImageResource(R.drawable.baseline_pause_circle_outline_white_48);
                            progressBar.setVisibility(ProgressBar.GONE);
                        }
                        else
                        {
                            // The setPlayWhenReady(false) issued in onPause lands here, and the
                            // isPaused it sets is what makes onResume start playback again.
                            isPaused = true;
                            playButton.setImageResource(R.drawable.baseline_play_circle_outline_white_48);
                        }
                        break;
                    case Player.STATE_ENDED:
                        // After the end isPaused is false, so onResume does not restart;
                        // togglePlayback instead seeks to 0 when positionSec equals durationSec.
                        isPaused = false;
                        playButton.setImageResource(R.drawable.baseline_play_circle_outline_white_48);
                        break;
                    default:
                        playButton.setImageResource(R.drawable.baseline_play_circle_outline_white_48);
                        progressBar.setVisibility(ProgressBar.VISIBLE);
                        break;
                }
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
            {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error)
            {
                // A failed load is not treated as a pause, so onResume will not restart it.
                isPaused = false;
                playButton.setImageResource(R.drawable.baseline_play_circle_outline_white_48);

                // errorCount goes back to 0 only when the player is ready with playWhenReady. So
                // the first two errors in a row prepare the same URL again, and the third only
                // shows the error toast.
                errorCount++;
                if(errorCount >= 3) Toast.makeText(MainPlayer.this, MainPlayer.this.getString(R.string.player_Error), Toast.LENGTH_LONG).show();
                else UrlUtils.preparePlayer(MainPlayer.this, player, MainPlayer.this.mediaUrl, MainPlayer.this.mediaType, MainPlayer.this.headers, MainPlayer.this.userAgent, "true");
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
            @Override
            public void onPositionDiscontinuity(int reason) {}
            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
            @Override
            public void onLoadingChanged(boolean isLoading) {}
            @Override
            public void onRepeatModeChanged(int repeatMode) {}
        };
        // Attaching the listener before preparePlayer below lets it see the first buffering and
        // ready states.
        player.addListener(listener);
        this.playerView.setPlayer(player);

        this.recordButton = findViewById(R.id.menuRecordMode);
        // The saved pair is read back; both values must be non-empty and a matching service call
        // must report true for isRecording to be restored.
        this.recordMediaNo = sp.getString("RecordMediaNo", "");
        this.recordMediaUrl = sp.getString("RecordMediaUrl", "");
        if(this.recordMediaNo == null || this.recordMediaNo.equals("") || this.recordMediaUrl == null || this.recordMediaUrl.equals(""))
        {
            isRecording = false;
            this.recordMediaNo = "";
            this.recordMediaUrl = "";
        }
        else
        {
            // HLSRecordService is checked before FileDownloadService; the matching service's
            // static receiver field is pointed at a new receiver of this instance so its results
            // reach these fields.
            if(bn.isServiceRunning(this, HLSRecordService.class))
            {
                isRecording = true;
                recordButton.setImageResource(R.drawable.baseline_fiber_dvr_red_24);
                HLSRecordService.progressReceiver = new ServiceResultReceiver(new Handler());
            }
            else if(bn.isServiceRunning(this, FileDownloadService.class))
            {
                isRecording = true;
                recordButton.setImageResource(R.drawable.baseline_fiber_dvr_red_24);
                FileDownloadService.recordReceiver = new ServiceResultReceiver(new Handler());
            }
            else
            {
                // Without a match the saved values are dropped, so the check below compares
                // against empty strings.
                isRecording = false;
                this.recordMediaNo = "";
                this.recordMediaUrl = "";
            }
        }

        // When the item being opened is the one being recorded, playback uses the recorded
        // playlist file instead of the source and passes a null type.
        if(this.recordMediaNo.equals(this.mediaNo) && !this.recordMediaUrl.equals("") && isRecording)
        {
            this.mediaUrl = this.recordMediaUrl; //The URL of the record in progress is passed.
            this.mediaType = null;
        }
        // The error listener calls this same method again with the same values for its retries.
        UrlUtils.preparePlayer(this, player, this.mediaUrl, this.mediaType, this.headers, this.userAgent, "true");

        gestureDetector = new GestureDetectorCompat(this, this);
        gestureDetector.setOnDoubleTapListener(this);

        // Portrait and square configurations keep the system bars at start.
        if(!isPortrait()) setFullscreen(true);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE"); //Phone incoming calls are to be received.
        // Registered in onCreate and unregistered in onDestroy, so it lives as long as this
        // instance.
        registerReceiver(phoneStateReceiver, intentFilter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(player != null)
        {
            // stop(false) keeps the playlist and position, then release frees the player's
            // resources; no player calls should follow.
            player.stop(false);
            player.release();
        }
        if(isRecording)
        {
            // Clearing the services' static receiver fields drops their references to this
            // activity's receivers, so results are no longer delivered to a destroyed screen.
            FileDownloadService.recordReceiver = null;
            HLSRecordService.progressReceiver = null;
            if(recordMediaNo.equals("") || recordMediaUrl.equals(""))
            {
                recordMediaNo = "";
                recordMediaUrl = "";
                stopService(new Intent(this, FileDownloadService.class));
                stopService(new Intent(this, HLSRecordService.class));
            }
        }
        // Resetting the shared state lets the next MainPlayer treat its first phone broadcast as a
        // change, since the receiver ignores a state equal to phoneState.
        if(phoneState != null && !phoneState.equals("")) phoneState = "";
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // the catch keeps onDestroy going.
        try
        {
            unregisterReceiver(phoneStateReceiver);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Set before pausing playback so a call ending while in the background does not restart
        // the player.
        isActivityPaused = true;

        // setPlayWhenReady(false) is called only when player.getPlayWhenReady() is true.
        if(player != null && player.getPlayWhenReady())
            player.setPlayWhenReady(false);

        // Cancelling the Timer ends its thread; onResume creates a new one, since a cancelled
        // Timer cannot be scheduled again.
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        isActivityPaused = false;

        // setPlayWhenReady(true) is called only when isPaused is set, which happens when
        // ready without playWhenReady.
        if(player != null && isPaused)
            player.setPlayWhenReady(true);

        // The TimerTask runs on the Timer's own thread, so runOnUiThread moves updateProgress to
        // the main thread where views may be touched; a delay of 0 and a period of 1000 ms refresh
        // the labels at once and then each second.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(() -> updateProgress(MainPlayer.this));
            }
        }, 0, 1000);
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                                  Player Duration
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public boolean isSeeking = false;
    public long durationSec = 0;
    public long positionSec = 0;

    /**
     * Static and given the activity explicitly; it reads milliseconds from the player and keeps
     * whole seconds, so 125,900 ms becomes 125 s.
     */
    public static void updateProgress(MainPlayer mainPlayer)
    {
        if(mainPlayer.player != null)
        {
            // Integer division truncates, and a duration the player does not know is negative, so
            // it falls to the live branch below.
            long duration = mainPlayer.player.getDuration() / 1000;
            long position = mainPlayer.player.getCurrentPosition() / 1000;
            mainPlayer.durationSec = duration;
            mainPlayer.positionSec = position;

            // A known duration turns the bar into a seek bar measured in seconds: for 5400 s the
            // max is 5400 and the thumb follows the position unless the user is dragging.
            if(duration > 0)
            {
                mainPlayer.positionBar.setMax((int)duration);
                if(!mainPlayer.isSeeking)
                    mainPlayer.positionBar.setProgress((int)position);
                mainPlayer.positionBar.setEnabled(true);
                mainPlayer.mediaDuration.setText(UrlUtils.formatTime((int)duration * 1000));
            }
            else
            {
                // Without a duration the bar is disabled and shown full; the label reads the live
                // text once the position is past 0 s, and a zero time otherwise.
                mainPlayer.positionBar.setMax(100);
                mainPlayer.positionBar.setProgress(100);
                mainPlayer.positionBar.setEnabled(false);
                if(position > 0) mainPlayer.mediaDuration.setText(mainPlayer.getString(R.string.media_Live));
                else mainPlayer.mediaDuration.setText(UrlUtils.formatTime(0));
            }

            // While dragging, the seek listener owns these labels and they show the drag target
            // instead.
            if(!mainPlayer.isSeeking)
            {
                mainPlayer.mediaDisplay.setText(UrlUtils.formatTime((int)position * 1000));
                mainPlayer.mediaPosition.setText(UrlUtils.formatTime((int)position * 1000));
            }
        }
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                                  Media Controller
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public final boolean areControlsVisible()
    {
        // Either bar counts as visible; onDoubleTap, onScroll and onConfigurationChanged use this
        // to choose between showing and hiding.
        return topMenuLayout.getVisibility() == View.VISIBLE
                || footerMenuLayout.getVisibility() == View.VISIBLE;
    }

    public final boolean isPortrait()
    {
        switch(getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                return true;
            case Configuration.ORIENTATION_LANDSCAPE:
                return false;
            default:
                // Square or undefined keeps the system bars, as portrait does.
                return true;
        }
    }

    public final void togglePlayback()
    {
        if(player != null)
        {
            // playWhenReady is the toggle: true means playing or about to play, so a press pauses.
            if(player.getPlayWhenReady()) player.setPlayWhenReady(false);
            else
            {
                // After the end the position and duration in seconds are equal, e.g. 120 and 120,
                // so playback restarts from 0 instead of staying at the end.
                if(positionSec == durationSec) seekTo((long)0);
                player.setPlayWhenReady(true);
            }
        }
    }

    public final void seekTo(long positionSec)
    {
        // Converts whole seconds to the milliseconds the player expects: 90 becomes 90,000.
        if(player != null)
            player.seekTo(positionSec * 1000);
    }

    public final void hideControls()
    {
        // Hiding the controls hides the system bars too, but only in landscape.
        if(!isPortrait()) setFullscreen(true);
        // INVISIBLE keeps the bars' layout space, and areControlsVisible counts it as hidden.
        topMenuLayout.setVisibility(View.INVISIBLE);
        footerMenuLayout.setVisibility(View.INVISIBLE);
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                                  Player Buttons
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public void menuMute(View view)
    {
        // Muting sets the music stream to 0 and unmuting writes back currentVolume, the value last
        // set at start or by a volume swipe; FLAG_SHOW_UI shows the system volume panel.
        if(audioManager != null)
        {
            if(muted)
            {
                muted = false;
                try
                {
                    // setStreamVolume can throw a SecurityException while Do Not Disturb blocks
                    // volume changes; the catch only logs it.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                muted = true;
                try
                {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public void menuPopup(View view)
    {
        // The player is paused and stopped so this activity stops pulling the stream, and any
        // running PopupPlayer is stopped before startPopupPlayer runs 500 ms later.
        player.setPlayWhenReady(false);
        player.stop(false);
        stopService(new Intent(this, PopupPlayer.class));
        new Handler().postDelayed(this::startPopupPlayer, 500);
    }

    public void menuRecordMode(View view)
    {
        // Without storage permission the request is shown and the tap is otherwise ignored, so the
        // user taps again after granting it.
        if(!UrlUtils.hasStoragePermission(this))
        {
            UrlUtils.requestStoragePermission(this);
            return;
        }

        // Stopping stops both services, whichever one was started.
        if(isRecording)
        {
            isRecording = false;
            recordMediaNo = "";
            recordMediaUrl = "";
            recordButton.setImageResource(R.drawable.baseline_fiber_dvr_black_24);
            stopService(new Intent(MainPlayer.this, FileDownloadService.class));
            stopService(new Intent(MainPlayer.this, HLSRecordService.class));
        }
        else
        {
            // Recording can start only while player.getPlayWhenReady() is true.
            if(!player.getPlayWhenReady())
            {
                Toast.makeText(this, getString(R.string.recordservice_BroadcastNotSelected), Toast.LENGTH_SHORT).show();
                return;
            }
            // An http or https URL counts as HLS when it contains .m3u8 or mediaType is "m3u8": a
            // URL ending in index.m3u8 goes to HLSRecordService, while one ending in .mp4 falls to
            // the download branch.
            if((mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://"))
                    && (mediaUrl.contains(".m3u8") || (mediaType != null && mediaType.equals("m3u8"))))
            {
                // The player is stopped and isPaused cleared before the service starts; that is
                // the state ServiceResultReceiver checks for code 100 before switching to the
                // recorded file.
                isRecording = true;
                recordMediaNo = mediaNo;
                recordMediaUrl = "";
                recordButton.setImageResource(R.drawable.baseline_fiber_dvr_red_24);
                progressBar.setVisibility(ProgressBar.VISIBLE);
                player.setPlayWhenReady(false);
                player.stop(false);
                isPaused = false;
                stopService(new Intent(MainPlayer.this, HLSRecordService.class));
                // Any earlier HLS service is stopped first, and the new one starts 500 ms later
                // through a Handler on the main thread.
                new Handler().postDelayed(MainPlayer.this::startRecordService, 500);
            }
            else if(mediaUrl.startsWith("/"))
                Toast.makeText(this, getString(R.string.recordservice_BroadcastNotSupported), Toast.LENGTH_SHORT).show();
            else
            {
                // Every remaining URL that is not a local path, such as an http link to an .mp4
                // file, is recorded by FileDownloadService.
                bn.showDialog(this, getString(R.string.downloadservice_information_Title), getString(R.string.downloadservice_information_Message), getString(android.R.string.ok), null, null, null);

                isRecording = true;
                recordMediaNo = mediaNo;
                recordMediaUrl = "";
                recordButton.setImageResource(R.drawable.baseline_fiber_dvr_red_24);
                progressBar.setVisibility(ProgressBar.VISIBLE);
                player.setPlayWhenReady(false);
                player.stop(false);
                isPaused = false;
                stopService(new Intent(MainPlayer.this, FileDownloadService.class));
                new Handler().postDelayed(MainPlayer.this::startDownloadService, 500);
            }
        }
    }

    public void menuScreenMode(View view)
    {
        // Resize modes are cycled only after isReady is set by the first ready-and-playing state.
        if(!isReady) return;

        // Cycles 0, 1, 2, 3, 4 and wraps: from 4 the increment gives 5, which resets to 0.
        screenMode++;
        if(screenMode >= 5) screenMode = 0;
        switch(screenMode)
        {
            default:
            case 0:
                Toast.makeText(this, getString(R.string.screenmode_Origin), Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(MainPlayer.this, MainPlayer.this.getString(R.string.screenmode_Scale), Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(MainPlayer.this, MainPlayer.this.getString(R.string.screenmode_Zoom), Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(MainPlayer.this, MainPlayer.this.getString(R.string.screenmode_Stretch), Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Toast.makeText(MainPlayer.this, MainPlayer.this.getString(R.string.screenmode_Zoom), Toast.LENGTH_SHORT).show();
                break;
        }
        playerView.setResizeMode(screenMode);
    }

    public void menuSleepMode(View view)
    {
        ExitActivity.setSleepMode(MainPlayer.this, darkTheme);
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                                  Window Events
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public final void setFullscreen(boolean fullscreen)
    {
        // Both bits are set or cleared together, and other bits already in systemUiFlags are kept.
        if(fullscreen)
            systemUiFlags |= (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        else
            systemUiFlags &= ~(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        playerView.setSystemUiVisibility(systemUiFlags);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // A rotation after playback has started drops any chosen resize mode back to 0.
        if(isReady)
        {
            screenMode = 0;
            playerView.setResizeMode(screenMode);
        }

        // The system bars stay visible in portrait or while the control bars show; only landscape
        // with hidden controls goes fullscreen.
        if(isPortrait() || areControlsVisible()) setFullscreen(false);
        else setFullscreen(true);
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                                  Touch Events
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only Back is handled: while the top bar shows, a press hides the controls and is
        // consumed, and a press with them hidden falls through to the default Back action.
        switch(keyCode)
        {
            default:
                break;
            case KeyEvent.KEYCODE_BACK:
                if(topMenuLayout.getVisibility() == View.VISIBLE)
                {
                    hideControls();
                    return true;
                }
                else if(event == null)
                {
                    hideControls();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The gesture detector sees every event first, so taps, double taps and swipes are
        // recognised before the status label is handled.
        this.gestureDetector.onTouchEvent(event);
        switch(event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // The status label shows brightness or volume text only while a finger is down;
                // lifting it hides and empties the label.
                statusBar.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_UP:
                statusBar.setVisibility(View.INVISIBLE);
                statusBar.setText("");
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // Starting point for the step distance measured in onScroll.
        lastTouchY = e.getRawY();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        // A double tap toggles both bars; showing them also brings back the system bars, which
        // hideControls hides again in landscape.
        if(areControlsVisible())
        {
            hideControls();
        }
        else
        {
            setFullscreen(false);
            topMenuLayout.setVisibility(View.VISIBLE);
            footerMenuLayout.setVisibility(View.VISIBLE);
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e)
    {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // Swipes are ignored while the controls show, and GestureDetector may pass a null first
        // event.
        if(e1 == null || e2 == null) return false;
        if(areControlsVisible()) return false;
        try
        {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // On a 1920 by 1080 screen barHeight is 96 px and each third is 360 px wide: swipes
            // starting in the top 96 px are ignored, the left third drives brightness, the right
            // third volume, and the middle third nothing.
            int barHeight = Math.round(dm.heightPixels / 20.0f); //5%
            float sectionWidth = (dm.widthPixels / 3);
            if(e1.getRawY() < barHeight) return false; //Don't Touch Top Bar
            // dx is the vertical movement since the last applied step, not since the touch began,
            // so one long swipe gives several steps.
            float dx = (lastTouchY - e2.getRawY());
            // Swipes that move at least as far sideways as vertically are left alone.
            if(Math.abs(e1.getRawY() - e2.getRawY()) <= Math.abs(e1.getRawX() - e2.getRawX())) return false;
            float distance = e1.getRawY() - e2.getRawY();
            if(distance > 0) //Yukarı
            {
                // A step applies only once the finger is more than barHeight past lastTouchY,
                // which then moves to the current point: on the example screen a step fires after
                // 96 px and the next one 96 px beyond that.
                if(dx > barHeight)
                {
                    lastTouchY = e2.getRawY();
                    if(e1.getRawX() < sectionWidth)
                    {
                        // Brightness rises 10 points to at most 100, giving a window brightness of
                        // 0.7 at 70 and 1.0 at 100.
                        brightness += 10;
                        if(brightness > 100) brightness = 100;
                        statusBar.setText(MainPlayer.this.getString(R.string.player_Brightness, String.valueOf(brightness)));
                        windowParams.screenBrightness = (brightness / 100);
                        getWindow().setAttributes(windowParams);
                    }
                    else if(e1.getRawX() > (sectionWidth * 2))
                    {
                        if(audioManager != null)
                        {
                            // The volume is re-read each step so changes from the hardware keys
                            // are kept: a read of 7 becomes 8, capped at maxVolume, and flag 0
                            // shows no system panel.
                            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            currentVolume = startVolume;
                            currentVolume = currentVolume + 1;
                            if(currentVolume > maxVolume) currentVolume = maxVolume;
                            try
                            {
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                            statusBar.setText(MainPlayer.this.getString(R.string.player_Volume, String.valueOf(currentVolume)));
                        }
                    }
                }
                // Any upward vertical swipe is consumed, even before a step has been applied.
                return true;
            }
            if(distance < 0) //Aşağı
            {
                if(dx * (-1) > barHeight)
                {
                    lastTouchY = e2.getRawY();
                    if(e1.getRawX() < sectionWidth)
                    {
                        // Brightness falls 10 points but stops at 10, a window brightness of 0.1,
                        // so the screen does not go fully dark.
                        brightness -= 10;
                        if(brightness < 10)
                        {
                            brightness = 10;
                            statusBar.setText(MainPlayer.this.getString(R.string.player_Brightness, String.valueOf(0.0)));
                        }
                        else
                        {
                            statusBar.setText(MainPlayer.this.getString(R.string.player_Brightness, String.valueOf(brightness)));
                        }
                        windowParams.screenBrightness = (brightness / 100);
                        getWindow().setAttributes(windowParams);
                    }
                    else if(e1.getRawX() > (sectionWidth * 2))
                    {
                        if(audioManager != null)
                        {
                            // Mirrors the upward case: one step down per threshold, never below 0.
                            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            currentVolume = startVolume;
                            currentVolume = currentVolume - 1;
                            if(currentVolume < 0) currentVolume = 0;
                            try
                            {
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                            statusBar.setText(MainPlayer.this.getString(R.string.player_Volume, String.valueOf(currentVolume)));
                        }
                    }
                }
                return true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // Returns false when an event is missing or reading it throws, and true otherwise; the
        // thresholds are 100 px of travel and 100 px per second of speed.
        if(e1 == null || e2 == null) return false;
        try
        {
            float dy = e2.getY() - e1.getY();
            float dx = e2.getX() - e1.getX();
            if(Math.abs(dx) > Math.abs(dy))
            {
                if(Math.abs(dx) > 100 && Math.abs(velocityX) > 100)
                {
                    if(dx > 0)
                    {

                    }
                    else if(dx < 0)
                    {

                    }
                }
            }
            else
            {
                if(Math.abs(dy) > 100 && Math.abs(velocityY) > 100)
                {
                    if(dy > 0)
                    {

                    }
                    else if(dy < 0)
                    {

                    }
                }
            }
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                                  Other
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    //Launches the popup player and closes this activity.
    public void startPopupPlayer()
    {
        // Nothing happens when bn.isServiceRunning is true for PopupPlayer.
        if(bn.isServiceRunning(this, PopupPlayer.class)) return;

        boolean functionAllowed = true;
        // From API 23, drawing over other apps needs the user's permission; without it the
        // dialog's OK opens the system setting for this package and nothing is started.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainPlayer.this))
        {
            functionAllowed = false;
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            bn.showDialog(this, getString(R.string.standoutplayer_Permission_Title), getString(R.string.standoutplayer_Permission_Message), getString(android.R.string.ok), (dialog, which) -> {
                try
                {
                    startActivity(intent);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }, getString(android.R.string.cancel), null);
        }
        if(functionAllowed)
        {
            Toast.makeText(this, getString(R.string.standoutplayer_ToastMessage), Toast.LENGTH_LONG).show();
            // The media values go into preference keys; the service intent below carries no
            // extras.
            SharedPreferences sp = getSharedPreferences("DB", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("PopupPlayer_MediaNo", mediaNo);
            editor.putString("PopupPlayer_MediaName", mediaName);
            editor.putString("PopupPlayer_MediaUrl", mediaUrl);
            editor.putString("PopupPlayer_MediaType", mediaType);
            editor.putString("PopupPlayer_PlayerControl", playerControl);
            editor.putString("PopupPlayer_Headers", headers);
            editor.putString("PopupPlayer_UserAgent", userAgent);
            // commit writes synchronously and returns whether it succeeded, so the values are
            // stored before the service starts; on failure nothing starts and the activity stays
            // open.
            if(editor.commit())
            {
                Intent popupPlayer = new Intent(this, PopupPlayer.class);
                // From API 26 a service launched with startForegroundService has to call
                // startForeground within a few seconds.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(popupPlayer);
                else startService(popupPlayer);
                // Closing the activity runs onDestroy, which releases this player.
                finish();
            }
        }
    }

    public void startDownloadService()
    {
        // Receives the item and request values as extras plus a new ServiceResultReceiver; this
        // runs from the Handler posted in menuRecordMode on the main thread, so the receiver's
        // Handler delivers results there.
        Intent downloadService = new Intent(this, FileDownloadService.class);
        downloadService.putExtra("MediaNo", mediaNo);
        downloadService.putExtra("MediaName", mediaName);
        downloadService.putExtra("MediaUrl", mediaUrl);
        downloadService.putExtra("Headers", headers);
        downloadService.putExtra("UserAgent", userAgent);
        downloadService.putExtra("RecordReceiver", new ServiceResultReceiver(new Handler()));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(downloadService);
        else startService(downloadService);
    }

    public void startRecordService()
    {
        // Same extras as startDownloadService, sent to HLSRecordService; mediaType is not passed.
        Intent hlsService = new Intent(this, HLSRecordService.class);
        hlsService.putExtra("MediaNo", mediaNo);
        hlsService.putExtra("MediaName", mediaName);
        hlsService.putExtra("MediaUrl", mediaUrl);
        hlsService.putExtra("Headers", headers);
        hlsService.putExtra("UserAgent", userAgent);
        hlsService.putExtra("RecordReceiver", new ServiceResultReceiver(new Handler()));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(hlsService);
        else startService(hlsService);
    }

    /**
     * An inner class, not static, so results update this activity's fields and views directly; the
     * Handler given at construction decides the thread onReceiveResult runs on.
     */
    public class ServiceResultReceiver extends ResultReceiver
    {
        public ServiceResultReceiver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData)
        {
            super.onReceiveResult(resultCode, resultData);
            // Code 0 ends the recording state and puts the black icon back; codes 99 and 100 carry
            // the playlist file path under "PlaylistFile".
            if(resultCode == 0)
            {
                isRecording = false;
                recordMediaNo = "";
                recordMediaUrl = "";
                recordButton.setImageResource(R.drawable.baseline_fiber_dvr_black_24);
            }
            else if(resultCode == 99 && isRecording)
            {
                // Code 99 only stores the playlist path and leaves playback untouched.
                recordMediaUrl = resultData.getString("PlaylistFile");
            }
            else if(resultCode == 100 && isRecording && recordMediaNo.equals(mediaNo) && !player.getPlayWhenReady() && !isPaused)
            {
                // Code 100 switches playback to the recorded playlist only for the item being
                // recorded and only in the stopped, not-paused state left by menuRecordMode, so a
                // user who has paused or restarted the source is not interrupted.
                recordMediaUrl = resultData.getString("PlaylistFile");
                mediaUrl = recordMediaUrl;
                mediaType = null;
                UrlUtils.preparePlayer(MainPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
            }
        }
    }

    public BroadcastReceiver phoneStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // The call state comes in the EXTRA_STATE extra; broadcasts without extras are
                // ignored.
                Bundle bundle = intent.getExtras();
                if(bundle != null)
                {
                    String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                    // Repeated broadcasts with the same state are dropped by comparing with the
                    // shared phoneState, so each change acts once.
                    if(state != null && !state.equals(phoneState))
                    {
                        phoneState = state;
                        if(player != null)
                        {
                            if(state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                            {
                                // Ringing pauses and shows a toast only when playback was on.
                                if(player.getPlayWhenReady())
                                {
                                    player.setPlayWhenReady(false);
                                    Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                                }
                            }
                            else if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
                            {
                                // Off-hook always calls setPlayWhenReady(false). Ringing does so only
                                // when player.getPlayWhenReady() is true.
                                player.setPlayWhenReady(false);
                            }
                            else if(state.equals(TelephonyManager.EXTRA_STATE_IDLE))
                            {
                                // When the call ends, setPlayWhenReady(true) is skipped while the activity
                                // is between onPause and onResume.
                                if(!isActivityPaused)
                                    player.setPlayWhenReady(true);
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    };
}

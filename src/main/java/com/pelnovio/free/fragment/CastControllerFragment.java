/*
 * Mini controller for the device held in CastCommunicationService.connectableDevice. While
 * resumed, a Timer fires every 5 seconds and does its work on the UI thread. With no connected
 * device it hides the bar. Otherwise it requests the play state through PlayStateCallback, or,
 * when the device lacks that capability, sets state 10 and shows the app name. The play button
 * chooses play or pause from currentPlayerState, and tapping the bar opens PlaybackController. A
 * "<package>.receiver.showDialog" broadcast hands a notice to bn.showNotice, and both the timer
 * and the receiver are torn down in onPause.
 */
package com.pelnovio.free.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import b.d.b.c.i.a.bn;
import app.cast.ui.PlayStateCallback;
import app.cast.ui.PlayingStateListener;
import app.cast.ui.PausedStateListener;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;
import com.pelnovio.free.R;
import com.pelnovio.free.activity.BatteryOptimization;
import com.pelnovio.free.activity.PlaybackController;
import com.pelnovio.free.service.CastCommunicationService;

import java.util.Timer;
import java.util.TimerTask;

public class CastControllerFragment extends Fragment {

    public boolean isGetMediaInfo = false;
    /**
     * Set true before each getPlayState request; while it is true, timer ticks send no new
     * request.
     */
    public boolean isGetPlayState = false;

    /**
     * Stays -1 until a state is known, and while it is -1 the play button does nothing.
     */
    public int currentPlayerState = -1;

    public RelativeLayout castControllerRelativeLayout;
    public TextView mediaName;
    public ImageButton playButton;

    /**
     * The poll that asks the device for its play state; its callbacks reach the fragment through
     * it.
     */
    public abstract static class ControllerStateHandler extends TimerTask {
        /**
         * Lets PlayStateCallback, which is given the task, reach the fragment's fields.
         */
        public final CastControllerFragment fragment;

        public ControllerStateHandler(CastControllerFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * Null while paused; onResume creates a new Timer each time because a cancelled Timer cannot
     * be rescheduled.
     */
    public Timer castTimer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_castcontroller, viewGroup, false);

        castControllerRelativeLayout = view.findViewById(R.id.CastControllerRelativeLayout);
        // Stays hidden until a timer tick finds a connected device.
        castControllerRelativeLayout.setVisibility(View.GONE);
        castControllerRelativeLayout.setOnClickListener(view1 -> startActivity(new Intent(getContext(), PlaybackController.class)));

        playButton = view.findViewById(R.id.playButton);
        playButton.setOnClickListener(view12 -> {
            ConnectableDevice connectableDevice = CastCommunicationService.connectableDevice;

            // Taps are ignored unless a device is connected and offers MediaControl.
            if (connectableDevice != null && connectableDevice.isConnected() ) {
                MediaControl mediaControl = connectableDevice.getCapability(MediaControl.class);
                if (mediaControl != null) {
                    // 2 while playing, 3 while paused, 10 when the device cannot report its play state
                    switch (currentPlayerState) {
                        // With no play-state support, each tap sends play with no listener, and
                        // the state stays 10.
                        case 10: {
                            playButton.setImageResource(R.drawable.baseline_play_arrow_white_36);
                            mediaControl.play(null);

                            break;
                        }
                        case 3: {
                            // In a lambda, "this" is the fragment, so the listeners get the
                            // fragment rather than the click handler.
                            mediaControl.play(new PlayingStateListener(this));
                            break;
                        }
                        case 2: {
                            mediaControl.pause(new PausedStateListener(this));
                            break;
                        }
                    }
                }
            }
        });

        mediaName = view.findViewById(R.id.MediaName);

        return view;
    }

    public BroadcastReceiver showDialogBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DialogInterface.OnClickListener onPositiveListener = (dialog, which) -> {
                // The OK action opens BatteryOptimization only when
                // bn.isIgnoringBatteryOptimizations returns false.
                if (!bn.isIgnoringBatteryOptimizations(context)) {
                    startActivity(new Intent(context, BatteryOptimization.class));
                }
            };

            // Passed with the cancel label, so cancel has no action attached.
            DialogInterface.OnClickListener onNeutralListener = null;

            bn.showNotice(getActivity(), getString(R.string.dialogcheckbox_Main_Title), getString(R.string.dialogcheckbox_Main_Message, getString(R.string.app_name)), getString(android.R.string.ok), onPositiveListener, getString(android.R.string.cancel), onNeutralListener);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        castTimer = new Timer();
        // A zero delay makes the first check run immediately, then repeat every 5000 ms on the
        // Timer's own thread.
        castTimer.scheduleAtFixedRate(new ControllerStateHandler(this) {
            @Override
            public void run() {
                // getActivity here is the fragment's, because TimerTask has no such method, and it
                // is null once the fragment is detached.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        ConnectableDevice connectableDevice = CastCommunicationService.connectableDevice;

                        if (connectableDevice != null && connectableDevice.isConnected()) {
                            boolean hasCapability = connectableDevice.hasCapability("MediaControl.PlayState");
                            MediaControl mediaControl = connectableDevice.getCapability(MediaControl.class);
                            if (mediaControl != null) {
                                if (hasCapability) {
                                    if (!isGetPlayState) {
                                        isGetPlayState = true;

                                        // "this" is the ControllerStateHandler, which carries the
                                        // fragment to the callback.
                                        mediaControl.getPlayState(new PlayStateCallback(this));
                                    }

                                } else {
                                    // Marks the device as unable to report play state, so taps use
                                    // the plain play path.
                                    currentPlayerState = 10;
                                    mediaName.setText(getString(R.string.app_name));
                                    castControllerRelativeLayout.setVisibility(View.VISIBLE);
                                }
                            }

                        } else {
                            // Only hides the bar; currentPlayerState and isGetPlayState keep their
                            // last values for the next connection.
                            castControllerRelativeLayout.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }, 0, 5000);

        Context context = getContext();
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(context.getPackageName() + ".receiver.showDialog");
            context.registerReceiver(showDialogBroadcastReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (castTimer != null) {
            // Stops future ticks so the task no longer touches views after pause.
            castTimer.cancel();
            castTimer = null;
        }

        Context context = getContext();
        if (context != null){
            try {
                // Unregistering is wrapped because it throws if registration never happened.
                context.unregisterReceiver(showDialogBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * A bar that shows what BackgroundPlayer is playing and lets the user stop it. When the screen
 * resumes, UpdateUI fills the bar from BackgroundPlayer's static mediaName and fullTitle,
 * depending on bn.isServiceRunning. Later changes arrive as broadcasts on
 * "<package>.receiver.backgroundPlayerStatus" carrying Status, MediaName and FullTitle. The
 * receiver is registered only between onResume and onPause, so broadcasts sent while paused are
 * missed, and the next UpdateUI call catches up.
 */
package com.pelnovio.free.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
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

import com.pelnovio.free.R;
import com.pelnovio.free.playertype.BackgroundPlayer;

public class BackgroundControllerFragment extends Fragment {

    public RelativeLayout backgroundControllerRelativeLayout;
    public TextView mediaName;
    public TextView description;

    /**
     * Uses the views found in onCreateView and is called only from onResume, which comes after the
     * view is created.
     */
    private void UpdateUI (Context context) {
        // Show the controller while the background player service is running
        if (bn.isServiceRunning(context, BackgroundPlayer.class)) {
            mediaName.setText(BackgroundPlayer.mediaName);
            description.setText(BackgroundPlayer.fullTitle);
            backgroundControllerRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            backgroundControllerRelativeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_backgroundcontroller, viewGroup, false);

        backgroundControllerRelativeLayout = view.findViewById(R.id.BackgroundControllerRelativeLayout);

        ImageButton playButton = view.findViewById(R.id.playButton);
        // Hides the bar at once instead of waiting for a "stopped" broadcast, and does so even
        // when there is no context to stop the service.
        playButton.setOnClickListener(view12 -> {
            Context context = getContext();
            if (context != null) {
                context.stopService(new Intent(getContext(), BackgroundPlayer.class));
            }

            backgroundControllerRelativeLayout.setVisibility(View.GONE);
        });

        mediaName = view.findViewById(R.id.MediaName);
        description = view.findViewById(R.id.Description);

        return view;
    }

    public BroadcastReceiver backgroundControllerBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String status = intent.getStringExtra("Status");
            // Any non-null status other than "stopped" shows the bar; a missing status hides it.
            if (status != null && !status.equals("stopped")){
                backgroundControllerRelativeLayout.setVisibility(View.VISIBLE);
            } else {
                backgroundControllerRelativeLayout.setVisibility(View.GONE);
            }

            // The text is updated even when the bar is hidden, and a missing extra sets null,
            // which the TextView shows as empty.
            mediaName.setText(intent.getStringExtra("MediaName"));
            description.setText(intent.getStringExtra("FullTitle"));
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            // The action is prefixed with the app's package name, so the sender must build it the
            // same way.
            filter.addAction(context.getPackageName() + ".receiver.backgroundPlayerStatus");
            context.registerReceiver(backgroundControllerBroadcastReceiver, filter);

            // Runs after registering, so the bar starts from the service's current state.
            UpdateUI(context);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Context context = getContext();
        if (context != null){
            try {
                // unregisterReceiver throws if the receiver was never registered, for example when
                // the context was null in onResume, so that case is only logged.
                context.unregisterReceiver(backgroundControllerBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

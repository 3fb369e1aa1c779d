/*
 * A status bar for a running FileDownloadService or HLSRecordService that can stop them. When the
 * screen resumes, UpdateUI fills it from the running service's static mediaName and appName, as
 * reported by bn.isServiceRunning. While resumed, broadcasts on
 * "<package>.receiver.downloadStatus" with Status, MediaName and Description keep it current. The
 * receiver lives only between onResume and onPause, so updates sent while paused are missed until
 * the next UpdateUI call.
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
import com.pelnovio.free.service.FileDownloadService;
import com.pelnovio.free.service.HLSRecordService;

public class DownloadStatusFragment extends Fragment {

    public RelativeLayout downloadStatusRelativeLayout;
    public TextView mediaName;
    public TextView description;

    /**
     * FileDownloadService is checked first, so if both services run, only the download's names are
     * shown.
     */
    private void UpdateUI (Context context) {
        // Show the status while a download or recording service is running
        if (bn.isServiceRunning(context, FileDownloadService.class)) {
            mediaName.setText(FileDownloadService.mediaName);
            description.setText(FileDownloadService.appName);

            downloadStatusRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            if (bn.isServiceRunning(context, HLSRecordService.class)) {
                mediaName.setText(HLSRecordService.mediaName);
                description.setText(HLSRecordService.appName);

                downloadStatusRelativeLayout.setVisibility(View.VISIBLE);
            } else {
                downloadStatusRelativeLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_downloadstatus, viewGroup, false);

        downloadStatusRelativeLayout = view.findViewById(R.id.DownloadStatusRelativeLayout);

        ImageButton playButton = view.findViewById(R.id.playButton);
        // Stops both services whatever is running, and hides the bar even when no context is
        // available.
        playButton.setOnClickListener(view12 -> {
            Context context = getContext();
            if (context != null) {
                context.stopService(new Intent(getContext(), FileDownloadService.class));
                context.stopService(new Intent(getContext(), HLSRecordService.class));
            }

            downloadStatusRelativeLayout.setVisibility(View.GONE);
        });

        mediaName = view.findViewById(R.id.MediaName);
        description = view.findViewById(R.id.Description);

        return view;
    }

    public BroadcastReceiver downloadStatusBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String status = intent.getStringExtra("Status");
            // The bar is visible for any non-null status except "stopped"; a missing status hides
            // it.
            if (status != null && !status.equals("stopped")){
                downloadStatusRelativeLayout.setVisibility(View.VISIBLE);
            } else {
                downloadStatusRelativeLayout.setVisibility(View.GONE);
            }

            mediaName.setText(intent.getStringExtra("MediaName"));
            // Reads the "Description" extra, whereas the background player's broadcast uses
            // "FullTitle". A missing extra shows empty text.
            description.setText(intent.getStringExtra("Description"));
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            // The sender must use the same package-name prefix for this action.
            filter.addAction(context.getPackageName() + ".receiver.downloadStatus");
            context.registerReceiver(downloadStatusBroadcastReceiver, filter);

            // Called after registering, so the initial state comes from the services themselves.
            UpdateUI(context);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Context context = getContext();
        if (context != null){
            try {
                // Throws if registration never happened, such as when the context was null in
                // onResume, so the exception is only logged.
                context.unregisterReceiver(downloadStatusBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Stand-in for Connect SDK (com.connectsdk), which the registry does not serve, and for the TVs it
 * talks to, which are devices: not rebuilt. Only the members the app calls.
 * A dialog listing the devices the DiscoveryManager knows.
 */
package com.connectsdk.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.connectsdk.discovery.DiscoveryManager;

import java.util.ArrayList;

public class DevicePicker {
    private final Activity activity;
    private ConnectableDevice picked;

    public DevicePicker(Activity activity) { this.activity = activity; }

    public AlertDialog getPickerDialog(String title, AdapterView.OnItemClickListener listener) {
        ArrayAdapter<ConnectableDevice> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(list).setNegativeButton(android.R.string.cancel, null).create();
        list.setOnItemClickListener((parent, view, position, id) -> {
            listener.onItemClick(parent, view, position, id);
            dialog.dismiss();
        });
        dialog.setOnShowListener(d -> {
            adapter.clear();
            adapter.addAll(DiscoveryManager.getInstance().getAllDevices().values());
        });
        return dialog;
    }

    public void pickDevice(ConnectableDevice device) { picked = device; }

    public void cancelPicker() {
        if (picked != null && picked.isConnected()) picked.disconnect();
        picked = null;
    }
}

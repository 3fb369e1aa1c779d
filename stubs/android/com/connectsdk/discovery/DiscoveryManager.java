/*
 * Stand-in for Connect SDK (com.connectsdk), which the registry does not serve, and for the TVs it
 * talks to, which are devices: not rebuilt. Only the members the app calls.
 * It finds the devices a run or a test sets up: those named in the system property
 * "connectsdk.devices" as "Name:Service+Service;Name:Service" (the name is also the id), and any
 * added with addDevice.
 */
package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.discovery.provider.DiscoveryProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager {
    public enum PairingLevel { OFF, ON }

    private static DiscoveryManager instance;
    private static final Map<String, ConnectableDevice> devices = new LinkedHashMap<>();
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean started;

    public static synchronized void init(Context context) {
        if (instance == null) instance = new DiscoveryManager();
        String setting = System.getProperty("connectsdk.devices", "");
        for (String entry : setting.split(";")) {
            String[] parts = entry.split(":");
            if (parts.length == 2 && !devices.containsKey(parts[0].trim())) {
                addDevice(new ConnectableDevice(parts[0].trim(), parts[0].trim(), parts[1].trim().split("\\+")));
            }
        }
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) throw new IllegalStateException("Call DiscoveryManager.init(Context) first");
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) instance.onDestroy();
        instance = null;
    }

    /** A device comes into reach; a started manager reports it at once. */
    public static synchronized void addDevice(ConnectableDevice device) {
        devices.put(device.getId(), device);
        if (instance != null && instance.started) instance.report(device);
    }

    private void report(ConnectableDevice device) {
        main.post(() -> {
            for (DiscoveryManagerListener listener : listeners) listener.onDeviceAdded(this, device);
        });
    }

    public void addListener(DiscoveryManagerListener listener) { listeners.add(listener); }

    public void removeListener(DiscoveryManagerListener listener) { listeners.remove(listener); }

    public void setPairingLevel(PairingLevel level) {
    }

    public void registerDeviceService(Class<? extends DeviceService> service, Class<? extends DiscoveryProvider> provider) {
    }

    public void start() {
        started = true;
        for (ConnectableDevice device : getAllDevices().values()) report(device);
    }

    public void stop() { started = false; }

    public void onDestroy() {
        started = false;
        listeners.clear();
    }

    public Map<String, ConnectableDevice> getAllDevices() {
        synchronized (DiscoveryManager.class) {
            return new LinkedHashMap<>(devices);
        }
    }
}

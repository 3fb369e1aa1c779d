/*
 * Stand-in for Connect SDK (com.connectsdk), which the registry does not serve, and for the TVs it
 * talks to, which are devices: not rebuilt. Only the members the app calls.
 * A device is set up by a run or a test with its name and the services it offers. It keeps its
 * own play state from the commands it gets and answers each one on the main thread; it fetches
 * nothing, so a media's duration is unknown (-1) unless the run sets it.
 */
package com.connectsdk.device;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.WebAppLauncher;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.WebAppSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the SDK, where each service object carries its own capabilities, this stub routes every
 * call to one inner Player, whichever services the device was given.
 */
public class ConnectableDevice {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String id, friendlyName;
    private final List<String> serviceNames;
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private boolean connected;
    private DeviceService.PairingType pairingType;
    /** The capability names the device answers to; a run may change them. */
    public final Set<String> capabilities = new HashSet<>();
    /** The app that was launched on the device, and the pairing key it was sent. */
    public String launchedWebApp, pairingKey;

    /** Play state. */
    public MediaInfo media;
    public MediaControl.PlayStateStatus state = MediaControl.PlayStateStatus.Unknown;
    public long duration = -1;
    private long position, playingSince;
    private final List<MediaControl.PlayStateListener> stateSubscribers = new CopyOnWriteArrayList<>();
    private final List<MediaPlayer.MediaInfoListener> mediaSubscribers = new CopyOnWriteArrayList<>();
    private final Player player = new Player();

    public ConnectableDevice(String id, String friendlyName, String... serviceNames) {
        this.id = id;
        this.friendlyName = friendlyName;
        this.serviceNames = Arrays.asList(serviceNames);
        capabilities.addAll(Arrays.asList("MediaPlayer.MediaInfo.Get", "MediaPlayer.MediaInfo.Subscribe", "MediaControl.PlayState",
                "MediaControl.PlayState.Subscribe", "MediaControl.Duration", "MediaControl.Position", "MediaControl.Seek"));
        for (String name : serviceNames) {
            if (name.equals("Chromecast") || name.equals("FireTV")) capabilities.add("MediaPlayer.Subtitle.WebVTT");
            if (name.equals("DLNA") || name.equals("Roku")) capabilities.add("MediaPlayer.Subtitle.SRT");
            if (name.equals("Roku") || name.equals("FireTV")) capabilities.add("KeyControl.Back");
        }
    }

    public String getId() { return id; }

    public String getFriendlyName() { return friendlyName; }

    public String getConnectedServiceNames() { return connected ? String.join(", ", serviceNames) : ""; }

    public List<ConnectableDeviceListener> getListeners() { return listeners; }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(ConnectableDeviceListener listener) { listeners.remove(listener); }

    public void setPairingType(DeviceService.PairingType pairingType) { this.pairingType = pairingType; }

    /**
     * The SDK's connect opens each service and may call onPairingRequired or onConnectionFailed,
     * but this stub only marks the device connected and posts onDeviceReady, and sendPairingKey
     * just stores the key.
     */
    public void connect() {
        MAIN.post(() -> {
            connected = true;
            for (ConnectableDeviceListener listener : listeners) listener.onDeviceReady(this);
        });
    }

    public void disconnect() {
        if (!connected) return;
        connected = false;
        MAIN.post(() -> {
            for (ConnectableDeviceListener listener : listeners) listener.onDeviceDisconnected(this);
        });
    }

    public boolean isConnected() { return connected; }

    public void sendPairingKey(String key) { pairingKey = key; }

    /**
     * The SDK returns the device's own service object, but this stub makes a new base
     * DeviceService on each call, never a CastService or other subclass.
     */
    public DeviceService getServiceByName(String name) {
        return serviceNames.contains(name) ? new DeviceService(name) : null;
    }

    /**
     * The SDK looks for the capability among the device's services, but here the same Player
     * serves as MediaPlayer, MediaControl, KeyControl and WebAppLauncher for every device.
     */
    public <T extends CapabilityMethods> T getCapability(Class<T> capability) {
        return capability.isInstance(player) ? capability.cast(player) : null;
    }

    public boolean hasCapability(String capability) { return capabilities.contains(capability); }

    /** The position in ms, moving on while the device plays. */
    public long currentPosition() {
        long now = state == MediaControl.PlayStateStatus.Playing ? position + System.currentTimeMillis() - playingSince : position;
        return duration > 0 ? Math.min(now, duration) : now;
    }

    private void setState(MediaControl.PlayStateStatus newState) {
        position = currentPosition();
        playingSince = System.currentTimeMillis();
        state = newState;
        for (MediaControl.PlayStateListener listener : stateSubscribers) answer(listener, newState);
    }

    private <T> void answer(ResponseListener<T> listener, T result) {
        if (listener == null) return;
        MAIN.post(() -> {
            if (connected) listener.onSuccess(result);
            else listener.onError(new ServiceCommandError("The device is not connected"));
        });
    }

    private void command(ResponseListener<Object> listener, Runnable change) {
        if (connected && media != null) {
            change.run();
            answer(listener, null);
        } else if (listener != null) {
            MAIN.post(() -> listener.onError(new ServiceCommandError("Nothing is loaded on the device")));
        }
    }

    @Override
    public String toString() { return friendlyName; }

    private class Player implements MediaPlayer, MediaControl, KeyControl, WebAppLauncher {
        @Override
        public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
            if (connected) {
                media = mediaInfo;
                position = 0;
                setState(PlayStateStatus.Playing);
                for (MediaInfoListener subscriber : mediaSubscribers) answer(subscriber, mediaInfo);
            }
            answer(listener, new MediaLaunchObject(this));
        }

        @Override
        public void getMediaInfo(MediaInfoListener listener) {
            if (media == null) MAIN.post(() -> listener.onError(new ServiceCommandError("Nothing is loaded on the device")));
            else answer(listener, media);
        }

        @Override
        public ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener) {
            mediaSubscribers.add(listener);
            if (media != null) answer(listener, media);
            return () -> mediaSubscribers.remove(listener);
        }

        @Override
        public void play(ResponseListener<Object> listener) { command(listener, () -> setState(PlayStateStatus.Playing)); }

        @Override
        public void pause(ResponseListener<Object> listener) { command(listener, () -> setState(PlayStateStatus.Paused)); }

        @Override
        public void stop(ResponseListener<Object> listener) {
            command(listener, () -> {
                position = 0;
                setState(PlayStateStatus.Idle);
            });
        }

        @Override
        public void rewind(ResponseListener<Object> listener) { seek(Math.max(0, currentPosition() - 10000), listener); }

        @Override
        public void fastForward(ResponseListener<Object> listener) { seek(currentPosition() + 10000, listener); }

        @Override
        public void seek(long target, ResponseListener<Object> listener) {
            command(listener, () -> {
                position = duration > 0 ? Math.min(target, duration) : target;
                playingSince = System.currentTimeMillis();
            });
        }

        @Override
        public void getDuration(DurationListener listener) { answer(listener, (Object) duration); }

        @Override
        public void getPosition(PositionListener listener) { answer(listener, (Object) currentPosition()); }

        @Override
        public void getPlayState(PlayStateListener listener) { answer(listener, state); }

        @Override
        public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
            stateSubscribers.add(listener);
            answer(listener, state);
            return () -> stateSubscribers.remove(listener);
        }

        @Override
        public void back(ResponseListener<Object> listener) { answer(listener, null); }

        @Override
        public void launchWebApp(String webAppId, boolean relaunchIfRunning, WebAppSession.LaunchListener listener) {
            launchedWebApp = webAppId;
            answer(listener, new WebAppSession(webAppId));
        }
    }
}

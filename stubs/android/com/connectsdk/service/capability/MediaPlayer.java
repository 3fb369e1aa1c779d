/*
 * Stand-in for Connect SDK (com.connectsdk), which the registry does not serve, and for the TVs it
 * talks to, which are devices: not rebuilt. Only the members the app calls.
 * The listeners take Object results, as the app's callbacks are written.
 */
package com.connectsdk.service.capability;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;

public interface MediaPlayer extends CapabilityMethods {

    /** The result is a MediaLaunchObject. */
    interface LaunchListener extends ResponseListener<Object> {
    }

    /** The result is the MediaInfo being played. */
    interface MediaInfoListener extends ResponseListener<Object> {
    }

    class MediaLaunchObject {
        public MediaControl mediaControl;

        public MediaLaunchObject(MediaControl mediaControl) { this.mediaControl = mediaControl; }
    }

    void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener);

    void getMediaInfo(MediaInfoListener listener);

    ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener);
}

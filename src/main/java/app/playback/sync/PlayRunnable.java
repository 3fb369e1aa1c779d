/*
 * Runnable that calls play with a null listener on the held MediaControl. ResumeListener posts it
 * on a Handler to restart the remote device after a delay.
 */
package app.playback.sync;

import com.connectsdk.service.capability.MediaControl;

public final class PlayRunnable implements Runnable {
    public final MediaControl control;

    public PlayRunnable(MediaControl control) {
        this.control = control;
    }

    @Override
    public final void run() {
        this.control.play(null);
    }
}

/*
 * Callback for the remote pause that PositionSyncListener issues when the remote device is 500 to
 * 3000 ms ahead. It starts the local player, then posts PlayRunnable to resume the remote device.
 */
package app.playback.sync;

import android.os.Handler;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

public class ResumeListener implements ResponseListener<Object> {
    public final PositionSyncListener owner;
    /**
     * The remote-minus-local gap in ms, used directly as the delay: 800 restarts the remote device
     * 800 ms after local playback begins.
     */
    public final long diff;

    public ResumeListener(PositionSyncListener owner, long diff) {
        this.owner = owner;
        this.diff = diff;
    }

    @Override
    public void onSuccess(Object obj) {
        this.owner.player.exoPlayer.setPlayWhenReady(true);
        Handler handler = new Handler();
        MediaControl mediaControl = this.owner.control;
        // Restart remote playback once the local player has caught up
        handler.postDelayed(new PlayRunnable(mediaControl), this.diff);
    }

    @Override
    public void onError(ServiceCommandError error) {
    }
}

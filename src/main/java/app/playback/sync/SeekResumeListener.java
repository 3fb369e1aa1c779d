/*
 * Callback for the remote pause that PositionSyncListener issues when the gap exceeds 3000 ms.
 * After one second on a Handler, and only if the player is ready, it seeks the local ExoPlayer
 * past the remote position and leaves it paused. The readiness check happens inside the delayed
 * lambda, so it reflects the player's state one second later.
 */
package app.playback.sync;

import android.os.Handler;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.pelnovio.free.playertype.BackgroundPlayer;

public class SeekResumeListener implements ResponseListener<Object> {
    public final PositionSyncListener owner;
    public final Long position;

    public SeekResumeListener(PositionSyncListener owner, Long pos) {
        this.owner = owner;
        this.position = pos;
    }

    @Override
    public void onSuccess(Object obj) {
        Handler handler = new Handler();
        Long pos = position;
        // After the remote device paused, jump the local player to the remote position
        handler.postDelayed(() -> {
            BackgroundPlayer p = owner.player;
            if (BackgroundPlayer.isPlayerReady(p)) {
                // The target adds 1000 ms, the same as the posting delay. Example: remote position
                // 20000 seeks to 21000.
                BackgroundPlayer.getExoPlayer(p).seekTo(pos + 1000);
                // Local playback stays stopped here; nothing in this class restarts it.
                BackgroundPlayer.getExoPlayer(p).setPlayWhenReady(false);
            }
        }, 1000);
    }

    @Override
    public void onError(ServiceCommandError error) {
    }
}

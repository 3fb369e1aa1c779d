/*
 * Position callback that, when the player is ready, pulls the local ExoPlayer toward the remote
 * device's position and then pauses it.
 */
package app.playback.sync;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.pelnovio.free.playertype.BackgroundPlayer;

public class SeekSyncListener implements MediaControl.PositionListener {
    public final BackgroundPlayer player;

    public SeekSyncListener(BackgroundPlayer player) {
        this.player = player;
    }

    @Override
    public void onSuccess(Object obj) {
        // At the comparison below, position is unboxed to a long, so the positions are compared by
        // number, not by reference.
        Long position = (Long) obj;
        if (this.player.isPlayerReady) {
            // Seeks only when the positions differ and getPlayWhenReady() is true, landing 1000 ms past the
            // remote position.
            if (this.player.exoPlayer.getCurrentPosition() != position && this.player.exoPlayer.getPlayWhenReady()) {
                this.player.exoPlayer.seekTo(position + 1000);
            }
            // The pause runs whether or not a seek happened, so the local player ends stopped
            // until something else sets playWhenReady.
            this.player.exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void onError(ServiceCommandError error) {
    }
}

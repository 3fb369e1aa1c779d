/*
 * Receives the remote device's playback position and realigns the local ExoPlayer with it, using
 * diff = remote minus local in milliseconds. A gap of more than 3000 ms in either direction pauses
 * the remote device, and SeekResumeListener then seeks locally. If the remote side is 500 to 3000
 * ms ahead, the remote is paused and ResumeListener restarts it later. Below 100 ms the local
 * player is paused briefly. Nothing happens when the player isn't ready or when diff falls between
 * 100 and 499.
 */
package app.playback.sync;

import android.os.Handler;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.pelnovio.free.playertype.BackgroundPlayer;

public class PositionSyncListener implements MediaControl.PositionListener {
    public final BackgroundPlayer player;
    public final MediaControl control;

    public PositionSyncListener(BackgroundPlayer player, MediaControl control) {
        this.player = player;
        this.control = control;
    }

    /**
     * Runs later on a Handler, so it re-checks isPlayerReady before restarting local playback.
     */
    public void resumePlayback() {
        BackgroundPlayer backgroundPlayer = this.player;
        if (backgroundPlayer.isPlayerReady) {
            backgroundPlayer.exoPlayer.setPlayWhenReady(true);
        }
    }

    // Compares the remote position with the local one and realigns the two players
    @Override
    public void onSuccess(Object obj) {
        Long position = (Long) obj;
        if (this.player.isPlayerReady) {
            long diff = position - this.player.exoPlayer.getCurrentPosition();
            // Example: remote 10000, local 6000 gives diff 4000, which takes the seek path; remote
            // 7000, local 6200 gives 800, which takes the ResumeListener path.
            if (Math.abs(diff) > 3000) {
                this.control.pause(new SeekResumeListener(this, position));
            } else if (diff >= 500) {
                this.player.skipNextUpdate = true;
                this.control.pause(new ResumeListener(this, diff));
            } else if (diff < 100) {
                this.player.exoPlayer.setPlayWhenReady(false);
                // Covers negative diffs down to -3000 as well. The pause lasts |200 - diff| ms:
                // diff 50 gives 150 ms, and diff -300 gives 500 ms.
                new Handler().postDelayed(this::resumePlayback, Math.abs(200 - diff));
            }
        }
    }

    @Override
    public void onError(ServiceCommandError error) {
    }
}

/*
 * Timer task that, on each tick where the player's pausedForCall flag is clear, refreshes the
 * stream metadata on a new thread. That thread repairs the title's text encoding, broadcasts the
 * player status, and re-posts the foreground notification. pausedForCall works as a busy guard: it
 * is set before the thread starts and cleared in the finally block, so a tick that lands while a
 * refresh is still running does nothing. On failure the player's urlTimer is cancelled and nulled,
 * and no status broadcast is sent.
 */
package app.playback.sync;

import android.app.Notification;
import android.content.Intent;

import app.cast.StreamMetadata;

import com.pelnovio.free.R;
import com.pelnovio.free.playertype.BackgroundPlayer;

import java.util.TimerTask;

public class PlaybackNotifyTask extends TimerTask {
    public final BackgroundPlayer player;
    public final StreamMetadata mediaSource;

    public PlaybackNotifyTask(BackgroundPlayer bgPlayer, StreamMetadata source) {
        this.player = bgPlayer;
        this.mediaSource = source;
    }

    @Override
    public void run() {
        BackgroundPlayer offhook = this.player;
        // A tick is skipped while an earlier refresh thread is still running, because the flag is
        // reset only in the finally block below.
        if (!offhook.pausedForCall) {
            offhook.pausedForCall = true;
            StreamMetadata source = this.mediaSource;
            // The refresh runs off the timer thread. Inside the lambda, this.player is the
            // enclosing task's player, and fullTitle is static state shared through
            // BackgroundPlayer.
            new Thread(() -> {
                try {
                    source.refresh();
                    BackgroundPlayer.fullTitle = source.getStreamTitle();
                        if (!BackgroundPlayer.fullTitle.equals("")) {
                            // The title arrives as ISO-8859-1; a shorter UTF-8 reading means it was UTF-8, else use ISO-8859-9
                            String utf8 = new String(BackgroundPlayer.fullTitle.getBytes("ISO-8859-1"), "UTF-8");
                            String trTitle = new String(BackgroundPlayer.fullTitle.getBytes("ISO-8859-1"), "ISO-8859-9");
                            // Example: the two ISO-8859-1 characters "Ã¼" re-read as UTF-8 become
                            // the single "ü", so the length drops by one and the UTF-8 reading
                            // wins; plain ASCII keeps the same length and takes the ISO-8859-9
                            // branch.
                            if (utf8.length() < BackgroundPlayer.fullTitle.length()) {
                                BackgroundPlayer.fullTitle = utf8;
                            } else {
                                BackgroundPlayer.fullTitle = trTitle;
                            }
                        } else {
                            // An empty title falls back to the playerservice_Playing string
                            // resource.
                            BackgroundPlayer.fullTitle = this.player.getString(R.string.playerservice_Playing);
                        }
                        Intent intent = new Intent();
                        // The action is the package name plus ".receiver.backgroundPlayerStatus".
                        // Status is "playing" on this path, and the extras carry the repaired
                        // title.
                        intent.setAction(this.player.getPackageName() + ".receiver.backgroundPlayerStatus");
                        intent.putExtra("MediaNo", this.player.mediaNo);
                        intent.putExtra("MediaName", BackgroundPlayer.mediaName);
                        intent.putExtra("FullTitle", BackgroundPlayer.fullTitle);
                        intent.putExtra("Status", "playing");
                        this.player.sendBroadcast(intent);
                    } catch (Exception | OutOfMemoryError e) {
                        // OutOfMemoryError is caught as well. The timer is nulled after cancel so
                        // that later code checking it sees it as gone.
                        if (this.player.urlTimer != null) {
                            this.player.urlTimer.cancel();
                            this.player.urlTimer = null;
                        }
                    } finally {
                        // Runs on both the success and the failure path, so each refresh resets
                        // the content text and re-posts foreground notification id 1 with bit 0x20
                        // ORed into its flags.
                        this.player.notificationBuilder.setContentText(this.player.getString(R.string.playerservice_ContentText));
                        this.player.notification = this.player.notificationBuilder.build();
                        BackgroundPlayer backgroundPlayer = this.player;
                        Notification notification = this.player.notification;
                        notification.flags |= 0x20;
                        backgroundPlayer.startForeground(1, notification);
                        // Cleared last, so the next tick can start a refresh only after the
                        // notification has been rebuilt.
                        this.player.pausedForCall = false;
                    }
            }).start();
        }
    }
}

/*
 * Connect SDK launch callback that keeps every argument of one cast request. In refresh mode
 * (refreshUserAgent set), a successful launch starts a worker thread. The thread posts to a
 * server, stores the reply in SharedPreferences under a key for the connected device and shows a
 * toast; a failed launch does nothing. Otherwise, a failure hands the arguments back to
 * MediaCaster.handleCastResult. A success waits 5 s, then asks the launched MediaControl for its
 * play state through PlaybackStateListener.
 */
package app.cast;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import b.d.b.c.i.a.bn;

import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.pelnovio.free.R;
import com.pelnovio.free.service.CastCommunicationService;

public final class CastLaunchListener implements MediaPlayer.LaunchListener {
    public final String mimeType;
    public final String mediaUrl;
    public final SubtitleInfo subtitleInfo;
    public final Activity activity;
    public final String subtitleUrl;
    public final String title;
    public final int startPosition;
    public final String description;
    public final boolean refreshUserAgent;
    public final String iconUrl;
    public final String referer;
    public final SharedPreferences prefs;

    /**
     * Arguments arrive in a different order from the one passed on to MediaCaster.handleCastResult
     * and PlaybackStateListener, which both get the same fields unchanged.
     */
    public CastLaunchListener(boolean refreshUserAgent, Activity activity, SharedPreferences sharedPreferences, String mediaUrl, String mimeType, String title, String iconUrl, String description, SubtitleInfo subtitleInfo, String subtitleUrl, String referer, int startPosition) {
        this.refreshUserAgent = refreshUserAgent;
        this.activity = activity;
        this.prefs = sharedPreferences;
        this.mediaUrl = mediaUrl;
        this.mimeType = mimeType;
        this.title = title;
        this.iconUrl = iconUrl;
        this.description = description;
        this.subtitleInfo = subtitleInfo;
        this.subtitleUrl = subtitleUrl;
        this.referer = referer;
        this.startPosition = startPosition;
    }

    @Override
    public void onError(ServiceCommandError serviceCommandError) {
        // In refresh mode a failed launch is dropped silently.
        if (!this.refreshUserAgent) {
            MediaCaster.handleCastResult(this.activity, this.mediaUrl, this.mimeType, this.title, this.iconUrl, this.description, this.subtitleInfo, this.subtitleUrl, this.referer, this.startPosition);
        }
    }

    // Queries the play state only once at least 5 s have passed since the value kept by MediaCaster.
    private void checkPlayState(final MediaPlayer.MediaLaunchObject mediaLaunchObject) {
        // Example: if the MediaCaster value is 1000 and the int-cast clock reads 4000, then 3000 <
        // 5000 and nothing is queried; a null launch object is skipped too.
        if (((int) System.currentTimeMillis()) - MediaCaster.getCastSessionId() < 5000 || mediaLaunchObject == null) {
            return;
        }

        MediaControl mediaControl = mediaLaunchObject.mediaControl;
        if (mediaControl != null) {
            mediaControl.getPlayState(new PlaybackStateListener(this, this.activity, this.mediaUrl, this.mimeType, this.title, this.iconUrl, this.description, this.subtitleInfo, this.subtitleUrl, this.referer, this.startPosition));
        }
    }

    @Override
    public void onSuccess(Object obj) {
        final MediaPlayer.MediaLaunchObject mediaLaunchObject = (MediaPlayer.MediaLaunchObject) obj;
        if (this.refreshUserAgent) {
            // Captured as finals for the anonymous thread; the blocking network call below is why
            // this work runs off the calling thread.
            final Activity activity = CastLaunchListener.this.activity;
            final SharedPreferences sharedPreferences = prefs;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        String friendlyName = "Unknown";
                        // connectedDevice is static state from CastCommunicationService; a missing
                        // device or name falls back to "Unknown", so all such devices share one
                        // stored entry.
                        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.getFriendlyName() != null) {
                            friendlyName = CastCommunicationService.connectedDevice.getFriendlyName();
                        }
                        final String post = new HttpClient().post(activity.getString(R.string.app_useragent_server) + "return.php?id=" + bn.getInstallId(activity), null, null, null);
                        // An "error" reply leaves the stored value unchanged and shows no
                        // completion toast; nor does an exception.
                        if (!post.equals("error")) {
                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            // The key is "CastUserAgent-" followed by bn.hash of the device name.
                            edit.putString("CastUserAgent-" + bn.hash(friendlyName), post);
                            // apply updates memory at once and writes to disk in the background,
                            // so the worker does not wait on storage.
                            edit.apply();
                            // Toasts must be shown from the UI thread, hence the hop back from the
                            // worker.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(activity, activity.getString(R.string.synchronized_Completed), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            // Refresh mode ends here, so it never schedules the play-state check.
            return;
        }
        // new Handler() binds to the calling thread's Looper, so onSuccess must run on a thread
        // that has one; the check then runs on that same thread after 5000 ms.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                checkPlayState(mediaLaunchObject);
            }
        }, 5000);
    }
}

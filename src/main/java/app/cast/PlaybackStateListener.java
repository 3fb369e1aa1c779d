/*
 * Reacts to play-state reports from the cast device for one session. A state whose ordinal is 5
 * goes straight to MediaCaster.handleCastResult. An error, or a state with ordinal 0, first shows
 * a dialog whose listener calls handleCastResult, but only while the activity is not finishing.
 */
package app.cast;

import android.app.Activity;
import android.content.DialogInterface;

import app.util.CryptoUtils;

import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.pelnovio.free.R;

/**
 * Holds every argument handleCastResult needs, so a later report can retry or clean up the same
 * media.
 */
public class PlaybackStateListener implements MediaControl.PlayStateListener {

    public final Activity activity;

    public final String mediaName;
    public final String description;
    public final String thumbUrl;
    public final String mediaUrl;
    public final String mediaType;
    public final SubtitleInfo subtitleInfo;
    public final String headers;
    public final String userAgent;
    public final int mode;

    public PlaybackStateListener(CastLaunchListener launch, Activity act, String name, String descript, String thumb, String media, String type, SubtitleInfo subtitles, String head, String agent, int play) {
        this.activity = act;

        this.mediaName = name;
        this.description = descript;
        this.thumbUrl = thumb;
        this.mediaUrl = media;
        this.mediaType = type;
        this.subtitleInfo = subtitles;
        this.headers = head;
        this.userAgent = agent;
        this.mode = play;
    }

    @Override
    public void onError(ServiceCommandError error) {
        // Skipped while the activity is finishing, so no dialog is shown on an activity that is
        // going away.
        if (!this.activity.isFinishing()) {
            DialogInterface.OnClickListener playerListener = (dialog, which) -> MediaCaster.handleCastResult(this.activity, this.mediaName, this.description, this.thumbUrl, this.mediaUrl, this.mediaType, this.subtitleInfo, this.headers, this.userAgent, this.mode);
            // Only the button passed last has playerListener, so only that choice leads to
            // handleCastResult; the other button has no action.
            CryptoUtils.showDialog(this.activity, this.activity.getString(R.string.playerstatus_Title), this.activity.getString(R.string.playerstatus_Message), this.activity.getString(R.string.playerstatus_Yes), null, this.activity.getString(R.string.playerstatus_No), playerListener);
        }
    }

    @Override
    public void onSuccess(Object object) {
        // The result is cast to PlayStateStatus without a check, so any other type of result
        // throws a ClassCastException.
        MediaControl.PlayStateStatus playStatus = (MediaControl.PlayStateStatus) object;
        if (playStatus.ordinal() == 5) {
            MediaCaster.handleCastResult(this.activity, this.mediaName, this.description, this.thumbUrl, this.mediaUrl, this.mediaType, this.subtitleInfo, this.headers, this.userAgent, this.mode);
        } else if (playStatus.ordinal() == 0 && !this.activity.isFinishing()) {
            DialogInterface.OnClickListener playerListener = (dialog, which) -> MediaCaster.handleCastResult(this.activity, this.mediaName, this.description, this.thumbUrl, this.mediaUrl, this.mediaType, this.subtitleInfo, this.headers, this.userAgent, this.mode);
            CryptoUtils.showDialog(this.activity, this.activity.getString(R.string.playerstatus_Title), this.activity.getString(R.string.playerstatus_Message), this.activity.getString(R.string.playerstatus_Yes), null, this.activity.getString(R.string.playerstatus_No), playerListener);
        }
    }
}

/*
 * Negative-button handler for the transcode dialog in MediaCaster.startCast. It carries the media
 * details together with canStreamDirect, forceLocal and mode, and onClick hands them to
 * MediaCaster.onTranscodeDeclined. That method stores the choice and falls back to the proxy or to
 * castFileDelayed.
 */
package app.cast;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.connectsdk.core.SubtitleInfo;

public final class TranscodeDeclineListener implements DialogInterface.OnClickListener {

    public final SharedPreferences preferences;
    /**
     * Worked out in startCast before the dialog is shown, so the fallback route is fixed when the
     * dialog opens.
     */
    public final boolean canStreamDirect;
    public final Activity activity;
    public final String mediaName;
    public final String description;
    public final String thumbUrl;
    public final String mediaUrl;
    public final String mediaType;
    public final SubtitleInfo subtitleInfo;
    public final String headers;
    public final String userAgent;
    public final boolean forceLocal;
    public final int mode;

    public TranscodeDeclineListener(SharedPreferences prefs, boolean canDirect, Activity act, String name, String descript, String thumb, String media, String type, SubtitleInfo subtitles, String head, String agent, boolean force, int play) {
        this.preferences = prefs;
        this.canStreamDirect = canDirect;

        this.activity = act;
        this.mediaName = name;
        this.description = descript;
        this.thumbUrl = thumb;
        this.mediaUrl = media;
        this.mediaType = type;
        this.subtitleInfo = subtitles;
        this.headers = head;
        this.userAgent = agent;
        this.forceLocal = force;
        this.mode = play;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MediaCaster.onTranscodeDeclined(this.preferences, this.canStreamDirect, this.activity, this.mediaName, this.description, this.thumbUrl, this.mediaUrl, this.mediaType, this.subtitleInfo, this.headers, this.userAgent, this.forceLocal, this.mode, dialog, which);
    }
}

/*
 * Positive-button handler for the transcode dialog in MediaCaster.startCast. It keeps the media
 * details it was built with and, when clicked, passes them to MediaCaster.onTranscodeAccepted,
 * which stores the choice and starts the transcoded cast.
 */
package app.cast;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.connectsdk.core.SubtitleInfo;

public final class TranscodeConfirmListener implements DialogInterface.OnClickListener {

    public final SharedPreferences preferences;

    public final Activity activity;
    public final String mediaName;
    public final String description;
    public final String thumbUrl;
    public final String mediaUrl;
    public final SubtitleInfo subtitleInfo;
    public final String headers;
    public final String userAgent;

    public TranscodeConfirmListener(SharedPreferences prefs, Activity act, String name, String descript, String thumb, String media, SubtitleInfo subtitles, String  head, String agent) {
        this.preferences = prefs;

        this.activity = act;
        this.mediaName = name;
        this.description = descript;
        this.thumbUrl = thumb;
        this.mediaUrl = media;
        this.subtitleInfo = subtitles;
        this.headers = head;
        this.userAgent = agent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog and the button index are forwarded, but onTranscodeAccepted does not use
        // them.
        MediaCaster.onTranscodeAccepted(this.preferences, this.activity, this.mediaName, this.description, this.thumbUrl, this.mediaUrl, this.subtitleInfo, this.headers, this.userAgent, dialog, which);
    }
}

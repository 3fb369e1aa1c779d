/*
 * Receives the cast device's media info for a PlayStateCallback and updates the controller
 * fragment it reaches through owner.owner.fragment. Both outcomes clear isGetMediaInfo, so
 * PlayStateCallback can send another request. An error hides the controller bar; a non-empty title
 * is shown and the bar is made visible.
 */
package app.cast.ui;

import android.view.View;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

/* Callback after getting the MediaInfo */
public class MediaInfoCallback implements MediaPlayer.MediaInfoListener {
    public final PlayStateCallback owner;

    public MediaInfoCallback(PlayStateCallback owner) {
        this.owner = owner;
    }

        @Override
        public void onError(ServiceCommandError error) {
            owner.owner.fragment.isGetMediaInfo = false;

            owner.owner.fragment.castControllerRelativeLayout.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(Object object) {
            MediaInfo mediaInfo = (MediaInfo) object;
            owner.owner.fragment.isGetMediaInfo = false;

            // A null or empty title leaves the name text and the bar's visibility as they were.
            if (mediaInfo.getTitle() != null && !mediaInfo.getTitle().equals("")) {
                owner.owner.fragment.mediaName.setText(mediaInfo.getTitle());

                owner.owner.fragment.castControllerRelativeLayout.setVisibility(View.VISIBLE);
            }
        }

}

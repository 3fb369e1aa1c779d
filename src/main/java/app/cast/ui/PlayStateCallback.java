/*
 * Handles a play-state reply for the controller fragment reached through owner.fragment. On
 * success it clears isGetPlayState, stores the state's ordinal in currentPlayerState, sets the
 * play or pause icon, and decides whether the controller bar is shown. On error it clears the flag
 * and hides the bar. If the device can report media info, it starts a MediaInfoCallback to fill in
 * the title, and isGetMediaInfo keeps that to one pending request at a time.
 */
package app.cast.ui;

import android.widget.RelativeLayout;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.pelnovio.free.R;
import com.pelnovio.free.fragment.CastControllerFragment;
import com.pelnovio.free.service.CastCommunicationService;

/* Callback after getting the Player State */
public class PlayStateCallback implements MediaControl.PlayStateListener {
    public final CastControllerFragment.ControllerStateHandler owner;

    public PlayStateCallback(CastControllerFragment.ControllerStateHandler handler) {
        super();
        owner = handler;
    }

        @Override
        public void onError(ServiceCommandError error) {
            owner.fragment.isGetPlayState = false;

            owner.fragment.castControllerRelativeLayout.setVisibility(RelativeLayout.GONE);
        }

        @Override
        public void onSuccess(Object object) {
            MediaControl.PlayStateStatus playStateStatus = (MediaControl.PlayStateStatus) object;
            owner.fragment.isGetPlayState = false;

            // The ordinal depends on the order in which the library's PlayStateStatus enum
            // declares its values; both switches below use these numbers.
            owner.fragment.currentPlayerState = playStateStatus.ordinal();

            // Only ordinal 2 shows the pause icon. Ordinals 0, 1, 3 and 4 show play, and any other
            // value leaves the icon as it was.
            switch (owner.fragment.currentPlayerState) {
                case 0:
                case 1:
                    owner.fragment.playButton.setImageResource(R.drawable.baseline_play_arrow_white_36);
                    break;
                case 2:
                    owner.fragment.playButton.setImageResource(R.drawable.baseline_pause_white_36);
                    break;
                case 3:
                case 4:
                    owner.fragment.playButton.setImageResource(R.drawable.baseline_play_arrow_white_36);
                    break;
                default:
                    break;
            }

            switch (owner.fragment.currentPlayerState) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    // For ordinals 0 to 4, the bar stays visible only while a device is connected
                    // and offers a MediaPlayer capability; otherwise it is hidden.
                    if (CastCommunicationService.connectableDevice != null && CastCommunicationService.connectableDevice.isConnected()) {
                        final boolean hasGetMediaInfoCapability = CastCommunicationService.connectableDevice.hasCapability("MediaPlayer.MediaInfo.Get");
                        MediaPlayer mediaPlayer = CastCommunicationService.connectableDevice.getCapability(MediaPlayer.class);
                        if (mediaPlayer != null) {
                            if (hasGetMediaInfoCapability) {
                                // The flag blocks a second getMediaInfo call while one is pending.
                                // MediaInfoCallback clears it on both success and error.
                                if (!owner.fragment.isGetMediaInfo) {
                                    owner.fragment.isGetMediaInfo = true;
                                    // this is passed so that the callback can reach the same
                                    // fragment through owner.owner.
                                    mediaPlayer.getMediaInfo(new MediaInfoCallback(this));
                                }
                            } else {
                                // Without media-info support, the app name is shown as the title.
                                owner.fragment.mediaName.setText(owner.fragment.getString(R.string.app_name));

                                owner.fragment.castControllerRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
                            }
                        } else {
                            owner.fragment.castControllerRelativeLayout.setVisibility(RelativeLayout.GONE);
                        }
                    } else {
                        owner.fragment.castControllerRelativeLayout.setVisibility(RelativeLayout.GONE);
                    }
                    break;
                case 5:
                    // Ordinal 5 always hides the bar, whatever the connection state.
                    owner.fragment.castControllerRelativeLayout.setVisibility(RelativeLayout.GONE);
                    break;
                default:
                    break;
            }
        }

}

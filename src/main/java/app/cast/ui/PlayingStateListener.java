/*
 * Sets the controller fragment to player state 2 with a pause icon when a play command succeeds.
 * Errors are ignored.
 */
package app.cast.ui;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.pelnovio.free.R;
import com.pelnovio.free.fragment.CastControllerFragment;

public class PlayingStateListener implements ResponseListener<Object> {

    public final CastControllerFragment fragment;

    public PlayingStateListener(CastControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Object object) {
        // Only acts on a change of state, so repeated successes do not reset the icon.
        if (this.fragment.currentPlayerState !=2) {
            this.fragment.currentPlayerState = 2;
            this.fragment.playButton.setImageResource(R.drawable.baseline_pause_white_36);
        }
    }

    @Override
    public void onError(ServiceCommandError error) {
        // do nothing
    }

}

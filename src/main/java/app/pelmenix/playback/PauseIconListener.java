package app.pelmenix.playback;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.pelnovio.free.R;
import com.pelnovio.free.activity.PlaybackController;

/**
 * Switches the button to the pause icon once the command succeeds. On error the icon is left as it
 * was.
 */
public class PauseIconListener implements ResponseListener<Object>
{
    public final PlaybackController controller;
    
    public PauseIconListener(PlaybackController controller)
    {
        this.controller = controller;
    }

    @Override
    public void onError(ServiceCommandError e) {}

    @Override
    public void onSuccess(Object o)
    {
        // State 2 shows the pause icon
        if (controller.playState != 2)
        {
            // The state check skips setting the same image again.
            controller.playState = 2;
            controller.playButton.setImageResource(R.drawable.baseline_pause_circle_outline_white_48);
        }
    }
}

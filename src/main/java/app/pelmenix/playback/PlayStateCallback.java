package app.pelmenix.playback;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.pelnovio.free.activity.PlaybackController;

public class PlayStateCallback implements MediaControl.PlayStateListener
{
    public final PlaybackController controller;
    
    public PlayStateCallback(PlaybackController controller)
    {
        this.controller = controller;
    }
    
    @Override
    public void onError(ServiceCommandError e)
    {
        // The request flag is cleared on both error and success, so it never stays set after a
        // reply.
        controller.playStateRequested = false;
    }

    @Override
    public void onSuccess(Object o)
    {
        MediaControl.PlayStateStatus status = (MediaControl.PlayStateStatus)o;
        
        // Clear the flag before applying the state, as onError also does.
        controller.playStateRequested = false;
        PlaybackController.applyPlayState(controller, status);
    }
}

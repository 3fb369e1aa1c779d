package app.pelmenix.playback;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.pelnovio.free.activity.PlaybackController;

public class PositionCallback implements MediaControl.PositionListener
{
    public final PlaybackController controller;
    
    public PositionCallback(PlaybackController controller)
    {
        this.controller = controller;
    }
    
    @Override
    public void onError(ServiceCommandError e)
    {
        // On error the previous position stays in positionHolder.
        controller.positionRequested = false;
    }

    @Override
    public void onSuccess(Object o)
    {
        Long position = (Long)o;

        controller.positionRequested = false;
        // Milliseconds are truncated to whole seconds, e.g. 61500 becomes 61.
        controller.positionHolder[0] = position.intValue() / 1000;
    }
}

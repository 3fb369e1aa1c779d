package app.pelmenix.playback;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.pelnovio.free.activity.PlaybackController;

/**
 * Finishes the controller whatever the outcome, so an error never leaves it open.
 */
public class RefreshListener implements ResponseListener<Object>
{
    public final PlaybackController controller;
    
    public RefreshListener(PlaybackController controller)
    {
        this.controller = controller;
    }
    
    @Override
    public void onError(ServiceCommandError e)
    {
        PlaybackController.finishFromController(controller);
    }

    @Override
    public void onSuccess(Object o)
    {
        PlaybackController.finishFromController(controller);
    }
}

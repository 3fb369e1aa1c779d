package app.pelmenix.playback;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.pelnovio.free.activity.PlaybackController;

/**
 * Applies the received media info to the controller and clears its request flag on either outcome.
 */
public class MediaInfoCallback implements MediaPlayer.MediaInfoListener
{
    public final PlaybackController controller;
    
    public MediaInfoCallback(PlaybackController controller)
    {
        this.controller = controller;
    }

    @Override
    public void onError(ServiceCommandError e)
    {
        // On error only the flag is cleared, and the info shown stays as it was.
        controller.mediaInfoRequested = false;
    }

    @Override
    public void onSuccess(Object o)
    {
        MediaInfo mediaInfo = (MediaInfo)o;
        
        controller.mediaInfoRequested = false;
        PlaybackController.applyMediaInfo(controller, mediaInfo);
    }
}

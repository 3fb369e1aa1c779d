package app.pelmenix.playback;

import android.view.View;

import b.d.b.c.i.a.bn;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.pelnovio.free.R;
import com.pelnovio.free.activity.PlaybackController;
import com.pelnovio.free.service.CastCommunicationService;

public class DurationCallback implements MediaControl.DurationListener
{
    public final PlaybackController controller;
    
    public DurationCallback(PlaybackController controller)
    {
        this.controller = controller;
    }
    
    @Override
    public void onError(ServiceCommandError e)
    {
        // A failed duration request only clears the flag, and the stored duration is left
        // unchanged.
        controller.durationRequested = false;
    }

    @Override
    public void onSuccess(Object o)
    {
        Long duration = (Long)o;

        controller.durationRequested = false;
        
        // -1 is kept as the marker for unknown duration. Other values are milliseconds, stored as
        // whole seconds, e.g. 125900 becomes 125.
        if (duration.intValue() == -1)
            controller.durationHolder[0] = -1;
        else
            controller.durationHolder[0] = duration.intValue() / 1000;

        // An unknown duration on a connected Chromecast is treated as a live broadcast
        if (controller.durationHolder[0] == -1
            && CastCommunicationService.connectedDevice != null
            && CastCommunicationService.connectedDevice.isConnected()
            && CastCommunicationService.connectedDevice.getConnectedServiceNames().contains("Chromecast"))
        {
            // The live button is shown on every such reply, but the alert only once.
            controller.liveButton.setVisibility(View.VISIBLE);
            
            if (!controller.liveAlertShown)
            {
                // The flag is set before the finishing check, so an alert skipped while the
                // activity is finishing is never shown later.
                controller.liveAlertShown = true;
                
                if (!controller.isFinishing())
                {
                    bn.showNotice
                    (
                        controller,
                        controller.getString(R.string.app_name),
                        controller.getString(R.string.controller_live_broadcast_alert),
                        controller.getString(android.R.string.ok),
                        null,
                        null,
                        null
                    );
                }
            }
        }
    }
}

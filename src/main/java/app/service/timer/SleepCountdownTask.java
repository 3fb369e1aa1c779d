/*
 * Timer task that lowers the sleep-mode service's remainingTime by 10 on each tick. When it
 * reaches zero or below, the task cancels the timer, stops the playback, transcoding, proxy, local
 * media, cast and sleep-mode services, and opens the SleepMode activity. Otherwise it shows a
 * toast with the new value. remainingTime and timer are fields of the service that this task
 * mutates directly.
 */
package app.service.timer;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelnovio.free.R;
import com.pelnovio.free.activity.SleepMode;
import com.pelnovio.free.playertype.BackgroundPlayer;
import com.pelnovio.free.playertype.PopupPlayer;
import com.pelnovio.free.service.CastCommunicationService;
import com.pelnovio.free.service.FFmpegTranscodeService;
import com.pelnovio.free.service.LocalMediaService;
import com.pelnovio.free.service.ProxyService;
import com.pelnovio.free.service.SleepModeService;
import com.pelnovio.free.service.TranscodeService;

import java.util.TimerTask;

public class SleepCountdownTask extends TimerTask {
    public final SleepModeService service;

    public SleepCountdownTask(SleepModeService sleepModeService) {
        this.service = sleepModeService;
    }

    @Override
    public void run() {
        SleepModeService sleepModeService = this.service;
        // The decrement comes before the check, so a remainingTime of 10 ends on this tick. A
        // value of 25 shows 15, and 5 goes to -5 and ends.
        sleepModeService.remainingTime = sleepModeService.remainingTime - 10;
        // Time is up: stop every service and show the sleep screen
        if (sleepModeService.remainingTime <= 0) {
            // Cancelling stops further ticks. Nulling the field records that no timer is active.
            if (this.service.timer != null) {
                this.service.timer.cancel();
                this.service.timer = null;
            }

            this.service.stopService(new Intent(this.service, BackgroundPlayer.class));

            this.service.stopService(new Intent(this.service, PopupPlayer.class));

            this.service.stopService(new Intent(this.service, TranscodeService.class));

            this.service.stopService(new Intent(this.service, ProxyService.class));

            this.service.stopService(new Intent(this.service, LocalMediaService.class));

            this.service.stopService(new Intent(this.service, FFmpegTranscodeService.class));

            this.service.stopService(new Intent(this.service, CastCommunicationService.class));

            // Stopping SleepModeService comes after the others. The service object is still used
            // below as the context for startActivity.
            this.service.stopService(new Intent(this.service, SleepModeService.class));

            Intent intent = new Intent(this.service, SleepMode.class);
            // NEW_TASK is required when an activity is started from a non-activity context such as
            // a service, and CLEAR_TASK removes any activities already in that task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.service.startActivity(intent);
            // The return skips the toast on the final tick.
            return;
        }

        // run executes on the timer thread, so the Toast is posted to the main looper. The
        // remaining value is passed as a string format argument.
        new Handler(Looper.getMainLooper()).post(()->
                Toast.makeText(this.service, this.service.getString(R.string.sleepmode_message_Alert, String.valueOf(this.service.remainingTime)), Toast.LENGTH_LONG).show());
    }
}

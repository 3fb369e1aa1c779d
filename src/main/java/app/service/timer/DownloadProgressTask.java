/*
 * Timer task that turns the recording service's two-element progress array into a percentage. It
 * shows that percentage in foreground notification id 4, titled with the static mediaName, and
 * broadcasts the same text with Status "downloading". Each tick rebuilds the notification from the
 * shared notificationBuilder.
 */
package app.service.timer;

import android.app.Notification;
import android.content.Intent;

import com.pelnovio.free.R;
import com.pelnovio.free.service.HLSRecordService;

import java.text.DecimalFormat;
import java.util.TimerTask;

public class DownloadProgressTask extends TimerTask {
    public final HLSRecordService service;

    public DownloadProgressTask(HLSRecordService hlsRecordService) {
        this.service = hlsRecordService;
    }

    @Override
    public void run() {
        // The multiply happens before the divide. Example: progress {250, 1000} gives 25.0, which
        // formats as "25.00". A zero in progress[1] makes the double division yield infinity, or
        // NaN when both are zero, and DecimalFormat prints its symbol for that.
        double progressValue = (double) (this.service.progress[0] * 100);
        progressValue /= (double) this.service.progress[1];
        String strProgress = new DecimalFormat("#0.00").format(progressValue);
        String title = HLSRecordService.mediaName;
        // Message shape: recordservice_ContentText, then " %", the two-decimal value, a space, and
        // recordservice_Complete.
        String message = this.service.getString(R.string.recordservice_ContentText) + " %" + strProgress + " " + this.service.getString(R.string.recordservice_Complete);
        this.service.notificationBuilder.setContentTitle(title);
        this.service.notificationBuilder.setContentText(message);
        this.service.notification = this.service.notificationBuilder.build();
        HLSRecordService hLSRecordService = this.service;
        Notification notification = this.service.notification;
        notification.flags |= 0x20;
        hLSRecordService.startForeground(4, notification);
        Intent intent = new Intent();
        // Receivers match on the package name plus ".receiver.downloadStatus". The extras repeat
        // the notification's title and text.
        intent.setAction(this.service.getPackageName() + ".receiver.downloadStatus");
        intent.putExtra("MediaName", title);
        intent.putExtra("Description", message);
        intent.putExtra("Status", "downloading");
        this.service.sendBroadcast(intent);
    }
}

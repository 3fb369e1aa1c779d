package com.pelnovio.free.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The FFmpeg transcoder's service: callers only stop it before another server starts, and nothing
 * in the app starts it.
 */
public class FFmpegTranscodeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

package com.pelnovio.free.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.service.timer.SleepCountdownTask;

import java.util.Timer;

/**
 * The sleep timer: counts down the minutes in its "SleepTime" extra, ten at a time, and at zero
 * closes the players, the cast and the servers (SleepCountdownTask).
 */
public class SleepModeService extends Service {
    public static final long PERIOD = 10 * 60 * 1000L;

    public int remainingTime;
    public Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (timer != null) {
                timer.cancel();
            }
            remainingTime = intent.getIntExtra("SleepTime", 0);
            timer = new Timer();
            timer.schedule(new SleepCountdownTask(this), PERIOD, PERIOD);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}

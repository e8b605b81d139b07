/*
 * Ties the receiver to the life of the service: onCreate registers it and onDestroy unregisters
 * it, so screen-on broadcasts arrive exactly while the service exists.
 */
package com.bridatro.live.weather.forecast.widget.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Runs while the lock screen is on: screen-on reaches only a receiver registered at run time, so
 * this service registers LockScreenReceiver for it, which then starts LockScreen.
 */
public class ServiceLockScreen extends Service {
    /**
     * A single instance, so the object unregistered is the same one that was registered.
     */
    private final LockScreenReceiver receiver = new LockScreenReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service, START_STICKY has it recreated, and onCreate then
        // registers the receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

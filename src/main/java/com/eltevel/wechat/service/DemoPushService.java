package com.eltevel.wechat.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The user push service handed to PushManager.initialize; the push SDK runs its connection in it.
 */
public class DemoPushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

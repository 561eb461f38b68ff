/*
 * Schedules and cancels repeated starts of a service through AlarmManager. Both methods build a
 * PendingIntent with the same service class, action and request code 0, which is what lets
 * stopPollingService find and cancel the alarm that startPollingService set.
 */
package com.eltevel.common.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Starts and stops a service that an AlarmManager starts repeatedly with the given action.
 */
public class PollingUtil {

    public static void startPollingService(Context context, int seconds, Class<?> service, String action) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, service);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The first start is due at once and then repeats on the elapsed-realtime clock, which
        // doesn't wake the device; e.g. 30 seconds gives 30000 ms, and the long literal keeps the
        // product from overflowing int.
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), seconds * 1000L, pendingIntent);
    }

    public static void stopPollingService(Context context, Class<?> service, String action) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, service);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (manager != null) {
            manager.cancel(pendingIntent);
        }
        // The PendingIntent itself is cancelled too, so a later start builds a fresh one.
        pendingIntent.cancel();
    }
}

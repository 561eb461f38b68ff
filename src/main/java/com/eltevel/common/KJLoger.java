package com.eltevel.common;

import android.util.Log;

/**
 * Lifecycle logging of activities and fragments; off once openActivityState(false) is called.
 */
public class KJLoger {

    private static boolean showActivityState = true;

    public static void openActivityState(boolean open) {
        showActivityState = open;
    }

    public static void state(String className, String msg) {
        if (showActivityState) {
            Log.d("activity_state", className + msg);
        }
    }
}

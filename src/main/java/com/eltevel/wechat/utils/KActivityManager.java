package com.eltevel.wechat.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack of the live activities: BaseActivity adds itself in onCreate and is removed in onDestroy.
 * The last added activity is the top one.
 */
public class KActivityManager {
    private static final KActivityManager instance = new KActivityManager();
    private final List<Activity> activityStack = new ArrayList<>();

    private KActivityManager() {
    }

    public static KActivityManager create() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.remove(activity);
        activityStack.add(activity);
    }

    /**
     * Stops tracking the activity; BaseActivity calls it from onDestroy, when it is going already.
     */
    public void finishActivity(Activity activity) {
        activityStack.remove(activity);
    }

    public int getCount() {
        return activityStack.size();
    }

    /**
     * Null when no activity is tracked.
     */
    public Activity topActivity() {
        return activityStack.isEmpty() ? null : activityStack.get(activityStack.size() - 1);
    }

    public void finishAllActivity() {
        for (Activity activity : new ArrayList<>(activityStack)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityStack.clear();
    }
}

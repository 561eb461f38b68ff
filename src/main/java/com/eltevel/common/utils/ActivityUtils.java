package com.eltevel.common.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Fragment transactions.
 */
public class ActivityUtils {

    /**
     * Adds the fragment to the container. With addToBackStack the fragment shown there is hidden
     * and comes back on the back key.
     */
    public static void addFragmentToActivity(FragmentManager fragmentManager, Fragment fragment,
                                             int frameId, boolean addToBackStack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(frameId, fragment);
        if (addToBackStack) {
            Fragment current = fragmentManager.findFragmentById(frameId);
            if (current != null) {
                transaction.hide(current);
            }
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}

package com.eltevel.common.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Fragment transactions.
 */
public class ActivityUtils {

    /**
     * Puts the fragment in the container. With addToBackStack the fragment shown there comes back
     * on the back key with a new view (its initWidget runs again and takes the toolbar back).
     */
    public static void addFragmentToActivity(FragmentManager fragmentManager, Fragment fragment,
                                             int frameId, boolean addToBackStack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(frameId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}

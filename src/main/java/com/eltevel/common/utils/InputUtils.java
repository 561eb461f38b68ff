/*
 * Hides the soft keyboard for an activity's focused view or for a given view, and focuses an
 * EditText and asks for the keyboard to show.
 */
package com.eltevel.common.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Shows and hides the soft keyboard.
 */
public class InputUtils {

    public static void hideInput(Activity activity) {
        // With no focused view there is nothing to hide.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            hideInput(focus);
        }
    }

    public static void hideInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hiding goes through the view's window token, so a view not attached to a window
            // hides nothing.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showInput(EditText editText) {
        // The EditText is made focusable first so requestFocus can succeed; SHOW_IMPLICIT is a
        // request the system may decline.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}

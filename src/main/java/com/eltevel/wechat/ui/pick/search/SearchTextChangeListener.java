/*
 * Callback receiving the same arguments as TextWatcher.onTextChanged.
 */
package com.eltevel.wechat.ui.pick.search;

public interface SearchTextChangeListener {
    public void onSearchTextChanged(CharSequence charSequence, int start, int before, int count);
}

/*
 * Forwards each text change of a search field to a SearchTextChangeListener and ignores the before
 * and after callbacks.
 */
package com.eltevel.wechat.ui.pick.search;

import android.text.Editable;
import android.text.TextWatcher;

public class PickSearchTextWatcher implements TextWatcher {

    SearchTextChangeListener searchTextChangeListener;

    public PickSearchTextWatcher( SearchTextChangeListener searchTextChangeListener) {
        this.searchTextChangeListener = searchTextChangeListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged( CharSequence charSequence, int start, int before, int count) {
        // A null listener makes the watcher do nothing. Otherwise the listener gets the text on
        // every change, including when the field becomes empty.
        if(searchTextChangeListener != null){
            searchTextChangeListener.onSearchTextChanged(charSequence,start,before,count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}

/*
 * Defines the view and presenter for contact picking: the presenter creates a work group, starts a
 * conversation from person ids or updates collected persons with added and removed lists; the view
 * shows progress, toasts, the new conversation and closes.
 */
package com.eltevel.wechat.ui.pick.contact;

import android.content.Context;

import com.eltevel.wechat.base.BasePresenters;
import com.eltevel.wechat.base.BaseView;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Person;

import java.util.List;

public interface PickContactContract {
    interface View extends BaseView {
        void showProgressDialog(String msg);

        void hideProgressDialog();

        void addConversation(Conversation newConversation);

        void back();

        void finish();

        Context getContext();

        void showToast(String msg);
    }

    interface Presenter extends BasePresenters {

        void addWorkGroup(List<Person> persons);

        void addConversation(String forwardPersonIds);

        void modifyCollections(List<Person> addedPersons, List<Person> removedPersons);
    }
}

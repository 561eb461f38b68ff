/*
 * Defines both sides of the group member screen: the view the activity implements for dialogs,
 * toasts and closing, and the presenter with three server actions on a work group's members.
 */
package com.eltevel.wechat.ui.conversation.member;

import android.content.Context;

import com.eltevel.wechat.base.BasePresenters;
import com.eltevel.wechat.base.BaseView;
import com.eltevel.wechat.db.models.Person;

import java.util.List;

public interface GroupMemberContract {

    interface View extends BaseView {
        Context getContext();
        void showProgressDialog(String content);
        void hideProgressDialog();
        void showToast(String content);
        void back();
    }

    interface Presenter extends BasePresenters{
        /**
         * Deletion takes Person objects, while addition receives ids already joined into one
         * string.
         */
        void delWorkGroupPersons(final String workGroupId, List<Person> personList);

        void transferWorkGroup(final String workGroupId, final String personId);

        void addWorkGroupPersons(final String workGroupId, final String personIds);
    }

}

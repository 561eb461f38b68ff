/*
 * Pairs the create-group screen with its presenter: the view receives progress, toast and
 * navigation callbacks, and the presenter takes the creation request.
 */
package com.eltevel.wechat.ui.addWorkGroup;

import android.content.Context;

import com.eltevel.wechat.base.BasePresenters;
import com.eltevel.wechat.base.BaseView;

public interface AddWorkGroupContract {
    interface View extends BaseView{
        Context getContext();
        void showToast(String toastStr);
        void goToChatActivity(String workGroupId);
        void showProgressDialog(String message);
        void hideProgressDialog();
    }


    interface Presenter extends BasePresenters{
        /**
         * memberString is a comma-separated id list that already includes the creator.
         */
        void addWorkGroup(String workGroupTitle,String memberString);

    }
}

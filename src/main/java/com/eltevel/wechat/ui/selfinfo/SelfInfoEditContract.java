/*
 * Declares the two sides of the profile-editing screen: the View gives the presenter a Context,
 * toasts, a progress dialog, the SMS countdown and closing with a result; the Presenter gives the
 * view the local Person and the remote calls for plain edits, reviewed edits, SMS codes and phone
 * changes.
 */
package com.eltevel.wechat.ui.selfinfo;

import android.content.Context;

import com.eltevel.wechat.base.BasePresenters;
import com.eltevel.wechat.base.BaseView;
import com.eltevel.wechat.db.models.Person;

public interface SelfInfoEditContract {

    interface View extends BaseView {

        Context getContext();

        void showToast(String msg);

        void goBack();

        void startCountDownTimer();

        void showProgressDialog(String title);

        void hideProgressDialog();
    }

    interface Presenter extends BasePresenters {


        Person getSelfInfo();

        void updateSelfInfo(Person person);

        /**
         * Positional strings for each editable field; callers pass null for fields they don't
         * change, the fieldName key of the one they do, a display label in type, and the
         * already-modified Person to save on success.
         */
        void editMyInfo(String signature, String role, String email, String sex, String officePhone, String shortPhone, String lang, String office, String fieldName, String type, Person person);

        void editMySpecialInfo(String value, String type);

        void sendValidCode(String functionType, String account);

        void editMobileNum(String validCode, String account);

    }
}

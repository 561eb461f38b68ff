package com.eltevel.wechat.ui.addfeedback;

import android.content.Context;

import com.eltevel.data.remote.vos.MatterTypeResult;
import com.eltevel.wechat.base.BasePresenters;
import com.eltevel.wechat.base.BaseView;

import java.util.List;

/**
 * Pairs the add-feedback form with the presenter that uploads its pictures and submits it.
 */
public interface AddFeedBackContract {

    interface View extends BaseView {
        Context getContext();

        void showToast(String msg);

        void showProgressDialog(String tip);

        void hideProgressDialog();

        void showMatterTypePicker(List<MatterTypeResult> matterTypes);

        /**
         * The feedback was accepted; return to the list with RESULT_OK.
         */
        void backToFeedBacksActivity();
    }

    interface Presenter extends BasePresenters {
        void pickMatterType();

        void addMatter(String title, String content, List<String> imgPaths, MatterType type);
    }
}

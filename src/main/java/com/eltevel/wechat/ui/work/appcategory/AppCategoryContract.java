/*
 * Pairs the category screen's view and presenter. The presenter loads a category with optional
 * search text and adds or deletes an app by id. The view shows the list or a state and updates one
 * row afterwards.
 */
package com.eltevel.wechat.ui.work.appcategory;

import android.content.Context;

import com.eltevel.data.remote.vos.AppResult;
import com.eltevel.wechat.base.BasePresenters;
import com.eltevel.wechat.base.BaseView;

import java.util.List;

public interface AppCategoryContract {
    interface View extends BaseView {
        void showData(List<AppResult> results);

        String getPack();

        String getSearchText();

        void showToast(String message);

        void showLoadingView();

        void showEmptyView();

        void showErrorView();

        void updateAppStateView(int appId, boolean del);

        Context getContext();
    }

    interface Presenter extends BasePresenters {
        void loadApps(String pack, String searchText);

        void addApp(int appId);

        void delApp(int appId);
    }
}

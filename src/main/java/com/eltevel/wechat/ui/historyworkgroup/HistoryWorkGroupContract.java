/*
 * Pairs a view and a presenter for a paged list of history work groups. The presenter loads pages
 * by index, size and keywords and deletes an entry. The view shows loading, error, empty and data
 * states, removes deleted entries and shows progress and toasts.
 */
package com.eltevel.wechat.ui.historyworkgroup;

import android.content.Context;

import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.WorkGroupResult;
import com.eltevel.wechat.base.BasePresenters;
import com.eltevel.wechat.base.BaseView;

public interface HistoryWorkGroupContract {
    interface View extends BaseView {
        void showLoadingView();

        void showErrorView();

        void showEmptyView();

        /**
         * Receives one page of results from the presenter's load call.
         */
        void showData(PagingResult<WorkGroupResult> objectPagingResult);

        void removeData(WorkGroupResult workGroupResult);

        void showProgressDialog(String msg);

        void hideProgressDialog();

        void showToast(String msg);

        Context getContext();
    }

    interface Presenter extends BasePresenters {
        void loadHistoryWorkGroupList(int pageIndex, int pageSize, String keywords);

        void delHistoryWorkGroup(WorkGroupResult workGroupResult);
    }
}

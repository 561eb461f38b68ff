/*
 * Pairs the view callbacks the presenter drives with the three loading actions the view triggers.
 */
package com.eltevel.wechat.ui.feedbacks;

import android.content.Context;

import com.eltevel.data.remote.vos.MatterResult;
import com.eltevel.wechat.base.BasePresenters;
import com.eltevel.wechat.base.BaseView;

import java.util.List;

public interface FeedBacksContract {

    interface View extends BaseView{
        Context getContext();

        void showData(List<MatterResult> data);

        void addData(List<MatterResult> data);

        void showLoadingView();

        void showEmptyView();

        void showErrorView();

        void enableRefresh(boolean enable);

        /**
         * enableLoadMore switches paging on or off as a whole, while loadMoreEnd and
         * loadMoreComplete settle one finished page.
         */
        void enableLoadMore(boolean enable);

        void stopRefresh();

        void loadMoreEnd();

        void loadMoreComplete();

    }

    interface Presenter extends BasePresenters{
        void loadFeedBacks();

        void refreshFeedBacks();

        void loadMoreFeedBacks();
    }
}

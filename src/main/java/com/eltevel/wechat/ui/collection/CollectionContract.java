/*
 * Declares the view and presenter pair for a screen listing collected items. The presenter loads,
 * deletes, relays and shares items and saves images, and reports back through the view's loading,
 * empty, error, data, toast and progress-dialog callbacks.
 */
package com.eltevel.wechat.ui.collection;

import android.content.Context;

import com.eltevel.wechat.base.BasePresenters;
import com.eltevel.wechat.base.BaseView;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Message;

import java.util.List;

public interface CollectionContract {
    interface View extends BaseView {

        void showData(List<CollectionItem> collections);

        void showErrorView();

        void showLoadingView();

        void showEmptyView();

        void showToast(String toastMsg);

        void showProgressDialog(String dialogMsg);

        void hideProgressDialog();

        void removeData(CollectionItem collectionItem);

        Context getContext();
    }

    interface Presenter extends BasePresenters {

        /**
         * The sort order is passed on as a plain string, with no fixed set of values in this
         * interface.
         */
        void loadCollectionList(String orderBy);

        void deleteCollection(CollectionItem collection);

        void relayMessage(List<Conversation> targets, Message message, boolean relayOneByOne);

        void saveImageToNetDisk(String imgUrl, long collectionTime, Message message);

        void shareUrl(List<Conversation> targets, String url, boolean share);
    }
}

/*
 * Fetches feedback pages of up to 150 items from the API and drives the view through its contract.
 * All three entry points share one page counter: loadFeedBacks shows the current page,
 * refreshFeedBacks resets to page 1 and replaces the list, and loadMoreFeedBacks appends the
 * current page. After each non-empty page the counter advances unless it has reached the reported
 * total, in which case the view is told that no pages remain. Each request is added to a composite
 * subscription so unSubscribe can cancel those still running.
 */
package com.eltevel.wechat.ui.feedbacks;

import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.MatterResult;
import com.eltevel.data.remote.vos.PagingResult;

import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class FeedBacksPresenter implements FeedBacksContract.Presenter {

    private final FeedBacksContract.View mFeedBacksView;
    private CompositeSubscription mSubscriptions;
    /**
     * Next page to request, starting at 1. With totalPage 3: the first load shows page 1 and moves
     * to 2, load-more appends page 2 and moves to 3, then appends page 3 and, as 3 >= 3, calls
     * loadMoreEnd and stays at 3.
     */
    private int pageCount=1;

    public FeedBacksPresenter(FeedBacksContract.View mFeedBacksView) {
        this.mFeedBacksView = mFeedBacksView;
        mSubscriptions = new CompositeSubscription();
    }

    @Override
    public void subscribe() {
        loadFeedBacks();
    }

    @Override
    public void unSubscribe() {
        mSubscriptions.clear();
    }

    @Override
    public void loadFeedBacks() {
        mFeedBacksView.showLoadingView();
        // Requests whatever page the counter holds, which is 1 on the first call.
        Subscription subscription = Api.getMatterList(mFeedBacksView.getContext(),pageCount, 150)
                   .subscribe(new ResultObserver<PagingResult<MatterResult>>() {
                       @Override
                       protected void onError(ApiException e) {
                           mFeedBacksView.showErrorView();
                       }

                       @Override
                       public void onCompleted() {

                       }

                       @Override
                       public void onNext(PagingResult<MatterResult> data) {
                           // An empty page shows the empty view and leaves the counter as it is.
                           if(!data.array.isEmpty()) {
                               List<MatterResult> array=data.array;
                               mFeedBacksView.showData(array);

                               // On the last page the adapter stops asking for more; otherwise its
                               // footer is reset and the counter moves on so load-more fetches the
                               // following page.
                               if (pageCount >= data.totalPage) {
                                   //加载完毕
                                   mFeedBacksView.loadMoreEnd();
                               } else {
                                   //加载结束
                                   mFeedBacksView.loadMoreComplete();
                                   pageCount++;//每次成功加载后页码字段加一
                               }
                           }else{
                               mFeedBacksView.showEmptyView();
                           }
                       }
                   });
        mSubscriptions.add(subscription);
    }

    @Override
    public void refreshFeedBacks() {
        // Load-more is off while page 1 reloads, so a scroll to the end cannot request a page
        // while the counter is being reset; it comes back on only if further pages remain.
        mFeedBacksView.enableLoadMore(false);
        pageCount=1;
        Subscription subscription = Api.getMatterList(mFeedBacksView.getContext(),pageCount, 150)
                        .subscribe(new ResultObserver<PagingResult<MatterResult>>() {
                              @Override
                              protected void onError(ApiException e) {
                                  mFeedBacksView.showErrorView();
                                  // RxJava does not call onCompleted after onError, so the spinner
                                  // is stopped here as well.
                                  mFeedBacksView.stopRefresh();
                              }

                              @Override
                              public void onCompleted() {
                                      mFeedBacksView.stopRefresh();
                              }

                              @Override
                              public void onNext(PagingResult<MatterResult> data) {
                                  if(!data.array.isEmpty()){
                                      List<MatterResult> array=data.array;

                                      // Replaces the list, dropping pages loaded before the
                                      // refresh.
                                      mFeedBacksView.showData(array);
                                      if(pageCount>=data.totalPage){
                                          //加载完毕
                                          mFeedBacksView.loadMoreEnd();
                                      }else {
                                          //加载结束
                                          mFeedBacksView.enableLoadMore(true);
                                          pageCount++;//每次成功加载后页码字段加一
                                      }
                                  }else{
                                      mFeedBacksView.showEmptyView();
                                  }
                              }
                        });
        mSubscriptions.add(subscription);
    }

    @Override
    public void loadMoreFeedBacks() {
        // Refresh is off while a further page loads, so a reset to page 1 cannot overlap it;
        // onCompleted or onError turns refresh back on.
        mFeedBacksView.enableRefresh(false);
        Subscription subscription = Api.getMatterList(mFeedBacksView.getContext(),pageCount,150)
                .subscribe(new ResultObserver<PagingResult<MatterResult>>() {
                               @Override
                               protected void onError(ApiException e) {
                                   // The error view's retry button runs subscribe and so
                                   // loadFeedBacks.
                                   mFeedBacksView.showErrorView();
                                   mFeedBacksView.enableRefresh(true);
                               }

                               @Override
                               public void onCompleted() {
                                        mFeedBacksView.enableRefresh(true);
                               }

                               @Override
                               public void onNext(PagingResult<MatterResult> data) {
                                   if(!data.array.isEmpty()){
                                       List<MatterResult> array=data.array;

                                       // Appends to the rows already shown instead of replacing
                                       // them.
                                       mFeedBacksView.addData(array);

                                       if (pageCount >= data.totalPage) {
                                           //加载完毕
                                           mFeedBacksView.loadMoreEnd();
                                       } else {
                                           //加载结束
                                           mFeedBacksView.loadMoreComplete();
                                           pageCount++;//每次成功加载后页码字段加一
                                       }
                                   }
                               }
                           }
                );
        mSubscriptions.add(subscription);
    }
}

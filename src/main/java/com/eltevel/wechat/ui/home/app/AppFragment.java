/*
 * Shows a four-column grid of the user's apps followed by recommended apps, built in one shared
 * list. Each onResume runs loadData, which cancels the previous load, empties the list, fetches
 * the user's apps, and on success or error chains into getStarApps; that call appends recommended
 * apps and hands the list to the adapter. Scrolling is turned off at the start of a load and
 * turned back on only in getStarApps' onNext. A long press on one of the user's apps enters remove
 * state, and any later tap leaves it. Confirming the delete icon runs delApp, which reloads on
 * success. Pending requests sit in two composite subscriptions, both cleared in onPause.
 */
package com.eltevel.wechat.ui.home.app;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.UrlOpenService;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.AppResult;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseFragment;
import com.eltevel.wechat.ui.work.appinfo.AppInfoActivity;
import com.eltevel.wechat.ui.work.appmarket.AllAppsActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.widget.NpaGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class AppFragment extends BaseFragment
    implements BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemLongClickListener,
    BaseQuickAdapter.OnItemChildClickListener {

  public static AppFragment newInstance() {
    return new AppFragment();
  }

  @BindView(id = R.id.rcv_apps) private RecyclerView rcv_apps;
  private AppAdapter appsAdapter;

  /**
   * Holds delete requests, kept apart from load requests so a new loadData does not cancel a
   * pending delete.
   */
  private CompositeSubscription mSubscriptions = new CompositeSubscription();
  /** Requests of the current load only, dropped when a new load starts. */
  private CompositeSubscription loadSubscriptions = new CompositeSubscription();
  /**
   * One list shared by loadData, getStarApps and the adapter. The order of appends gives the
   * section order: my-apps header, the user's apps, the sentinel tile, the recommended header,
   * then the recommended apps.
   */
  private List<AppItem> appResults = new ArrayList<>();

  /**
   * Inflated once in initWidget and reused as the empty view whenever the recommended request
   * fails.
   */
  private View errorView;

  @Override protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_app, container, false);
  }

  @Override protected void initWidget(View root) {
    super.initWidget(root);
    /** 去掉notifyItemChanged闪烁的效果 */
    NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(getActivity(), 4);
    ((SimpleItemAnimator) rcv_apps.getItemAnimator()).setSupportsChangeAnimations(false);
    rcv_apps.setLayoutManager(layoutManager);

    appsAdapter = new AppAdapter(R.layout.item_app, R.layout.item_app_header, appResults);
    appsAdapter.setOnItemClickListener(this);
    appsAdapter.setOnItemLongClickListener(this);
    appsAdapter.setOnItemChildClickListener(this);
    // The adapter is bound first because setEmptyView with a layout id inflates into the bound
    // RecyclerView.
    appsAdapter.bindToRecyclerView(rcv_apps);
    appsAdapter.setEmptyView(R.layout.loading_view_apps);

    // Inflated with the RecyclerView's parent only for layout params and not attached; the adapter
    // attaches it when it is set as the empty view.
    errorView =
        getActivity().getLayoutInflater()
            .inflate(R.layout.error_view_apps, (ViewGroup) rcv_apps.getParent(), false);
    View retryBtn = errorView.findViewById(R.id.btnRetry);
    retryBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Clearing the data makes the loading view show again while the retry runs.
        appsAdapter.setNewData(null);
        appsAdapter.setEmptyView(R.layout.loading_view_apps);
        loadData();
      }
    });
    // This fills urlOpenService, which onItemClick needs before it can open any of the user's
    // apps.
    ARouter.getInstance().inject(this);
  }

  /**
   * Package-private so the injector class in this package can assign it.
   */
  UrlOpenService urlOpenService;

  @Override public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

    // In remove state, any tap only leaves that state; rebinding every row hides the delete icons.
    if (!appsAdapter.isRemoveState()) {

      AppItem item = (AppItem) adapter.getItem(position);

      if (item != null && !item.isHeader) {
        // The sentinel tile opens the all-apps screen. The user's own apps open through the URL
        // service, with the id turned into a string. Any other app opens its info screen, with the
        // AppResult passed under "appResult".
        if (TextUtils.equals("drawable://2131165464", item.t.logoURL)) {
          ActivityUtil.showActivity(getActivity(), AllAppsActivity.class);
        } else {
          if (TextUtils.equals(item.t.isMyApp, "1")) {
            urlOpenService.open("" + item.t.id, item.t.appURL, item.t.downloadURL, getActivity());
          } else {
            Bundle b = new Bundle();
            b.putSerializable("appResult", item.t);
            ActivityUtil.showActivity(getActivity(), AppInfoActivity.class, b);
          }
        }
      }
    } else {
      appsAdapter.setRemoveState(false);
      appsAdapter.notifyItemRangeChanged(0, appsAdapter.getItemCount());
    }
  }

  @Override public void onPause() {
    super.onPause();
    // clear cancels pending requests, so their callbacks do not touch views after pause. Unlike
    // unsubscribe, it leaves both composites usable for the next load.
    mSubscriptions.clear();
    loadSubscriptions.clear();
  }

  @Override public void onResume() {
    super.onResume();

    loadData();
  }

  private void getStarApps() {

    Subscription sb = Api.getStarApps(getActivity(), 1, 20)
        .subscribe(new ResultObserver<PagingResult<AppResult>>() {
          @Override protected void onError(ApiException e) {

            // The error view replaces the whole grid, even when the user's apps loaded earlier in
            // this load.
            appsAdapter.setNewData(null);
            appsAdapter.setEmptyView(errorView);
          }

          @Override public void onNext(PagingResult<AppResult> appResult) {
            // The recommended header is added only when there is at least one recommended app.
            if (appResult.array != null && !appResult.array.isEmpty()) {

              appResults.add(new AppItem(true, "推荐应用"));
              for (AppResult appResult1 : appResult.array) {
                appResults.add(new AppItem(appResult1));
              }
            }
            // Turns scrolling back on after loadData turned it off.
            NpaGridLayoutManager layoutManager = (NpaGridLayoutManager) rcv_apps.getLayoutManager();
            layoutManager.setScrollEnabled(true);
            appsAdapter.setNewData(appResults);
          }

          @Override public void onCompleted() {

          }
        });

    // Kept in loadSubscriptions so that a newer loadData cancels this request.
    loadSubscriptions.add(sb);
  }

  private void loadData() {

    NpaGridLayoutManager layoutManager = (NpaGridLayoutManager) rcv_apps.getLayoutManager();
    layoutManager.setScrollEnabled(false);

    // Old requests are cancelled before the list is emptied, so a late callback cannot append to
    // the new load's list.
    loadSubscriptions.clear();
    appResults.clear();
    Subscription sb = Api.getMyApps(getActivity(), null, null).subscribe(new ResultObserver<PagingResult<AppResult>>() {
      // When the user's apps fail, the recommended apps are still fetched, and the grid then has
      // no my-apps section.
      @Override protected void onError(ApiException e) {
        // 获取推荐应用
        getStarApps();
      }

      @Override public void onNext(PagingResult<AppResult> appResults1) {

        // The header and the appended sentinel tile are added even when the user has no apps.
        appResults.add(new AppItem(true, "我的应用"));
        if (appResults1.array != null && !appResults1.array.isEmpty()) {

          for (AppResult appResult : appResults1.array) {
            appResults.add(new AppItem(appResult));
          }
        }
        appResults.add(new AppItem(new AppResult("添加", "drawable://2131165464")));

        // 获取推荐应用
        getStarApps();
      }

      @Override public void onCompleted() {

      }
    });

    loadSubscriptions.add(sb);
  }

  @Override public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
    AppItem item = appsAdapter.getItem(position);
    if (item != null && !item.isHeader && TextUtils.equals(item.t.isMyApp, "1")) {
      appsAdapter.setRemoveState(true);
      appsAdapter.notifyItemRangeChanged(0, appsAdapter.getItemCount());
    }
    // Returns true for every position, so the long press is always consumed.
    return true;
  }

  /**
   * position is captured by the dialog callback, and delApp looks up whatever item sits there when
   * the user confirms.
   */
  @Override public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
    if (appsAdapter.isRemoveState() && view.getId() == R.id.iv_app_delete) {

      new MaterialDialog.Builder(getActivity()).content("确认删除该应用？")
          .canceledOnTouchOutside(false)
          .negativeText(R.string.cancel)
          .negativeColorRes(R.color.active)
          .positiveText(R.string.msg_operation_delete)
          .positiveColorRes(R.color.active)
          .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override public void onClick(MaterialDialog dialog, DialogAction which) {

              delApp(position);
            }
          })
          .build()
          .show();
    }
  }

  /**
   * Deletes by the id of the item at the adapter position; header rows and missing positions do
   * nothing. On success it leaves remove state and reloads. On failure it shows a toast and stays
   * in remove state.
   */
  public void delApp(final int position) {

    AppItem item = appsAdapter.getItem(position);

    if (item != null && !item.isHeader) {
      Subscription sb = Api.deleteApp(getContext(), "" + item.t.id).subscribe(new ResultObserver<Result>() {
        @Override protected void onError(ApiException e) {
          Toast.makeText(getActivity(), "删除应用失败", Toast.LENGTH_SHORT).show();
        }

        @Override public void onNext(Result result) {

          appsAdapter.setRemoveState(false);

          loadData();
        }

        @Override public void onCompleted() {

        }
      });
      // Stored in mSubscriptions, so the reload started in onNext does not cancel it.
      mSubscriptions.add(sb);
    }
  }
}

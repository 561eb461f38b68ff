/*
 * Lists the user's trusted devices and lets them add the current phone, switch a device's trust on
 * or off, and delete a device after a confirmation dialog. It is the View half of
 * TrustedDevicesContract. It builds a TrustedDevicesPresenter in initData, starts it with
 * subscribe at the end of initWidget, and clears its subscriptions in onDestroy. The presenter
 * calls back into showData, showFooterView, showErrorView and the other view methods. A
 * MultiStateView switches between loading, error and content, and a footer inside the list serves
 * as the empty state.
 */
package com.eltevel.wechat.ui.trustedDevice;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.data.remote.vos.TrustedDeviceResult;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.widget.ReboundToggleButton;
import com.kennyc.view.MultiStateView;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TrustedDevicesActivity extends BaseActivity implements TrustedDevicesContract.View,
        BaseQuickAdapter.OnItemChildClickListener
        , SwipeMenuItemClickListener {
    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;
    @BindView(id = R.id.rcv_trusted_devices)
    private SwipeMenuRecyclerView rcv_trusted_devices;
    @BindView(id = R.id.btn_device_add)
    private Button btn_device_add;

    private TrustedDevicesAdapter trustedDevicesAdapter;
    private TrustedDevicesContract.Presenter mPresenter;
    private SwipeMenuCreator swipeMenuCreator;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_trusted_devices);
    }

    @Override
    protected void initData() {
        super.initData();
        mPresenter = new TrustedDevicesPresenter(this);
        // initWidget uses this adapter and the presenter, so initData has to run before it.
        trustedDevicesAdapter = new TrustedDevicesAdapter(new ArrayList<>());
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        rcv_trusted_devices.setLayoutManager(new LinearLayoutManager(this));
        rcv_trusted_devices.addItemDecoration(new DividerDecoration(this, 1,
                DensityUtils.dip2px(this, 12), R.color.bg, false));
        trustedDevicesAdapter.setOnItemChildClickListener(this);
        multiStateView.getView(MultiStateView.VIEW_STATE_ERROR).findViewById(R.id.btnRetry)
                .setOnClickListener(view -> {
                    // Retry switches to the loading state and refetches the whole list through
                    // subscribe, which calls getTrustedDevices.
                    multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
                    mPresenter.subscribe();
                });
        // The creator is installed with the adapter below (the list takes it only before setAdapter);
        // the empty-list footer gets no menu, so swipe-to-delete is only available on listed devices.
        swipeMenuCreator = (leftMenu, rightMenu, viewType) -> {
            // Each row gets one red delete item with the delete icon and white 删除 text, as wide as
            // the item_height dimension and as tall as the row.
            if (viewType == BaseQuickAdapter.FOOTER_VIEW) return;
            int width = getResources().getDimensionPixelSize(R.dimen.item_height);
            SwipeMenuItem deleteItem = new SwipeMenuItem(TrustedDevicesActivity.this)
                    .setBackground(R.drawable.selector_red)
                    .setImage(R.drawable.ic_delete).setText("删除")
                    .setTextColor(Color.WHITE)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            rightMenu.addMenuItem(deleteItem);
        };

        btn_device_add.setOnClickListener(view -> {
            String deviceModel = Build.MODEL;
            String sn = Build.SERIAL;
            // The token is "ANDROID" followed by the build serial, so a serial of X1 gives
            // ANDROIDX1. The presenter's isDeviceTrusted builds the same string to find this phone
            // in the list, so the two must stay identical.
            String token = "ANDROID" + sn;
            // No row is added locally; on success the presenter reloads the whole list.
            mPresenter.addTrustedDevice(deviceModel, token);
        });
        rcv_trusted_devices.setSwipeMenuItemClickListener(this);
        rcv_trusted_devices.setSwipeMenuCreator(swipeMenuCreator);
        rcv_trusted_devices.setAdapter(trustedDevicesAdapter);
        mPresenter.subscribe();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the subscriptions drops results of requests still in flight, so no view updates
        // arrive after the screen is destroyed.
        mPresenter.unSubscribe();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showData(List<TrustedDeviceResult> data) {
        multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
        trustedDevicesAdapter.setNewData(data);
    }

    @Override
    public void showLoadingView() {
        multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
    }

    @Override
    public void showFooterView(boolean showEmptyView, boolean hideBtnAdd) {
        // Footers are cleared first in both branches, so repeated calls never leave more than one
        // empty-state footer.
        if (showEmptyView) {
            trustedDevicesAdapter.removeAllFooterView();
            LinearLayout footViewLL = (LinearLayout) LayoutInflater.from(this).inflate(R.layout
                    .empty_trusted_device, null);
            trustedDevicesAdapter.addFooterView(footViewLL);
        } else {
            trustedDevicesAdapter.removeAllFooterView();
        }
        // The presenter passes true when this phone's token is already in the list, so the add
        // button shows only when the current phone is not yet listed.
        if (hideBtnAdd) {
            btn_device_add.setVisibility(View.GONE);
        } else {
            btn_device_add.setVisibility(View.VISIBLE);
        }
        multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
    }

    @Override
    public void removeAllFooterView() {
        trustedDevicesAdapter.removeAllFooterView();
    }

    @Override
    public void showErrorView() {
        multiStateView.setViewState(MultiStateView.VIEW_STATE_ERROR);
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
        // The only child click registered by the adapter is on the trust switch, so the clicked
        // view can be cast to ReboundToggleButton.
        TrustedDeviceResult deviceResult = (TrustedDeviceResult) baseQuickAdapter.getItem(position);
        ReboundToggleButton rtbDeviceOpen = (ReboundToggleButton) view;
        rtbDeviceOpen.toggle();
        // The switch is flipped first, and its new state is sent as "1" for on or "0" for off. A
        // device shown on (isOpen "1") is sent "0" after one tap. The numeric id is sent as a
        // string.
        mPresenter.updateTrustedDeviceState((deviceResult.id + ""), rtbDeviceOpen.isToggleOn() ?
                "1" : "0");
    }

    @Override
    public void onItemClick(SwipeMenuBridge menuBridge) {
        menuBridge.closeMenu();
        MaterialDialog builder = new MaterialDialog.Builder(this)
                .content("是否删除可信任设备？")
                .canceledOnTouchOutside(false)
                .negativeText(R.string.cancel)
                .negativeColorRes(R.color.active)
                .positiveText(R.string.confirm)
                .positiveColorRes(R.color.active)
                .onPositive((dialog, which) -> {
                    // The position is read from the bridge when the user confirms, not when the
                    // menu was tapped. The row leaves the adapter before the request, and the
                    // presenter reloads the list once deletion succeeds.
                    TrustedDeviceResult deviceResult = trustedDevicesAdapter.getItem(menuBridge
                            .getAdapterPosition());
                    trustedDevicesAdapter.remove(menuBridge.getAdapterPosition());
                    mPresenter.delTrustedDevice(deviceResult.id + "");
                })
                .build();
        builder.show();
    }
}

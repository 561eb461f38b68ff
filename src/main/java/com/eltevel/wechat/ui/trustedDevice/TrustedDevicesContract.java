/*
 * Pairs the view and presenter interfaces for the trusted devices screen; TrustedDevicesActivity
 * implements View and TrustedDevicesPresenter implements Presenter. Device ids and the trust state
 * travel as strings, with the state "1" for on and "0" for off.
 */
package com.eltevel.wechat.ui.trustedDevice;

import android.content.Context;

import com.eltevel.data.remote.vos.TrustedDeviceResult;
import com.eltevel.wechat.base.BasePresenters;
import com.eltevel.wechat.base.BaseView;

import java.util.List;

public interface TrustedDevicesContract {
    interface View extends BaseView {
        Context getContext();
        void showData(List<TrustedDeviceResult> data);
        void showLoadingView();
        void showFooterView(boolean showEmptyView,boolean hideBtnAdd);
        void removeAllFooterView();
        void showErrorView();
        void showToast(String message);
    }

    interface Presenter extends BasePresenters {
        void getTrustedDevices();//获取可信任的设备列表
        void addTrustedDevice(String deviceModel, String deviceToken);//保存可信任设备信息
        void delTrustedDevice(String deviceId);//删除可信任设备
        void updateTrustedDeviceState(String deviceId, String isOpen);//更新设备信任状态
    }
}

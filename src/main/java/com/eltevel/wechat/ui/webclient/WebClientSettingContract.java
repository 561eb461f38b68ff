/*
 * Contract for the web-client settings screen: the presenter offers logout and silent on/off, and
 * the view offers a toast, closing, and the Context used for Api calls.
 */
package com.eltevel.wechat.ui.webclient;

import android.content.Context;

import com.eltevel.wechat.base.BasePresenters;
import com.eltevel.wechat.base.BaseView;

public interface WebClientSettingContract
{
    interface Presenter extends BasePresenters
    {
        void webOffline();//退出web版

        void clientOnSilent();//设置静音

        void clientOffSilent();//取消静音
    }

    interface View extends BaseView
    {
        void showToast(String msg);

        void back();

        Context getContext();
    }
}

package com.eltevel.wechat.base;

import android.support.annotation.UiThread;

/**
 * MVP P层基础类
 */
public interface BasePresenter {

    /**
     * 启动开始
     */
    @UiThread void start();


}

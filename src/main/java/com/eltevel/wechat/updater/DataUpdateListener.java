/*
 * Callback that reports whether a data refresh succeeded.
 */
package com.eltevel.wechat.updater;

// 刷新数据监听接口
public interface DataUpdateListener {

    void onResult(boolean success);

}

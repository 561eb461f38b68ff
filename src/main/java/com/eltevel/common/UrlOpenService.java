package com.eltevel.common;

import android.app.Activity;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * Opens an app entry: a scheme link, a package name or an H5 page. Implemented by
 * com.eltevel.wechat.service.UrlOpenServiceImpl.
 */
public interface UrlOpenService extends IProvider {

    void open(String appId, String appUrl, String downloadUrl, Activity sourceActivity);

    void open(String appId, String scanCode);
}

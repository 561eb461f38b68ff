package com.eltevel.common;

import android.app.Activity;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * Joins a work group and opens its chat. Implemented by
 * com.eltevel.wechat.service.WorkGroupServiceImpl.
 */
public interface WorkGroupService extends IProvider {

    void joinWorkGroup(String groupId, Activity activity);
}

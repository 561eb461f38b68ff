/*
 * Fills NetDiskFileActivity's @Autowired urlOpenService with the UrlOpenService provider that
 * ARouter resolves when inject is called on the activity.
 */
package com.eltevel.wechat.ui.conversation.netdiskfile;

import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.common.UrlOpenService;

public class NetDiskFileActivity$$ARouter$$Autowired implements ISyringe{
  @Override
  public void inject(Object target) {
    NetDiskFileActivity substitute = (NetDiskFileActivity)target;
    substitute.urlOpenService = ARouter.getInstance().navigation(UrlOpenService.class);
  }
}

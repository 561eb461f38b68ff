/*
 * Fills AppInfoActivity's urlOpenService field by asking ARouter for the UrlOpenService provider
 * when ARouter injects the activity.
 */
package com.eltevel.wechat.ui.work.appinfo;

import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.common.UrlOpenService;

public class AppInfoActivity$$ARouter$$Autowired implements ISyringe {
  @Override
  public void inject(Object target) {
    AppInfoActivity substitute = (AppInfoActivity) target;
    substitute.urlOpenService = ARouter.getInstance().navigation(UrlOpenService.class);
  }
}

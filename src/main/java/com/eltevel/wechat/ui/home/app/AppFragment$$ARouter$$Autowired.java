/*
 * Fills AppFragment's urlOpenService by asking ARouter for a UrlOpenService; AppFragment triggers
 * this via ARouter.inject in initWidget.
 */
package com.eltevel.wechat.ui.home.app;

import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.common.UrlOpenService;

public class AppFragment$$ARouter$$Autowired implements ISyringe {
  @Override public void inject(Object target) {

    AppFragment substitute = (AppFragment)target;
    substitute.urlOpenService = ARouter.getInstance().navigation(UrlOpenService.class);
  }
}

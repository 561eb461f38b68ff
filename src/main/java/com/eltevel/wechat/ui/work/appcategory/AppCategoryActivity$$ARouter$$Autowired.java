/*
 * Fills the activity's urlOpenService field by asking ARouter for the service registered under
 * UrlOpenService; it runs when the activity calls ARouter inject.
 */
package com.eltevel.wechat.ui.work.appcategory;

import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.common.UrlOpenService;

public class AppCategoryActivity$$ARouter$$Autowired implements ISyringe {
  @Override
  public void inject(Object target) {
    AppCategoryActivity substitute = (AppCategoryActivity)target;
    substitute.urlOpenService = ARouter.getInstance().navigation(UrlOpenService.class);
  }
}

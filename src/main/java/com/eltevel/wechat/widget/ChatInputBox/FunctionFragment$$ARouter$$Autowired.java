/*
 * Injector used by ARouter's inject call for FunctionFragment; it sets the fragment's
 * urlOpenService field to the UrlOpenService that ARouter returns for that interface.
 */
package com.eltevel.wechat.widget.ChatInputBox;

import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.common.UrlOpenService;

public class FunctionFragment$$ARouter$$Autowired implements ISyringe {
  @Override
  public void inject(Object target) {
    FunctionFragment substitute = (FunctionFragment)target;

    substitute.urlOpenService = ARouter.getInstance().navigation(UrlOpenService.class);
  }
}

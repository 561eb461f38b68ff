/*
 * Sets ChatActivity's urlOpenService field to the UrlOpenService implementation that ARouter's
 * navigation lookup returns, when ARouter.inject runs on the activity.
 */
package com.eltevel.wechat.ui.conversation.chat;

import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.common.UrlOpenService;

public class ChatActivity$$ARouter$$Autowired implements ISyringe {
  @Override
  public void inject(Object target) {
    ChatActivity substitute = (ChatActivity)target;
    substitute.urlOpenService = ARouter.getInstance().navigation(UrlOpenService.class);
  }
}

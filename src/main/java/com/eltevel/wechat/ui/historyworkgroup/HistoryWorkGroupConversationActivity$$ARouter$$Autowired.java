/*
 * Fills the activity's urlOpenService field by asking ARouter for its UrlOpenService
 * implementation; the activity triggers this with ARouter.getInstance().inject(this) in initData.
 */
package com.eltevel.wechat.ui.historyworkgroup;

import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.common.UrlOpenService;

public class HistoryWorkGroupConversationActivity$$ARouter$$Autowired implements ISyringe {
    @Override
    public void inject(Object target) {
        HistoryWorkGroupConversationActivity substitute = (HistoryWorkGroupConversationActivity)target;
            substitute.urlOpenService =  ARouter.getInstance().navigation(UrlOpenService.class);
    }
}

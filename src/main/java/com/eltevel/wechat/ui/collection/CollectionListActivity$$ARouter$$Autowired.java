/*
 * Fills the activity's urlOpenService field with the UrlOpenService implementation that ARouter
 * resolves; it runs when the activity calls ARouter.getInstance().inject(this).
 */
package com.eltevel.wechat.ui.collection;

import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.common.UrlOpenService;

public class CollectionListActivity$$ARouter$$Autowired implements ISyringe{
    @Override
    public void inject(Object target) {
        CollectionListActivity substitute = (CollectionListActivity)target;
substitute.urlOpenService = ARouter.getInstance().navigation(UrlOpenService.class);
}
}

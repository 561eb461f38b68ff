// Stand-in for the Umeng share SDK (not served by any registry): the share targets.
package com.umeng.socialize.bean;

import com.umeng.socialize.shareboard.SnsPlatform;

public enum SHARE_MEDIA {
    SMS, WEIXIN, WEIXIN_CIRCLE, QQ, SINA;

    public SnsPlatform toSnsPlatform() {
        SnsPlatform platform = new SnsPlatform();
        platform.mPlatform = this;
        return platform;
    }
}

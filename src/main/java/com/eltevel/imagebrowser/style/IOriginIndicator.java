package com.eltevel.imagebrowser.style;

import android.support.v4.view.ViewPager;

import com.eltevel.imagebrowser.transfer.TransferLayout;

/**
 * Description: 查看大图时的查看原图指示器
 */
public interface IOriginIndicator {

    /**
     * 初始化或添加到布局中，只会调用一次
     *
     * @param contentView 布局对象
     */
    void attach(TransferLayout contentView);

    /**
     * show
     */
    void onShow();

    /**
     * show
     */
    void onShow(ViewPager viewPager);

    /**
     * Hide
     * */
    void onHide();

    /**
     * 界面移除时调用
     */
    void onRemove();


}

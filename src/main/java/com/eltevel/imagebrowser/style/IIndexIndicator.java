package com.eltevel.imagebrowser.style;

import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;

/**
 * Description: 查看大图时的页码指示器
 */
public interface IIndexIndicator {
    /**
     * 初始化或添加到布局中，只会调用一次
     *
     * @param contentView 布局对象
     */
    void attach(FrameLayout contentView);

    /**
     * 显示指示器时调用
     *
     * @param vp ViewPager对象，用来与页码关联
     */
    void onShow(ViewPager vp);

    /**
     * 隐藏时调用
     */
    void onHide();

    /**
     * 界面移除时调用
     */
    void onRemove();
}

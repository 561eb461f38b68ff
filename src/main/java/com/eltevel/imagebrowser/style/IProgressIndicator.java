package com.eltevel.imagebrowser.style;

import android.widget.FrameLayout;

/**
 * Description: 查看大图时的进度指示器
 */
public interface IProgressIndicator {

    /**
     * 初始化或添加到布局中，只会调用一次
     *
     * @param index       当前的position
     * @param contentView 布局对象
     */
    void attach(int index, FrameLayout contentView);

    /**
     * 开始加载时调用
     *
     * @param index 当前position
     */
    void onStart(int index);

    /**
     * 加载进度更新时调用
     *
     * @param index    当前position
     * @param progress 当前进度 [min = 0, max = 100]
     *                 [低于100之前都通过这个方法来更新进度 progress >= 0 && progress < 100]
     *                 [加载完成后通过onFinish来更新下progress为100即可]
     */
    void onProgress(int index, int progress);

    /**
     * 加载完成时调用
     *
     * @param index 当前position
     */
    void onFinish(int index);

    /**
     * index is an int position like the other callbacks'; this interface enforces no range on it.
     */
    void hideView(int index);
}

/*
 * ImageView that centres its image to fit and keeps its own enabled flag, separate from View's.
 * The flag starts false and is never set back once enable() is called.
 */
package com.eltevel.imagebrowser.view.image;

import android.content.Context;
import android.widget.ImageView;

/**
 * Description: 大图控件。原图显示之前只显示占位图，enable 之后才响应长按操作
 */
public class TransferImage extends ImageView {
    private boolean enabled;

    public TransferImage(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * 原图显示后调用
     */
    public void enable() {
        enabled = true;
    }

    public boolean isEnable() {
        return enabled;
    }
}

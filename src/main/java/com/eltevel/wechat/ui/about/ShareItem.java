package com.eltevel.wechat.ui.about;

/**
 * Holds one share option's label and the drawable shown above it.
 */
public class ShareItem {

    public String name;
    public int iconRes;

    public ShareItem(String name, int iconRes) {
        this.name = name;
        this.iconRes = iconRes;
    }

}

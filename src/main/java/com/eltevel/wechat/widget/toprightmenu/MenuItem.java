package com.eltevel.wechat.widget.toprightmenu;

/**
 * One row of the TopRightMenu: icon and text.
 */
public class MenuItem {
    private int icon;
    private String text;

    public MenuItem(int iconId, String text) {
        this.icon = iconId;
        this.text = text;
    }

    public int getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }
}

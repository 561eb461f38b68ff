/*
 * Holds one built-in chat background choice: a display name, a drawable resource id and whether it
 * is currently selected.
 */
package com.eltevel.wechat.db.models;

/**
 * 内置聊天背景
 */
public class Skin {

    public String name;

    public int imgRes;

    public boolean isSelected;

    public Skin(String name, int imgRes, boolean isSelected) {
        this.name = name;
        this.imgRes = imgRes;
        this.isSelected = isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}

/*
 * Holds one collected entry for a list adapter that supports several item types. getItemType
 * returns the type given at construction, which lets the adapter choose a row layout.
 */
package com.eltevel.wechat.ui.collection;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.eltevel.wechat.db.models.Message;

public class CollectionItem implements MultiItemEntity {
    public static final int TYPE_URL = 100;
    public static final int TYPE_TXT = 101;
    public static final int TYPE_VOICE = 102;
    public static final int TYPE_IMAGE = 103;
    public static final int TYPE_RICH_TEXT = 105;

    /**
     * Any int is accepted here, including values that match none of the TYPE constants.
     */
    private int itemType;

    public String collectionId;
    public long lut;
    public String targetId;
    public Message message;
    public String url;

    /**
     * Used for link entries; message stays null.
     */
    public CollectionItem(String collectionId, String targetId, long lastUpdateTime,  int itemType, String url) {
        this.collectionId = collectionId;
        this.targetId = targetId;
        this.lut = lastUpdateTime;
        this.itemType = itemType;
        this.url = url;
    }

    /**
     * Used for message-backed entries; url stays null.
     */
    public CollectionItem(String collectionId, String targetId, long lastUpdateTime, int itemType, Message message) {
        this.collectionId = collectionId;
        this.targetId = targetId;
        this.lut = lastUpdateTime;
        this.itemType = itemType;
        this.message = message;
    }

    @Override
    public int getItemType() {
        return itemType;
    }
}

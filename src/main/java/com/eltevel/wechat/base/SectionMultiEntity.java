package com.eltevel.wechat.base;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;

/**
 * A sectioned data model to wrap a common data model T to be used to display a sectioned list.
 */
public abstract class SectionMultiEntity<T> implements MultiItemEntity, Serializable {
    public boolean isHeader;
    public T t;
    public String header;

    /**
     * This builds a header row, with no wrapped item.
     */
    public SectionMultiEntity(boolean isHeader, String header) {
        this.isHeader = isHeader;
        this.header = header;
        this.t = null;
    }

    /**
     * This builds a content row, with no header text.
     */
    public SectionMultiEntity(T t) {
        isHeader = false;
        header = null;
        this.t = t;
    }

}

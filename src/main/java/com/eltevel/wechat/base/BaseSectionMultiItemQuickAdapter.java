/*
 * Drives a RecyclerView list whose rows are either section headers or one of several registered
 * item layouts. getDefItemViewType maps each data item to SECTION_HEADER_VIEW or to its own type,
 * and onCreateDefViewHolder turns that type into a layout. onBindViewHolder then sends header rows
 * to convertHead and all other rows to the base bind path. Subclasses must call addItemType for
 * every non-header type before any row is created.
 */
package com.eltevel.wechat.base;

import android.util.SparseIntArray;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * Sectioned list with several row layouts: header items (isHeader) use the layout given to the
 * constructor, fill a whole grid row and are bound by convertHead; every other item uses the layout
 * added for its getItemType() and is bound by convert.
 */
public abstract class BaseSectionMultiItemQuickAdapter<T extends SectionMultiEntity, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    /**
     * Reserved view type for header rows; no value registered with addItemType or returned by
     * getItemType may equal it, or those rows would be inflated and bound as headers.
     */
    protected static final int SECTION_HEADER_VIEW = 0x00000444;
    private final SparseIntArray layouts = new SparseIntArray();
    protected int mSectionHeadResId;

    public BaseSectionMultiItemQuickAdapter(int sectionHeadResId, List<T> data) {
        // Layout id 0 is never inflated, because onCreateDefViewHolder below chooses every layout
        // itself.
        super(0, data);
        this.mSectionHeadResId = sectionHeadResId;
    }

    protected void addItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    protected abstract void convertHead(K helper, T item);

    @Override
    protected int getDefItemViewType(int position) {
        T item = getItem(position);
        if (item == null) {
            return super.getDefItemViewType(position);
        }
        return item.isHeader ? SECTION_HEADER_VIEW : item.getItemType();
    }

    @Override
    protected boolean isFixedViewType(int type) {
        return super.isFixedViewType(type) || type == SECTION_HEADER_VIEW;
    }

    @Override
    protected K onCreateDefViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_HEADER_VIEW) {
            return createBaseViewHolder(parent, mSectionHeadResId);
        }
        // A missing key returns 0, so an item type with no added layout fails here when its first
        // row is created.
        int layoutResId = layouts.get(viewType, 0);
        if (layoutResId == 0) {
            throw new IllegalStateException("no layout added for item type " + viewType);
        }
        return createBaseViewHolder(parent, layoutResId);
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        if (holder.getItemViewType() == SECTION_HEADER_VIEW) {
            // Adapter positions include the header views added to the base adapter, so their count
            // is subtracted to get the data index.
            convertHead(holder, getItem(position - getHeaderLayoutCount()));
        } else {
            super.onBindViewHolder(holder, position);
        }
    }
}

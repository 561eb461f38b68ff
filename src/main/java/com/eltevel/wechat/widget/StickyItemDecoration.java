package com.eltevel.wechat.widget;

import android.graphics.Canvas;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * Pins the header of the section at the top of a list into a StickyHeadContainer. The pinned item
 * is the last one of a sticky view type at or above the first visible row; the container gets its
 * data position (header views of a BaseQuickAdapter not counted) and is pushed up when the next
 * sticky row reaches it. With no such item above, the container is hidden.
 */
public class StickyItemDecoration extends RecyclerView.ItemDecoration {
    private final StickyHeadContainer mStickyHeadContainer;
    private final int[] mStickyViewTypes;
    private RecyclerView.Adapter mAdapter;
    private final RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // The same position may now hold another item or state: fill the header again.
            mStickyHeadContainer.reset();
        }
    };

    public StickyItemDecoration(StickyHeadContainer stickyHeadContainer, int[] stickyViewTypes) {
        mStickyHeadContainer = stickyHeadContainer;
        mStickyViewTypes = stickyViewTypes;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter != mAdapter) {
            if (mAdapter != null) {
                mAdapter.unregisterAdapterDataObserver(mDataObserver);
            }
            mAdapter = adapter;
            if (adapter != null) {
                adapter.registerAdapterDataObserver(mDataObserver);
            }
        }
        if (adapter == null || !(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int first = ((LinearLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition();
        int stickyPosition = RecyclerView.NO_POSITION;
        for (int p = Math.min(first, adapter.getItemCount() - 1); p >= 0; p--) {
            if (isStickyViewType(adapter.getItemViewType(p))) {
                stickyPosition = p;
                break;
            }
        }
        if (stickyPosition == RecyclerView.NO_POSITION) {
            mStickyHeadContainer.reset();
            return;
        }
        int headers = adapter instanceof BaseQuickAdapter ? ((BaseQuickAdapter) adapter).getHeaderLayoutCount() : 0;
        mStickyHeadContainer.onDataChange(stickyPosition - headers);

        int offset = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position > stickyPosition && position != RecyclerView.NO_POSITION
                    && isStickyViewType(adapter.getItemViewType(position))) {
                if (child.getTop() < mStickyHeadContainer.getHeight()) {
                    offset = Math.min(0, child.getTop() - mStickyHeadContainer.getHeight());
                }
                break;
            }
        }
        mStickyHeadContainer.scrollChild(offset);
    }

    private boolean isStickyViewType(int viewType) {
        for (int type : mStickyViewTypes) {
            if (type == viewType) {
                return true;
            }
        }
        return false;
    }
}

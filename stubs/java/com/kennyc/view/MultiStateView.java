// Stand-in for com.kennyc.view.MultiStateView 1.x (not served by any registry): a FrameLayout showing either its
// content child or the loading/empty/error layout named by the msv_* attributes (res/values/attrs_multistateview.xml).
package com.kennyc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eltevel.wechat.R;

/**
 * Holds one view per state and shows only the view matching mViewState, setting the others GONE
 * and skipping states that have no view. The three-argument constructor inflates each msv_* layout
 * that is set and adds it with mAddingState raised, so addView does not take it for content. Any
 * other child added becomes the content.
 */
public class MultiStateView extends FrameLayout {

    public static final int VIEW_STATE_CONTENT = 0;
    public static final int VIEW_STATE_ERROR = 1;
    public static final int VIEW_STATE_EMPTY = 2;
    public static final int VIEW_STATE_LOADING = 3;

    private View mContentView;
    private View mErrorView;
    private View mEmptyView;
    private View mLoadingView;
    private int mViewState = VIEW_STATE_CONTENT;
    private boolean mAddingState;

    public MultiStateView(Context context) {
        this(context, null);
    }

    public MultiStateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiStateView);
        mLoadingView = inflateState(a.getResourceId(R.styleable.MultiStateView_msv_loadingView, 0));
        mEmptyView = inflateState(a.getResourceId(R.styleable.MultiStateView_msv_emptyView, 0));
        mErrorView = inflateState(a.getResourceId(R.styleable.MultiStateView_msv_errorView, 0));
        mViewState = a.getInt(R.styleable.MultiStateView_msv_viewState, VIEW_STATE_CONTENT);
        a.recycle();
        showState();
    }

    private View inflateState(int layoutResId) {
        if (layoutResId == 0) {
            return null;
        }
        View view = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        mAddingState = true;
        addView(view);
        mAddingState = false;
        return view;
    }

    /** Every addView ends here: a child that is not a state layout is the content. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (!mAddingState) {
            mContentView = child;
            showState();
        }
    }

    public View getView(int state) {
        switch (state) {
            case VIEW_STATE_LOADING:
                return mLoadingView;
            case VIEW_STATE_EMPTY:
                return mEmptyView;
            case VIEW_STATE_ERROR:
                return mErrorView;
            default:
                return mContentView;
        }
    }

    public int getViewState() {
        return mViewState;
    }

    public void setViewState(int state) {
        if (state != mViewState) {
            mViewState = state;
            showState();
        }
    }

    private void showState() {
        show(mContentView, VIEW_STATE_CONTENT);
        show(mLoadingView, VIEW_STATE_LOADING);
        show(mEmptyView, VIEW_STATE_EMPTY);
        show(mErrorView, VIEW_STATE_ERROR);
    }

    private void show(View view, int state) {
        if (view != null) {
            view.setVisibility(mViewState == state ? View.VISIBLE : View.GONE);
        }
    }
}

/*
 * Keeps one progress bar per pager position in a SparseArray, each added centered on top of that
 * page's FrameLayout by attach and then driven by position. onStart and onProgress look up the bar
 * without a null check, so attach must have run for that position first. hideView and onFinish
 * skip positions with no bar. onFinish removes the bar from its parent but keeps it in the array.
 */
package com.eltevel.imagebrowser.style.progress;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eltevel.imagebrowser.style.IProgressIndicator;
import com.eltevel.imagebrowser.view.ImageBrowserProgressBar;

public class ProgressIndicator implements IProgressIndicator {
    private SparseArray<ImageBrowserProgressBar> progressBarArray = new SparseArray<>();

    private int dip2Px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before the int cast to round to the nearest pixel: 10 dp at density 1.75 is
        // 17.5, plus 0.5 gives 18, where plain truncation would give 17.
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void attach(int position, FrameLayout parent) {
        Context context = parent.getContext();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                dip2Px(context, 64),
                dip2Px(context, 64));
        params.gravity = Gravity.CENTER;

        ImageBrowserProgressBar normalProgressBar = new ImageBrowserProgressBar(parent.getContext());
        normalProgressBar.setRadius(32);
        normalProgressBar.setReachedBarColor(Color.parseColor("#ffffff"));
        normalProgressBar.setUnReachedBarColor(Color.parseColor("#00000000"));
        normalProgressBar.setLayoutParams(params);
        // Adding at the current child count puts the bar last, so it draws above the page content
        // already in the parent.
        parent.addView(normalProgressBar, parent.getChildCount());
        // A second attach for the same position replaces the stored bar, and later calls reach
        // only the newer one.
        progressBarArray.put(position, normalProgressBar);
    }

    @Override
    public void onStart(int position) {
        // Sets a small nonzero value, 3 on the 0 to 100 scale onProgress accepts.
        progressBarArray.get(position).setProgress(3);
    }

    @Override
    public void onProgress(int position, int progress) {
        // Values outside 0 to 100, such as -1 or 101, leave the bar unchanged.
        if (progress < 0 || progress > 100) {
            return;
        }
        progressBarArray.get(position).setProgress(progress);
    }

    @Override
    public void hideView(int position) {
        ImageBrowserProgressBar progressBar = progressBarArray.get(position);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFinish(int position) {
        ImageBrowserProgressBar normalProgressBar = progressBarArray.get(position);
        if (normalProgressBar == null) {
            return;
        }

        ViewGroup parent = (ViewGroup) normalProgressBar.getParent();
        if (parent != null) {
            parent.removeView(normalProgressBar);
        }
    }
}

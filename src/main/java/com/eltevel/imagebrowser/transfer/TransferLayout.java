/*
 * Builds and runs the full-screen pager inside the dialog that Transferee opens. Each page starts
 * with a placeholder, and the source image is requested through the configured ImageLoader. A
 * request starts either when the page is built or when it becomes selected, and loadedPositions
 * keeps those two paths from loading a page twice. The progress indicator follows each load. Once
 * an image is shown, a long press opens a bottom menu whose choice goes to the configured
 * listener. Indicators are attached in show() and released in onRemove(), which Transferee calls
 * when the dialog closes.
 */
package com.eltevel.imagebrowser.transfer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.imagebrowser.loader.ImageLoader;
import com.eltevel.imagebrowser.style.IProgressIndicator;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.imagebrowser.view.image.TransferImage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Description: 大图浏览的根布局：一个 ViewPager，每页是标记为 "FrameLayout:" + index 的 FrameLayout，
 * 第 0 个子控件是 TransferImage；页码、进度、查看原图指示器都加在这里
 */
public class TransferLayout extends FrameLayout {
    private Transferee transferee;
    private TransferConfig transConfig;
    private ViewPager viewPager;
    /**
     * 已开始加载原图的页
     */
    private Set<Integer> loadedPositions = new HashSet<>();

    public TransferLayout(Context context, Transferee transferee, TransferConfig transConfig) {
        super(context);
        this.transferee = transferee;
        this.transConfig = transConfig;
        setBackgroundColor(Color.BLACK);
    }

    public TransferConfig getTransConfig() {
        return transConfig;
    }

    void show() {
        viewPager = new ViewPager(getContext());
        viewPager.setAdapter(new TransferAdapter());
        // The current item is set before the page listener is added, so the opening page does not
        // pass through onPageSelected. It is loaded by instantiateItem instead, which compares
        // against getCurrentItem.
        viewPager.setCurrentItem(transConfig.getNowThumbnailIndex());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // This keeps the config in step with the page being viewed.
                transConfig.setNowThumbnailIndex(position);
                // The lookup uses the same tag that instantiateItem sets. The result is null when
                // the page is not built yet; that page then loads from instantiateItem, because
                // the current item already equals its position.
                FrameLayout page = (FrameLayout) viewPager.findViewWithTag("FrameLayout:" + position);
                if (page != null) loadSourceImage(position, page);
            }
        });
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Indicators are attached after the pager is added, and they get the pager so they can
        // track its adapter and pages.
        if (transConfig.getIndexIndicator() != null) {
            transConfig.getIndexIndicator().attach(this);
            transConfig.getIndexIndicator().onShow(viewPager);
        }
        if (transConfig.getOriginIndicator() != null) {
            transConfig.getOriginIndicator().attach(this);
            transConfig.getOriginIndicator().onShow(viewPager);
        }
    }

    void onRemove() {
        // Each indicator is released only if it was configured, matching the null checks in
        // show().
        if (transConfig.getIndexIndicator() != null) transConfig.getIndexIndicator().onRemove();
        if (transConfig.getOriginIndicator() != null) transConfig.getOriginIndicator().onRemove();
    }

    private void loadSourceImage(final int position, FrameLayout page) {
        // Both instantiateItem and onPageSelected can reach here for the same page. The set lets
        // only the first call start a request.
        if (loadedPositions.contains(position)) return;
        loadedPositions.add(position);
        final TransferImage transferImage = (TransferImage) page.getChildAt(0);
        final IProgressIndicator progressIndicator = transConfig.getProgressIndicator();
        // The progress indicator is attached to the page before the request starts, so that
        // onStart and onProgress find it ready.
        if (progressIndicator != null) progressIndicator.attach(position, page);
        // The image loader must be set in the config. The position is always within
        // sourceImageList, because the adapter takes its page count from that list. The drawable
        // already on the image, which is the placeholder, is passed as the loading thumbnail.
        transConfig.getImageLoader().showSourceImage(transConfig.getSourceImageList().get(position),
                transferImage, transferImage.getDrawable(), new ImageLoader.SourceCallback() {
                    @Override
                    public void onStart() {
                        if (progressIndicator != null) progressIndicator.onStart(position);
                    }

                    @Override
                    public void onProgress(int progress) {
                        if (progressIndicator != null) progressIndicator.onProgress(position, progress);
                    }

                    @Override
                    public void onFinish() {
                        if (progressIndicator != null) progressIndicator.onFinish(position);
                    }

                    @Override
                    public void onDelivered(int status) {
                        // Only status 1, meaning the image was shown, unlocks the long press. Any
                        // other status leaves the image disabled.
                        if (status == 1) {
                            transferImage.enable();
                            bindOnOperationListener(transferImage, position);
                            return;
                        }
                        if (progressIndicator != null) progressIndicator.hideView(position);
                        // Status 0, a failure, swaps in the error drawable when one is configured.
                        // Status -1, a cancel, keeps the current image.
                        if (status == 0) {
                            Drawable errorDrawable = transConfig.getErrorDrawable(getContext());
                            if (errorDrawable != null) transferImage.setImageDrawable(errorDrawable);
                        }
                        // 失败或取消的页下次选中时重新加载
                        loadedPositions.remove(position);
                    }
                });
    }

    /**
     * 原图显示后绑定长按：弹出操作列表，点击后把当前页的消息 id 和操作位置交给监听
     */
    public void bindOnOperationListener(final TransferImage transferImage, final int position) {
        transferImage.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<String> operations = transConfig.getImageOperationList();
                // Returning false here leaves the long press unconsumed.
                if (!transferImage.isEnable() || transConfig.getLongClickListener() == null
                        || operations == null || operations.isEmpty()) {
                    return false;
                }
                List<Integer> messageIds = transConfig.getMessageIdList();
                // For example, with messageIdList [11, null], position 0 sends 11, position 1
                // sends -1 and position 2 sends -1.
                int messageId = messageIds != null && position < messageIds.size() && messageIds.get(position) != null
                        ? messageIds.get(position) : -1;
                showOperationDialog(operations, messageId);
                return true;
            }
        });
    }

    /**
     * Shows a titleless dialog at the bottom of the screen, as wide as the window and as tall as
     * its rows. The rows are separated by 0.5 dp gray lines, with none after the last row.
     */
    private void showOperationDialog(List<String> operations, final int messageId) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setBackgroundColor(Color.WHITE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), LinearLayoutManager.VERTICAL,
                DensityUtils.dip2px(getContext(), 0.5f), android.R.color.darker_gray, false));
        ImageOperationAdapter adapter = new ImageOperationAdapter(operations);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int operationIndex) {
                // The dialog is closed before the listener runs, so any UI the listener opens is
                // not covered by it.
                dialog.dismiss();
                // The listener is fetched again here. It was non-null when the long press opened
                // this dialog.
                transConfig.getLongClickListener().onLongClick(messageId, operationIndex);
            }
        });
        recyclerView.setAdapter(adapter);
        dialog.setContentView(recyclerView);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    private class TransferAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // A null source list gives zero pages instead of an exception.
            return transConfig.getSourceImageList() == null ? 0 : transConfig.getSourceImageList().size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is its own key object, because instantiateItem returns the page
            // itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout page = new FrameLayout(container.getContext());
            // This tag format must match the lookup in onPageSelected, or selected pages will
            // never load.
            page.setTag("FrameLayout:" + position);
            TransferImage transferImage = new TransferImage(container.getContext());
            transferImage.setImageDrawable(getPlaceHolder(position));
            transferImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the image closes the whole browser.
                    transferee.dismiss();
                }
            });
            page.addView(transferImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            container.addView(page);
            // With justLoadHitImage off, every page built starts loading at once. With it on, only
            // the page equal to the pager's current item does.
            if (!transConfig.isJustLoadHitImage() || position == viewPager.getCurrentItem()) {
                loadSourceImage(position, page);
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // The position is cleared so that a page destroyed mid-scroll and built again later
            // loads its image again.
            loadedPositions.remove(position);
        }

        /**
         * 缩略图控件上已显示的图作为占位图，没有时用 missPlaceHolder
         */
        private Drawable getPlaceHolder(int position) {
            List<ImageView> originImages = transConfig.getOriginImageList();
            if (originImages != null && position < originImages.size() && originImages.get(position) != null
                    && originImages.get(position).getDrawable() != null) {
                // newDrawable gives the big image its own instance, so its bounds and state do not
                // disturb the thumbnail view. A drawable without constant state is shared as it
                // is.
                return originImages.get(position).getDrawable().getConstantState() != null
                        ? originImages.get(position).getDrawable().getConstantState().newDrawable()
                        : originImages.get(position).getDrawable();
            }
            return transConfig.getMissDrawable(getContext());
        }
    }
}

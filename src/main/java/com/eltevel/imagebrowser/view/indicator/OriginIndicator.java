package com.eltevel.imagebrowser.view.indicator;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.eltevel.common.utils.DensityUtils;
import com.eltevel.imagebrowser.R;
import com.eltevel.imagebrowser.loader.ImageLoader;
import com.eltevel.imagebrowser.transfer.TransferLayout;
import com.eltevel.imagebrowser.view.image.TransferImage;

public class OriginIndicator extends AppCompatCheckedTextView {
    public void setTransferLayout(TransferLayout transferLayout) {
        this.transferLayout = transferLayout;
    }

    /**
     * Supplies the shared configuration: the current index, the image loader, the URL lists and
     * the error drawable.
     */
    private TransferLayout transferLayout;

    public OriginIndicator(Context context) {
        this(context, null);
    }

    public OriginIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors chain here, so the styling is applied however the view is created.
     */
    public OriginIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initOriginIndicator();
    }

    private void initOriginIndicator() {
        setTextColor(Color.parseColor("#2B99ED"));
        setTextSize(14);
        setBackgroundResource(R.drawable.button_origin);
        // Horizontal padding of 20dp and vertical padding of 7.5dp, converted to pixels for the
        // screen density.
        setPadding(DensityUtils.dip2px(getContext(), 20), DensityUtils.dip2px(getContext(), 7.5f), DensityUtils.dip2px(getContext(), 20), DensityUtils.dip2px(getContext(), 7.5f));
        setFocusable(true);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOriginImage();
            }
        });
    }

    private void loadOriginImage() {
        // Page views are looked up by tag, so the pager's pages must be tagged "FrameLayout:" plus
        // their index; for example, index 3 gives "FrameLayout:3".
        FrameLayout parent = (FrameLayout) mViewPager.findViewWithTag("FrameLayout:" + transferLayout.getTransConfig().getNowThumbnailIndex());
        // The page's first child is taken as the image view that receives the original.
        final TransferImage transferImage = (TransferImage) parent.getChildAt(0);
        // Loads the original URL at the current index, so the loaded image matches the page found
        // above.
        transferLayout.getTransConfig().getImageLoader().showSourceImage(transferLayout.getTransConfig().getOriginImageUrlList().get(transferLayout.getTransConfig().getNowThumbnailIndex()),
                transferImage, null, new ImageLoader.SourceCallback() {
                    @Override
                    public void onStart() {
                        OriginIndicator.this.setText("\u52a0\u8f7d\u539f\u56fe\u4e2d");
                    }

                    @Override
                    public void onProgress(int progress) {
                        OriginIndicator.this.setText("\u52a0\u8f7d\u539f\u56fe\u4e2d(" + progress + "%)");
                    }

                    @Override
                    public void onFinish() {
                        OriginIndicator.this.setVisibility(GONE);
                    }

                    @Override
                    public void onDelivered(int status) {
                        // 1: displayed, 0: failed
                        switch (status) {
                            case 1:
                                transferImage.enable();
                                transferLayout.bindOnOperationListener(transferImage, transferLayout.getTransConfig().getNowThumbnailIndex());
                                break;
                            case 0:
                                transferImage.setImageDrawable(transferLayout.getTransConfig().getErrorDrawable(getContext()));
                                break;
                        }
                    }
                });
    }

    /**
     * Assigned only by setViewPager, which a click relies on having happened.
     */
    private ViewPager mViewPager;

    public void setViewPager(ViewPager viewPager) {
        // A null pager or one without an adapter is ignored, and any previously set pager is kept.
        if (viewPager == null || viewPager.getAdapter() == null) return;
        this.mViewPager = viewPager;
        // Removing before adding keeps the listener registered once, even when the same pager is
        // set again.
        this.mViewPager.removeOnPageChangeListener(mInternalPageChangeListener);
        this.mViewPager.addOnPageChangeListener(mInternalPageChangeListener);

        // The listener only fires on page changes, so the current page's state is applied here by
        // hand.
        mInternalPageChangeListener.onPageSelected(mViewPager.getCurrentItem());
    }

    private final ViewPager.OnPageChangeListener mInternalPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Skips an adapter with no pages, so the list lookup below is not reached.
            if (mViewPager.getAdapter() == null || mViewPager.getAdapter().getCount() <= 0) return;
            // The page position indexes the configured source list directly, so the list must line
            // up with the adapter positions.
            String urlImageOrigin = transferLayout.getTransConfig().getSourceImageList().get(position);
            // Hidden for empty or local sources and for originals already loaded
            if (TextUtils.isEmpty(urlImageOrigin) || urlImageOrigin.startsWith("file://") || transferLayout.getTransConfig().getImageLoader().isLoaded(transferLayout.getTransConfig().getOriginImageUrlList().get(position))) {
                setVisibility(GONE);
            } else {
                // Fades in over 500 ms each time a qualifying page is selected, even if the button
                // is already visible.
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setDuration(500L);
                OriginIndicator.this.startAnimation(alphaAnimation);
                OriginIndicator.this.setText("\u67e5\u770b\u539f\u56fe");
                setVisibility(VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}

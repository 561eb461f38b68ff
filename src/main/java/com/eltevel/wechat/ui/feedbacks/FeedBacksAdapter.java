/*
 * Binds each feedback record to a row with its title, type, optional content, formatted creation
 * time, a coloured status label and a row of thumbnails built from a comma-separated URL string.
 * Each thumbnail keeps its URL as its tag, so a tap rebuilds the URL list from the thumbnail's
 * parent layout and opens the image browser at the tapped index. The browser and its config are
 * built once in the constructor and refilled on every tap.
 */
package com.eltevel.wechat.ui.feedbacks;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.data.remote.vos.MatterResult;
import com.eltevel.imagebrowser.style.index.CircleIndexIndicator;
import com.eltevel.imagebrowser.style.progress.ProgressIndicator;
import com.eltevel.imagebrowser.transfer.TransferConfig;
import com.eltevel.imagebrowser.transfer.Transferee;
import com.eltevel.wechat.R;
import com.eltevel.wechat.utils.DateTimeUtil;
import com.eltevel.wechat.utils.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

public class FeedBacksAdapter extends BaseQuickAdapter<MatterResult, BaseViewHolder> {

    private interface OnImageClickListener {
        void onImageClick(View v, int position);
    }

    private TransferConfig config;
    private Transferee transferee;
    /**
     * Builds the browser lists from the tapped view's siblings, not from the item; this needs the
     * images layout to hold only ImageViews tagged with a URL String, which convert ensures by
     * clearing it and adding only such views.
     */
    private OnImageClickListener onImageClickListener = new OnImageClickListener() {
        @Override
        public void onImageClick(View view, int position) {
            List<ImageView> thumImageViews = new ArrayList<>();// 缩略图控件
            List<String> sourceImageList = new ArrayList<String>();// 源图片

            // 获取临时控件--layout_images
            LinearLayout linearLayout = (LinearLayout) view.getParent();
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                ImageView imageView = (ImageView) linearLayout.getChildAt(i);
                thumImageViews.add(imageView);
                sourceImageList.add((String) imageView.getTag());
            }

            config.setSourceImageList(sourceImageList);
            // The same URLs serve as both source and thumbnail list.
            config.setThumbnailImageList(sourceImageList);
            // The position equals the child index, because convert adds the views in URL order.
            config.setNowThumbnailIndex(position);
            config.setOriginImageList(thumImageViews);

            transferee.apply(config).show();
        }
    };

    public FeedBacksAdapter(Activity context,List<MatterResult> data) {
        super(R.layout.item_feedbacks, data);

        // One browser and config per adapter, reused by each tap.
        transferee=Transferee.getDefault(context);
        config=TransferConfig.build()
                .setErrorPlaceHolder(R.drawable.load_error_image)
                .setProgressIndicator(new ProgressIndicator())
                .setIndexIndicator(new CircleIndexIndicator())
        	    .setJustLoadHitImage(true)
                .setImageLoader(ImageLoaderUtil.getInstance())
                .create();

    }
    @Override
    protected void convert(BaseViewHolder helper, MatterResult item) {
        helper.setText(R.id.tv_feedBacks_title,item.title);
        helper.setText(R.id.tv_feedBacks_type,item.matterType);
        // Visibility is set in both branches because rows are reused; without the VISIBLE branch a
        // row that once hid empty content would stay hidden.
        if(TextUtils.isEmpty(item.content)){
            helper.getView(R.id.tv_feedBacks_content).setVisibility(View.GONE);
        }else {
            helper.getView(R.id.tv_feedBacks_content).setVisibility(View.VISIBLE);
            helper.setText(R.id.tv_feedBacks_content,item.content);
        }
        helper.setText(R.id.tv_feedBacks_time, DateTimeUtil.formatDateTime("yy/M/d   HH:mm",item.createTime));
        // Each of the codes 100, 101 and 102 sets its own label and colour; any other value sets
        // neither.
        switch (item.matterStatus){
            case 100: {
                helper.setText(R.id.tv_feedBacks_status, "未处理");
                ((TextView)helper.getView(R.id.tv_feedBacks_status)).setTextColor(helper.getView(R.id.tv_feedBacks_status).getContext().getResources().getColor(R.color.yellow));
            }break;
            case 101: {
                helper.setText(R.id.tv_feedBacks_status,"处理中");
                ((TextView)helper.getView(R.id.tv_feedBacks_status)).setTextColor(helper.getView(R.id.tv_feedBacks_status).getContext().getResources().getColor(R.color.green));
            }break;
            case 102: {
                helper.setText(R.id.tv_feedBacks_status,"处理完毕");
                ((TextView)helper.getView(R.id.tv_feedBacks_status)).setTextColor(helper.getView(R.id.tv_feedBacks_status).getContext().getResources().getColor(R.color.inactive));
            }break;
        }

        //处理附加图片
        LinearLayout linearLayout_images=helper.getView(R.id.layout_feedBacks_images);
        // Rows are recycled, so the previous item's thumbnails are removed first; otherwise images
        // would pile up and the tap handler would collect the wrong siblings.
        linearLayout_images.removeAllViews();//释放原来的控件
        if(!TextUtils.isEmpty(item.imgUrls)) {
            // split drops trailing empty pieces, so "a,b," gives two thumbnails; a null or empty
            // string adds none.
            String[] imgUrls = item.imgUrls.split(",");
            for (int i=0;i<imgUrls.length;i++) {
                // Copied to a final local so each click listener captures its own index.
                final int imgIndex=i;
                String imgUrl=imgUrls[imgIndex];

                ImageView imageView = new ImageView(linearLayout_images.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                // Fits five thumbnails per row: the screen width less 12dp on each side and four
                // 40px gaps (4*40 = 160), divided by five. With a 1080px screen and dip2px giving
                // 36, (1080 - 72 - 160) / 5 = 169px after integer division.
                int ImageW = (DensityUtils.getScreenW(linearLayout_images.getContext()) -
                                DensityUtils.dip2px(linearLayout_images.getContext(),12)*2
                                - 160
                        )/5;
                LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(ImageW, ImageW);
                imgLp.topMargin = 24;
                imgLp.bottomMargin = 32;
                // The last thumbnail gets no right gap, matching the four gaps taken out of the
                // width.
                if (imgIndex != imgUrls.length - 1)  imgLp.rightMargin = 40;
                imageView.setLayoutParams(imgLp);

                // Read back by the tap handler to rebuild the URL list.
                imageView.setTag(imgUrl);

                ImageLoaderUtil.getInstance().displayImage(imgUrl,imageView, R.drawable.loading_image);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onImageClickListener!=null){
                            onImageClickListener.onImageClick(v,imgIndex);
                        }
                    }
                });


                linearLayout_images.addView(imageView);
            }
        }
    }
}

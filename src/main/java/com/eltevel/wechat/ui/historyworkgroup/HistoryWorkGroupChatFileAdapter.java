/*
 * Binds each history message to a square grid cell showing its first attachment. A message without
 * an attachment gets a solid color placeholder. A GIF is loaded through ImageLoaderUtil and played
 * from the disk-cached file in a GifImageView. Other images are shown in a plain ImageView, using
 * a thumbnail URL for messages not sent by the current user when one is available. A per-bind
 * token tagged on the GIF view keeps load callbacks from a recycled cell from drawing stale
 * content.
 */
package com.eltevel.wechat.ui.historyworkgroup;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.data.remote.vos.forXMPP.AttachmentVO;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;
import com.eltevel.wechat.R;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.FileUtil;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.utils.PicUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class HistoryWorkGroupChatFileAdapter extends BaseQuickAdapter<MessageVO, BaseViewHolder> {
    public HistoryWorkGroupChatFileAdapter(int layoutResId, List<MessageVO> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, MessageVO messageVO) {
        FrameLayout FL_chat_file_content = baseViewHolder.getView(R.id.fl_chat_file_content);
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) FL_chat_file_content.getLayoutParams();
        // Width and height are a quarter of the screen width minus 24 px. For example, a 1080 px
        // wide screen gives 270 − 24 = 246 px.
        layoutParams.width = DensityUtils.getScreenW(FL_chat_file_content.getContext()) / 4 - 24;
        layoutParams.height = DensityUtils.getScreenW(FL_chat_file_content.getContext()) / 4 - 24;
        // Margins of 3 dp on the left, top and bottom, with no right margin.
        layoutParams.setMargins(DensityUtils.dip2px(mContext, 3), DensityUtils.dip2px(mContext, 3), 0, DensityUtils.dip2px(mContext, 3));
        FL_chat_file_content.setLayoutParams(layoutParams);


        ImageView imageView = baseViewHolder.getView(R.id.iv_chat_file_content);
        GifImageView gifImageView = baseViewHolder.getView(R.id.giv_chat_file_content);
        String userId = Cache.getConstant(imageView.getContext(), "userId");
        // Compares the sender to the "userId" cached constant; the result only affects the
        // thumbnail choice below.
        boolean isMine = messageVO.senderId.equals(userId);

        // Only the first attachment of a message is displayed.
        AttachmentVO attachmentVO = messageVO.attachments.isEmpty() ? null : messageVO.attachments.get(0);
        if (attachmentVO == null) {
            // Clearing the tag makes callbacks from a GIF load started for an earlier item on this
            // recycled view ignore themselves.
            gifImageView.setTag(R.id.giv_chat_file_content, null);
            gifImageView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(new ColorDrawable(ContextCompat.getColor(mContext,
                    R.color.text_colorAccent)));
            return;
        }
        if (PicUtil.isGifImage(attachmentVO.url)) {
            gifImageView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);

            // A fresh token is created for each bind. Every callback compares it by identity with
            // the view's current tag, so a load that finishes after the holder was rebound cannot
            // overwrite the new content.
            final Object loadToken = new Object();
            gifImageView.setTag(R.id.giv_chat_file_content, loadToken);
            ImageLoaderUtil.getInstance().loadImage(attachmentVO.url,
                    R.color.text_colorAccent, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            if (gifImageView.getTag(R.id.giv_chat_file_content) != loadToken) {
                                return;
                            }
                            ColorDrawable mColorDrawable = new ColorDrawable(ContextCompat.getColor(mContext,
                                    R.color.text_colorAccent));
                            gifImageView.setImageDrawable(mColorDrawable);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            if (gifImageView.getTag(R.id.giv_chat_file_content) != loadToken) {
                                return;
                            }

                            ColorDrawable mColorDrawable = new ColorDrawable(ContextCompat.getColor(mContext,
                                    R.color.text_colorAccent));
                            gifImageView.setImageDrawable(mColorDrawable);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            if (gifImageView.getTag(R.id.giv_chat_file_content) != loadToken) {
                                return;
                            }
                            /******   真正显示Gif图片的代码     *********/
                            File file = ImageLoader.getInstance().getDiskCache().get(imageUri);
                            try {
                                GifDrawable gifDrawable = new GifDrawable(file);
                                gifImageView.setImageDrawable(gifDrawable);
                            } catch (IOException e) {
                                ColorDrawable mColorDrawable = new ColorDrawable(ContextCompat.getColor(mContext,
                                        R.color.text_colorAccent));
                                gifImageView.setImageDrawable(mColorDrawable);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });


        } else {
            gifImageView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

            String thumbPic = attachmentVO.url;
            // The thumbnail URL is used only for someone else's message with original equal to 1
            // and a non-empty thumbnail URL; otherwise the attachment URL itself is shown.
            if (!isMine && attachmentVO.original == 1 && !TextUtils.isEmpty(FileUtil.getThumbnailImageUrl(mContext, attachmentVO.url))) {
                thumbPic = FileUtil.getThumbnailImageUrl(mContext, attachmentVO.url);
            }
            ImageLoaderUtil.getInstance().displayImage(thumbPic, imageView, R.color.text_colorAccent);
        }
    }
}

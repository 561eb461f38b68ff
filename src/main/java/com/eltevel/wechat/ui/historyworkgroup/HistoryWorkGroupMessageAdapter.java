/*
 * Binds history work-group chat messages to RecyclerView rows, choosing one of nine layouts by
 * item type and filling it with the message's text, image, voice, rich-text card or notification.
 * For each row, convert reads the current font size, decides whether to show the timestamp by
 * comparing with the previous item's send time, then calls the matching show method. For every
 * type but notification it also fills the sender's avatar and name from the local Person table.
 * Link clicks in text messages go to the listener passed in, while taps and long presses on
 * avatars, bubbles and cards are registered as child-view listeners for the host to handle.
 */
package com.eltevel.wechat.ui.historyworkgroup;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.data.remote.vos.forXMPP.AttachmentVO;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.DateTimeUtil;
import com.eltevel.wechat.utils.FileUtil;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.utils.PicUtil;
import com.eltevel.wechat.utils.StringUtil;
import com.eltevel.wechat.widget.AlignTextView;
import com.eltevel.wechat.widget.BubbleView.BubbleImageView;
import com.eltevel.wechat.widget.CharAvatarView;
import com.eltevel.wechat.widget.LinkMovementClickMethod;
import com.eltevel.wechat.widget.NoUnderLineClickSpan;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 历史工作群聊天消息列表适配器
 *
 */

public class HistoryWorkGroupMessageAdapter extends BaseMultiItemQuickAdapter<HistoryWorkGroupMessage, BaseViewHolder> {

    /**
     * Item type codes; each send/receive constant is mapped to its own layout in the constructor,
     * and HistoryWorkGroupMessage.getItemType has to return one of these values for the row to
     * have a layout.
     */
    public static final int TYPE_RECEIVE_TXT = 0;
    public static final int TYPE_SEND_TXT = 1;

    public static final int TYPE_RECEIVE_IMAGE = 3;
    public static final int TYPE_SEND_IMAGE = 2;

    public static final int TYPE_RECEIVE_VOICE = 7;
    public static final int TYPE_SEND_VOICE = 6;

    public static final int TYPE_RECEIVE_RICH_TEXT = 5;
    public static final int TYPE_SEND_RICH_TEXT = 4;

    public static final int TYPE_NOTIFICATION = 8;

    /**
     * Receives clicks on links in text messages; it is handed to every NoUnderLineClickSpan built
     * in showTextMessage.
     */
    NoUnderLineClickSpan.OnUrlClickListener listener;

    /**
     * Font size, reloaded at the start of every convert so a changed setting shows on rows bound
     * afterwards; text and notification bodies use it as is, and rich-text bodies use it minus 2.
     */
    private float fontSize;

    /**
     * Registers each item type with its layout; list is the backing data that getItem and the base
     * adapter read.
     */
    public HistoryWorkGroupMessageAdapter(List<HistoryWorkGroupMessage> list, NoUnderLineClickSpan.OnUrlClickListener listener) {
        super(list);

        this.listener = listener;

        addItemType(TYPE_SEND_TXT, R.layout.item_chat_send_text);
        addItemType(TYPE_RECEIVE_TXT, R.layout.item_chat_receive_text);
        addItemType(TYPE_SEND_IMAGE, R.layout.item_chat_send_image);
        addItemType(TYPE_RECEIVE_IMAGE, R.layout.item_chat_receive_image);
        addItemType(TYPE_SEND_VOICE, R.layout.item_chat_send_voice);
        addItemType(TYPE_RECEIVE_VOICE, R.layout.item_chat_receive_voice);
        addItemType(TYPE_SEND_RICH_TEXT, R.layout.item_chat_send_rich);
        addItemType(TYPE_RECEIVE_RICH_TEXT, R.layout.item_chat_receive_rich);
        addItemType(TYPE_NOTIFICATION, R.layout.item_chat_receive_notification);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    protected void convert(BaseViewHolder helper, HistoryWorkGroupMessage item) {

        // Read from the cached constant on each bind, falling back to 16 when none is stored.
        fontSize = Cache.getConstant(mContext, "converstionFontSize", 16.0F);

        MessageVO messageVO = item.messageVO;
        showMessageTime(helper, messageVO);
        // Notification rows have no sender, so only they skip showPersonInfo.
        switch (item.getItemType()) {
            case TYPE_RECEIVE_TXT:
            case TYPE_SEND_TXT:
                showTextMessage(helper, messageVO);
                showPersonInfo(helper, messageVO);
                break;

            case TYPE_RECEIVE_IMAGE:
            case TYPE_SEND_IMAGE:
                showImageMessage(helper, messageVO);
                showPersonInfo(helper, messageVO);
                break;

            case TYPE_RECEIVE_RICH_TEXT:
            case TYPE_SEND_RICH_TEXT:
                showRichTextMessage(helper, messageVO);
                showPersonInfo(helper, messageVO);
                break;

            case TYPE_SEND_VOICE:
            case TYPE_RECEIVE_VOICE:
                showVoiceMessage(helper, messageVO);
                showPersonInfo(helper, messageVO);
                break;

            case TYPE_NOTIFICATION:
                showNotificationMessageContent(helper, messageVO);
                break;
        }
    }

    /**
     * The first row, with no predecessor, always shows its time. Adapter position is used so the
     * comparison is with the item currently directly above in the list.
     */
    private void showMessageTime(BaseViewHolder helper, MessageVO messageVO) {
        int position = helper.getAdapterPosition();
        MessageVO preMessageVO = null;
        if (position >= 1) {
            HistoryWorkGroupMessage preItem = getItem(position - 1);
            preMessageVO = preItem.messageVO;
        }
        // sendTime is in milliseconds and the limit is 5 * 60 * 1000 = 300000 ms; e.g. send times
        // 1000000 and 1200000 differ by 200000, so the second row hides its time, while a gap of
        // 300000 or more shows it. setGone(id, false) makes the label GONE so the row collapses
        // instead of leaving a blank gap.
        if (preMessageVO != null && messageVO.sendTime - preMessageVO.sendTime < 5 * 60 * 1000) {
            helper.setGone(R.id.tv_time, false);
        } else {
            helper.setVisible(R.id.tv_time, true);
            helper.setText(R.id.tv_time, DateTimeUtil.getRelativeTimeSpanString(messageVO.sendTime.longValue(), false, true));
        }
    }

    /**
     * Shows the first attachment's duration in whole seconds, rounded half up: 2600 ms gives 2.6 s
     * and the label 3", while the truncated value 2 is what StringUtil.addSpace receives. Rows
     * with no attachment or no voice view get no text and no click listeners.
     */
    private void showVoiceMessage(BaseViewHolder helper, MessageVO messageVO) {
        TextView mVoiceView = helper.getView(R.id.tv_message_voice);
        List<AttachmentVO> attachments = messageVO.attachments;
        AttachmentVO attachmentVO = attachments.isEmpty() ? null : attachments.get(0);
        if (attachmentVO != null && mVoiceView != null) {
            double seconds = attachmentVO.duration.longValue() / (double) 1000;
            String duration = new BigDecimal(seconds).setScale(0, RoundingMode.HALF_UP) + "\"";

            String currentUserId = Cache.getConstant(mContext, "userId");
            // Compared with the logged-in user id stored in Cache; the result picks the text color
            // and which compound drawable holds the voice icon.
            boolean isFromMe = messageVO.senderId.equals(currentUserId);

            String voiceTxt = StringUtil.addSpace((int) seconds, duration, !isFromMe);
            mVoiceView.setTextColor(mContext.getResources().getColor(isFromMe ? R.color.white : R.color.active));
            mVoiceView.setText(voiceTxt);

            // Index 2 is the right-hand compound drawable used for sent bubbles and index 0 the
            // left-hand one for received bubbles; the cast relies on that layout drawable being an
            // AnimationDrawable.
            AnimationDrawable animationDrawable = (AnimationDrawable) mVoiceView.getCompoundDrawables()[isFromMe ? 2 : 0];
            if (null != animationDrawable) {
                animationDrawable.selectDrawable(3);  //停留在固定的一帧，不播放动画
            }
            helper.addOnLongClickListener(R.id.tv_message_voice);
            helper.addOnClickListener(R.id.tv_message_voice);
        }
    }

    /**
     * Fills the card from the first attachment's title and content. The picture is hidden when the
     * attachment has no URL, so a recycled row does not keep an earlier image. Without an
     * attachment nothing is set and no listeners are added.
     */
    private void showRichTextMessage(BaseViewHolder helper, MessageVO messageVO) {
        LinearLayout mRichContent = helper.getView(R.id.rl_rich_content);
        TextView mRichTitleTextView = helper.getView(R.id.tv_rich_title);
        TextView mRichContentTextView = helper.getView(R.id.tv_rich_content);
        ImageView mRichImageView = helper.getView(R.id.iv_rich_photo);

        mRichTitleTextView.setTextSize(fontSize);
        mRichContentTextView.setTextSize(fontSize - 2);

        List<AttachmentVO> attachments = messageVO.attachments;
        AttachmentVO attachmentVO = attachments.isEmpty() ? null : attachments.get(0);
        if (null != attachmentVO) {
            mRichTitleTextView.setText(attachmentVO.title);
            mRichContentTextView.setText(attachmentVO.content);
            if (TextUtils.isEmpty(attachmentVO.url)) {
                mRichImageView.setVisibility(View.GONE);
            } else {
                mRichImageView.setVisibility(View.VISIBLE);
                ImageLoaderUtil.getInstance().displayImage(attachmentVO.url, mRichImageView, R.drawable.loading_image);
            }
            helper.addOnClickListener(R.id.rl_rich_content);
            helper.addOnLongClickListener(R.id.rl_rich_content);
        }
    }

    /**
     * Looks the sender up by id string in the local database. A known sender gets their avatar
     * (URL or character), name and a clickable avatar. An unknown one gets the default drawable
     * and an empty name, so a recycled row does not show the previous sender.
     */
    private void showPersonInfo(BaseViewHolder helper, MessageVO messageVO) {
        Person person = DBManager.getInstance().findById("" + messageVO.senderId, Person.class);
        if (person != null) {
            CharAvatarView charAvatarView = helper.getView(R.id.iv_avatar);
            charAvatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ImageLoaderUtil.getInstance().displayRoundAvatar(
                    person.getAvatarUrl(),
                    person.getCharacter(),
                    (CharAvatarView) helper.getView(R.id.iv_avatar));

            helper.addOnClickListener(R.id.iv_avatar);
            helper.setText(R.id.tv_name, person.getName());
        } else {
            //联系人不存在时显示缺省头像
            ImageLoaderUtil.getInstance().displayRoundAvatar("drawable://2131165332", null, (CharAvatarView) helper.getView(R.id.iv_avatar));
            helper.setText(R.id.tv_name, "");
        }
    }

    /**
     * Sets the body text, then swaps each URLSpan in it for a NoUnderLineClickSpan that reports
     * the URL to listener.
     */
    private void showTextMessage(BaseViewHolder helper, MessageVO messageVO) {
        TextView mMineTextView = helper.getView(R.id.tv_message);
        mMineTextView.setTextSize(fontSize);
        mMineTextView.setText(TextUtils.isEmpty(messageVO.content) ? "" : messageVO.content);
        // The movement method is set before the text is read back because TextView re-stores its
        // text as a Spannable once a movement method is set; without that order the instanceof
        // check below would fail and no span would be replaced.
        mMineTextView.setMovementMethod(new LinkMovementClickMethod());
        helper.addOnLongClickListener(R.id.tv_message);
        /*文本视图的超链接按钮点击监听*/
        CharSequence text = mMineTextView.getText();
        if (text instanceof Spannable) {
            int end = mMineTextView.getText().length();
            Spannable sp = (Spannable) mMineTextView.getText();
            // The builder copy is used only to find the spans; removal and replacement are done on
            // sp, the view's own text, so they show on screen, and each new span keeps the old
            // span's start and end.
            SpannableStringBuilder style = new SpannableStringBuilder(sp);
            URLSpan[] urls = style.getSpans(0, end, URLSpan.class);

            for (URLSpan url : urls) {
                NoUnderLineClickSpan myURLSpan = new NoUnderLineClickSpan(url.getURL(), listener);
                int start = sp.getSpanStart(url);
                int end1 = sp.getSpanEnd(url);
                sp.removeSpan(url);
                sp.setSpan(myURLSpan, start, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Notification text goes through AlignTextView.setMText and uses the shared font size; no
     * avatar, name or listeners are set.
     */
    private void showNotificationMessageContent(BaseViewHolder helper, MessageVO messageVO) {
        AlignTextView mNotificationTextView = helper.getView(R.id.tv_notification);

        mNotificationTextView.setMText(messageVO.content);
        mNotificationTextView.setTextSize(fontSize);
    }

    /**
     * Sizes the picture view to fit the default box while keeping the source aspect ratio, then
     * loads it into the GIF-capable view for GIFs and into the bubble view otherwise. Nothing is
     * sized or loaded when the message has no attachment.
     */
    private void showImageMessage(BaseViewHolder helper, MessageVO messageVO) {

        List<AttachmentVO> attachments = messageVO.attachments;
        AttachmentVO attachmentVO = attachments.isEmpty() ? null : attachments.get(0);

        GifImageView gifImageView = helper.getView(R.id.giv_picture);
        BubbleImageView bubbleImageView = helper.getView(R.id.iv_picture);

        if (null != attachmentVO) {
            //使用全屏的1/3做宽度，全屏1/4做高度
            int defaultThumbnailWidth = DensityUtils.getScreenW(mContext) / 3;
            int defaultThumbnailHeight = DensityUtils.getScreenH(mContext) / 4;
            int thumbnailWidth = 0;
            int thumbnailHeight = 0;
            float originImageWidth;
            float originImageHeight;

            //附件带有宽高时直接使用
            if (attachmentVO.width != null && attachmentVO.height != null) {
                originImageWidth = (float) attachmentVO.width;
                originImageHeight = (float) attachmentVO.height;
            } else {
                //缩略图地址与原地址相同时，无法从地址中取得宽高
                boolean isFullImage = TextUtils.equals(FileUtil.getThumbnailImageUrl(mContext, attachmentVO.url), attachmentVO.url) ? true : false;
                //说明是原图
                if (isFullImage) {
                    originImageWidth = defaultThumbnailWidth;
                    originImageHeight = defaultThumbnailHeight;
                } else {
                    // Otherwise the size is read from the second-to-last path segment, which is
                    // expected to be width_height; e.g. .../800_400/name.jpg gives width 800 and
                    // height 400.
                    String pathUrl = attachmentVO.url;
                    String[] urlStrs = pathUrl.split("/");
                    String widthHeightName = urlStrs[urlStrs.length - 2]; //倒数第二项
                    originImageWidth = Float.valueOf(widthHeightName.split("_")[0]);
                    originImageHeight = Float.valueOf(widthHeightName.split("_")[1]);
                }
            }

            // Worked example on a 1080x1920 screen, where the box is 360x480 (ratio 0.75): an
            // 800x400 image has ratio 2 >= 0.75, so it becomes 360 wide and 180 high. A square
            // image also falls in this branch.
            if (originImageWidth >= originImageHeight) {
                if (originImageWidth / originImageHeight >= (float) defaultThumbnailWidth / (float) defaultThumbnailHeight) {
                    //宽大于高，宽固定的情况下，高度减小
                    thumbnailWidth = defaultThumbnailWidth;
                    thumbnailHeight = (int) (thumbnailWidth / (originImageWidth / originImageHeight));
                } else {
                    //宽大于高，高度固定，宽度按比例缩放
                    thumbnailHeight = defaultThumbnailHeight;
                    thumbnailWidth = (int) (thumbnailHeight * (originImageWidth / originImageHeight));
                }
            } else if (originImageWidth < originImageHeight) {
                if (originImageHeight / originImageWidth > (float) defaultThumbnailHeight / (float) defaultThumbnailWidth) {
                    //高大于宽，高度固定，宽度减小
                    thumbnailHeight = defaultThumbnailHeight;
                    thumbnailWidth = (int) (thumbnailHeight / (originImageHeight / originImageWidth));
                } else {
                    //高大于宽，宽度固定，高度按比例缩放
                    thumbnailWidth = defaultThumbnailWidth;
                    thumbnailHeight = (int) (thumbnailWidth * (originImageHeight / originImageWidth));
                }
            }

            boolean isGIF = PicUtil.isGifImage(attachmentVO.url);

            //如果是Gif动态图片，需要调用不同的加载器，否则不能动
            if (isGIF) {
                gifImageView.setVisibility(View.VISIBLE);
                bubbleImageView.setVisibility(View.GONE);

                ViewGroup.LayoutParams ivSendPictureParams = gifImageView.getLayoutParams();
                ivSendPictureParams.width = thumbnailWidth;
                ivSendPictureParams.height = thumbnailHeight;
                gifImageView.setLayoutParams(ivSendPictureParams);
                // The URL kept in a tag lets the callbacks below ignore results for a URL this
                // recycled view no longer shows.
                gifImageView.setTag(R.id.giv_picture, attachmentVO.url);
                // The loaded Bitmap is not displayed. On completion the file from the image
                // loader's disk cache is decoded as a GifDrawable so it animates, and the accent
                // color is shown instead if decoding throws IOException.
                ImageLoaderUtil.getInstance().loadImage(attachmentVO.url, R.color.text_colorAccent, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        Drawable drawable = new ColorDrawable(ContextCompat.getColor(mContext, R.color.text_colorAccent));
                        gifImageView.setImageDrawable(drawable);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        if (!imageUri.equals(gifImageView.getTag(R.id.giv_picture))) {
                            return;
                        }
                        Drawable drawable = new ColorDrawable(ContextCompat.getColor(mContext, R.color.text_colorAccent));
                        gifImageView.setImageDrawable(drawable);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (!imageUri.equals(gifImageView.getTag(R.id.giv_picture))) {
                            return;
                        }
                        File file = ImageLoader.getInstance().getDiskCache().get(imageUri);
                        try {
                            GifDrawable gifDrawable = new GifDrawable(file);
                            gifImageView.setImageDrawable(gifDrawable);
                        } catch (IOException e) {
                            Drawable drawable = new ColorDrawable(ContextCompat.getColor(mContext, R.color.text_colorAccent));
                            gifImageView.setImageDrawable(drawable);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            } else {
                gifImageView.setVisibility(View.GONE);
                bubbleImageView.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams ivSendPictureParams = bubbleImageView.getLayoutParams();
                ivSendPictureParams.width = thumbnailWidth;
                ivSendPictureParams.height = thumbnailHeight;
                bubbleImageView.setLayoutParams(ivSendPictureParams);
                // Non-GIF images go through ImageLoaderUtil straight into the bubble view, with
                // the accent color as placeholder.
                ImageLoaderUtil.getInstance().displayImage(attachmentVO.url, bubbleImageView, R.color.text_colorAccent);
            }

            // Both picture views get click listeners, whichever one is visible.
            helper.addOnClickListener(R.id.iv_picture);
            helper.addOnClickListener(R.id.giv_picture);

        }
    }

}

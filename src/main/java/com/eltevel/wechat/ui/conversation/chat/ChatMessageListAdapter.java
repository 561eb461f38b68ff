/*
 * Binds chat messages to list rows. Each message's item type selects one of nine layouts
 * registered in the constructor. convert always shows the time header, then runs the renderer for
 * that kind of message, followed by shared helpers for send state, sender avatar and name, and the
 * multi-select checkbox; notification rows get only the time and their text. Attachments, senders
 * and the conversation are read from the local database, and image loads write the disk-cache file
 * path back into the attachment record. Selection is kept in a SparseArray keyed by message id,
 * and it is emptied whenever multi-select mode is switched.
 */
package com.eltevel.wechat.ui.conversation.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Attachment;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Message;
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
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ChatMessageListAdapter extends BaseMultiItemQuickAdapter<Message, BaseViewHolder> {

    /**
     * convert switches on these values and the constructor pairs each one with a layout; a message
     * whose item type matches none of them gets only the time header.
     */
    public static final int TYPE_SEND_TXT = 1;
    public static final int TYPE_RECEIVE_TXT = 0;
    public static final int TYPE_SEND_IMAGE = 2;
    public static final int TYPE_RECEIVE_IMAGE = 3;
    public static final int TYPE_SEND_VOICE = 6;
    public static final int TYPE_RECEIVE_VOICE = 7;
    public static final int TYPE_SEND_RICH_TEXT = 4;
    public static final int TYPE_RECEIVE_RICH_TEXT = 5;
    public static final int TYPE_NOTIFICATION = 8;

    private Activity activity;
    private Conversation conversation;
    private boolean enableMultichoice = false;
    /**
     * Keyed by message id, so checking the same message twice keeps one entry.
     */
    private SparseArray<Message> mSelectedMessages;
    /**
     * Refreshed at the start of every convert call and read by the text, rich-text and
     * notification renderers during that bind.
     */
    private float fontSize;
    NoUnderLineClickSpan.OnUrlClickListener listener;

    public ChatMessageListAdapter(Activity activity, String conversationId, List<Message> messageList
            , NoUnderLineClickSpan.OnUrlClickListener listener) {
        super(messageList);
        this.activity = activity;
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
        // Loaded once here; if it is null, showPersonInfo and showMessageState leave every row
        // unchanged.
        conversation = DBManager.getInstance().findById(conversationId, Conversation.class);
        mSelectedMessages = new SparseArray<>();
    }

    /**
     * 是否多选状态
     *
     * @return
     */
    public boolean isEnableMultichoice() {
        return enableMultichoice;
    }

    /**
     * The selection is cleared both when entering and when leaving the mode, and every row is
     * rebound so each checkbox is shown or hidden.
     */
    public void setEnableMultichoice(boolean enableMultichoice) {
        this.enableMultichoice = enableMultichoice;
        mSelectedMessages.clear();
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Only updates the map and does not notify the adapter, so the caller must refresh the row for
     * the checkbox to change.
     */
    public void setItemChecked(Message message, boolean check) {
        if (check) {
            mSelectedMessages.put(message.getId(), message);
        } else {
            mSelectedMessages.delete(message.getId());
        }
    }

    public boolean isItemChecked(Message message) {
        return mSelectedMessages.get(message.getId()) != null;
    }

    public int getCheckedItemCount() {
        return mSelectedMessages.size();
    }

    /**
     * Returns the adapter's own SparseArray, so later checks, unchecks and mode changes show
     * through in what the caller holds.
     */
    public SparseArray<Message> getCheckedItems() {
        return mSelectedMessages;
    }

    @Override
    protected void convert(BaseViewHolder helper, final Message message) {
        // Falls back to 16 when no font size has been stored.
        fontSize = Cache.getConstant(mContext, "converstionFontSize", 16f);
        showMessageTime(helper, message);
        switch (message.getItemType()) {
            case TYPE_SEND_TXT:
            case TYPE_RECEIVE_TXT:
                showTextMessage(helper, message);
                showMessageState(helper, message);
                showPersonInfo(helper, message);
                showMultiChoiceView(helper, message);
                break;
            case TYPE_SEND_IMAGE:
            case TYPE_RECEIVE_IMAGE:
                showImageMessage(helper, message);
                showMessageState(helper, message);
                showPersonInfo(helper, message);
                showMultiChoiceView(helper, message);
                break;
            case TYPE_SEND_VOICE:
            case TYPE_RECEIVE_VOICE:
                showVoiceMessage(helper, message);
                showMessageState(helper, message);
                showPersonInfo(helper, message);
                showMultiChoiceView(helper, message);
                break;
            case TYPE_SEND_RICH_TEXT:
            case TYPE_RECEIVE_RICH_TEXT:
                showRichTextMessage(helper, message);
                showMessageState(helper, message);
                showPersonInfo(helper, message);
                showMultiChoiceView(helper, message);
                break;
            case TYPE_NOTIFICATION:
                showNotificationMessageContent(helper, message);
                break;
        }
    }

    /**
     * Shows the duration rounded to whole seconds, colours the text and the compound animation by
     * sender, and registers click handlers; a missing attachment gets placeholder text instead. If
     * the TextView is absent, nothing is done.
     */
    private void showVoiceMessage(BaseViewHolder helper, Message message) {
        TextView tvMessage = helper.getView(R.id.tv_message_voice);
        Attachment voiceAttachment = SQLs.getVoiceAttachment(message.getId());
        boolean isMine = false;
        if (voiceAttachment != null && tvMessage != null) {
            // Duration is stored in milliseconds; for example 2600 becomes 2.6 seconds.
            double duration = ((double) voiceAttachment.getDuration()) / 1000d;
            // HALF_UP turns 2.6 into the label 3 followed by a double quote, while the padding
            // width passed to addSpace below uses the truncated value 2.
            String txt = new BigDecimal(duration).setScale(0, RoundingMode.HALF_UP) + "\"";
            String userId = Cache.getConstant(mContext, "userId");
            isMine = message.getSenderId().equals(userId);
            String txtWithSpace = StringUtil.addSpace((int) duration, txt, !isMine);
            tvMessage.setTextColor(mContext.getResources().getColor(isMine ? R.color.white : R.color.active));
            tvMessage.setText(txtWithSpace);
            // Own messages take the drawable at index 2 (right) and others the one at index 0
            // (left); the cast assumes that slot holds an AnimationDrawable.
            AnimationDrawable voiceImg = (AnimationDrawable) tvMessage.getCompoundDrawables()[isMine ? 2 : 0];
            if (voiceImg != null) {
                // Shows frame 3 of the animation rather than its first frame.
                voiceImg.selectDrawable(3);
            }
            helper.addOnLongClickListener(R.id.tv_message_voice);
            helper.addOnClickListener(R.id.tv_message_voice);
        } else if (voiceAttachment == null && tvMessage != null) {
            tvMessage.setText("无效的语音消息");
            ((ImageView) helper.getView(R.id.iv_message_state)).setVisibility(View.GONE);
        }
    }

    /**
     * Rich messages read their title, text and picture URL from the image attachment of the
     * message; the body is drawn 2 units smaller than the title.
     */
    private void showRichTextMessage(BaseViewHolder helper, Message message) {
        TextView title = helper.getView(R.id.tv_rich_title);
        TextView content = helper.getView(R.id.tv_rich_content);
        ImageView photo = helper.getView(R.id.iv_rich_photo);
        title.setTextSize(fontSize);
        content.setTextSize(fontSize - 2);
        Attachment attachment = SQLs.getImageAttachment(message.getId());
        if (attachment != null) {
            title.setText(attachment.getTitle());
            content.setText(attachment.getContent());
            // With no picture URL the image view is hidden so it takes no space.
            if (TextUtils.isEmpty(attachment.getUrl())) {
                photo.setVisibility(View.GONE);
            } else {
                photo.setVisibility(View.VISIBLE);
                ImageLoaderUtil.getInstance().displayImage(attachment.getUrl(), photo, R.drawable.loading_image);
            }
            // Click handlers are registered only when an attachment exists, so a rich message
            // without one is not clickable.
            helper.addOnClickListener(R.id.rl_rich_content);
            helper.addOnLongClickListener(R.id.rl_rich_content);
        }
    }

    /**
     * 显示消息时间
     *
     * @param helper
     * @param message
     */
    private void showMessageTime(BaseViewHolder helper, Message message) {
        // The time label is hidden when this message was sent less than 300000 ms (five minutes)
        // after the row above it. For example, a previous send time of 1000000 and a current one
        // of 1200000 differ by 200000, so the label is hidden. The first row always shows its
        // time.
        Message lastMessage = null;
        if (helper.getAdapterPosition() >= 1) {
            lastMessage = getItem(helper.getAdapterPosition() - 1);
        }
        if (lastMessage != null && (message.getSendTime() - lastMessage.getSendTime()) < 300000) {
            helper.setGone(R.id.tv_time, false);
        } else {
            helper.setVisible(R.id.tv_time, true);
            helper.setText(R.id.tv_time, DateTimeUtil.getRelativeTimeSpanString(message.getSendTime(), false, true));
        }
    }

    /**
     * 显示人员信息
     *
     * @param helper
     * @param message
     */
    private void showPersonInfo(BaseViewHolder helper, Message message) {

        // For target types "4" and "5" every row shows the conversation's own avatar. Otherwise
        // the sender is looked up by id; target type "1" hides the name and gives the avatar no
        // long-click handler. When the sender is not found, the avatar and name are left as they
        // are.
        if (conversation != null) {
            String type = conversation.getTargetType();
            if (type.equals("5") || type.equals("4")) {
                ImageLoaderUtil.getInstance().displayRoundAvatar(conversation.getAvatar(), conversation.getCharacter(), ((CharAvatarView) helper.getView(R.id.iv_avatar)));
            } else {
                Person person = DBManager.getInstance().findById(message.getSenderId(), Person.class);
                if (person != null) {
                    ((CharAvatarView) helper.getView(R.id.iv_avatar)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    ImageLoaderUtil.getInstance().displayRoundAvatar(person.getAvatarUrl(), person.getCharacter(), ((CharAvatarView) helper.getView(R.id.iv_avatar)));
                    helper.addOnClickListener(R.id.iv_avatar);
                    if (!type.equals("1")) {
                        helper.addOnLongClickListener(R.id.iv_avatar);
                        helper.setText(R.id.tv_name, person.getName());
                    } else {
                        helper.setGone(R.id.tv_name, false);
                    }
                }
            }
        }
    }

    /**
     * 显示文本消息
     *
     * @param helper
     * @param message
     */
    private void showTextMessage(BaseViewHolder helper, final Message message) {
        // Sets the text, then replaces every URLSpan on it with a NoUnderLineClickSpan over the
        // same range that carries the adapter's listener. LinkMovementClickMethod is installed so
        // that these spans receive taps.
        TextView tvMessage = helper.getView(R.id.tv_message);
        tvMessage.setTextSize(fontSize);
        tvMessage.setText(!TextUtils.isEmpty(message.getContent()) ? message.getContent() : "");

        tvMessage.setMovementMethod(new LinkMovementClickMethod());
        helper.addOnLongClickListener(R.id.tv_message);
        // The rewrite only happens when the TextView holds a Spannable; plain text keeps no spans
        // to replace.
        if (tvMessage.getText() instanceof Spannable) {
            int end = tvMessage.getText().length();
            Spannable spannable = (Spannable) tvMessage.getText();
            // The builder is a copy used only to list the spans; the removals and insertions below
            // act on the TextView's own text.
            SpannableStringBuilder style = new SpannableStringBuilder(spannable);
            URLSpan[] urlSpans = style.getSpans(0, end, URLSpan.class);
            for (URLSpan oUrl : urlSpans) {
                NoUnderLineClickSpan u = new NoUnderLineClickSpan(oUrl.getURL(), listener);
                int start = ((Spannable) tvMessage.getText()).getSpanStart(oUrl);
                // end is overwritten with each span's end, so its value from the length is used
                // only by the getSpans call.
                end = ((Spannable) tvMessage.getText()).getSpanEnd(oUrl);
                ((Spannable) tvMessage.getText()).removeSpan(oUrl);
                ((Spannable) tvMessage.getText()).setSpan(u, start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * 显示消息发送状态
     *
     * @param helper
     * @param message
     */
    private void showMessageState(BaseViewHolder helper, Message message) {
        // State "1" hides the progress bar and, for target type "1", shows an unread label; "3"
        // shows an alert icon and makes the label clickable; "0" shows the progress bar; "2" hides
        // both. The voice-message indicator for type "102" is reached only when the state is none
        // of these four.
        if (conversation != null) {
            TextView liReaded = helper.getView(R.id.tv_message_state);
            ImageView ivState = helper.getView(R.id.iv_message_state);
            ProgressBar bar = helper.getView(R.id.pb_message_sending);//发送中
            if (TextUtils.equals("1", message.getState())) {
                if (bar != null) {
                    bar.setVisibility(View.GONE);
                }
                if (conversation.getTargetType().equals("1") && liReaded != null) {
                    liReaded.setVisibility(View.VISIBLE);
                    liReaded.setText("未读");
                    liReaded.setBackgroundResource(R.color.transparent);
                } else {
                    liReaded.setVisibility(View.GONE);
                }
            } else if (TextUtils.equals("3", message.getState())) {
                if (bar != null) {
                    bar.setVisibility(View.GONE);
                }
                liReaded.setText(null);
                liReaded.setVisibility(View.VISIBLE);
                liReaded.setBackgroundResource(R.drawable.ic_alert);
                helper.addOnClickListener(R.id.tv_message_state);
            } else if (TextUtils.equals("0", message.getState())) {
                if (bar != null) {
                    bar.setVisibility(View.VISIBLE);
                }
                liReaded.setVisibility(View.GONE);
            } else if (TextUtils.equals("2", message.getState())) {
                if (bar != null) {
                    bar.setVisibility(View.GONE);
                }
                liReaded.setVisibility(View.GONE);
            } else if (ivState != null && message.getType().equals("102") && message.getHasViewed().equals("0")) {
                ivState.setVisibility(View.VISIBLE);
                ivState.setImageResource(R.drawable.rodio_chat_voice_state);
            } else if (ivState != null && message.getType().equals("102") && message.getHasViewed().equals("1")) {
                ivState.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Notification rows draw their content through AlignTextView.setMText at the current font
     * size.
     */
    private void showNotificationMessageContent(BaseViewHolder helper, Message message) {
        AlignTextView tvNotification = helper.getView(R.id.tv_notification);
        tvNotification.setMText(message.getContent());
        tvNotification.setTextSize(fontSize);
    }

    /**
     * 显示图片
     *
     * @param helper
     * @param message
     */
    private void showImageMessage(BaseViewHolder helper, final Message message) {
        // Works out the picture's size, fits it into a box a third of the screen wide and a
        // quarter high, then shows it in either the GIF view or the bubble view and hides the
        // other one.
        final Attachment attachment = SQLs.getImageAttachment(message.getId());
        final GifImageView giv_picture = helper.getView(R.id.giv_picture);
        BubbleImageView iv_picture = helper.getView(R.id.iv_picture);
        String userId = Cache.getConstant(mContext, "userId");
        boolean isMine = message.getSenderId().equals(userId);
        if (attachment != null) {
            // On a 1080 by 1920 screen the box is 360 by 480.
            int radioWidth = DensityUtils.getScreenW(mContext) / 3;
            int radioHeight = DensityUtils.getScreenH(mContext) / 4;
            float width, height;
            if (attachment.getWidth() != null && attachment.getHeight() != null) {
                width = attachment.getWidth();
                height = attachment.getHeight();
            } else if (!TextUtils.isEmpty(FileUtil.getThumbnailImageUrl(mContext, attachment.getUrl())) && !TextUtils.equals(attachment.getUrl(), FileUtil.getThumbnailImageUrl(mContext, attachment.getUrl()))) {
                String wxh = attachment.getUrl().split("/")[attachment.getUrl().split("/").length - 2];
                width = Float.valueOf(wxh.split("_")[0]);
                height = Float.valueOf(wxh.split("_")[1]);
            } else {
                width = radioWidth;
                height = radioHeight;
            }
            // fit the image into the box of radioWidth x radioHeight, keeping its aspect ratio
            if (width >= height) {
                // With the 360 by 480 box, an 800 by 600 image has ratio 1.333, which is at least
                // 0.75, so the height becomes (int)(360 / 1.333) = 270 and it is shown at 360 by
                // 270.
                float ratio = width / height;
                width = radioWidth;
                height = radioHeight;
                if (ratio >= width / height) {
                    height = (int) (width / ratio);
                } else {
                    width = (int) (ratio * height);
                }
            } else if (width < height) {
                // A 600 by 1200 image has ratio 2, which is above 480 / 360 = 1.333, so the width
                // becomes (int)(480 / 2) = 240 and it is shown at 240 by 480.
                float ratio = height / width;
                height = radioHeight;
                width = radioWidth;
                if (ratio > height / width) {
                    width = (int) (height / ratio);
                } else {
                    height = (int) (ratio * width);
                }
            }
            // A GIF is recognised from either the remote URL or the local path.
            boolean showGif = PicUtil.isGifImage(attachment.getUrl()) || PicUtil.isGifImage(attachment.getLocalPath());
            if (showGif) {
                giv_picture.setVisibility(View.VISIBLE);
                iv_picture.setVisibility(View.GONE);
                ViewGroup.LayoutParams lp = giv_picture.getLayoutParams();
                lp.width = (int) width;
                lp.height = (int) height;
                giv_picture.setLayoutParams(lp);
                // The sender's own GIF is decoded straight from the local file when that file
                // exists; everything else is downloaded first.
                if (isMine && !TextUtils.isEmpty(attachment.getLocalPath()) && new File(attachment.getLocalPath()).exists()) {
                    try {
                        GifDrawable ofd = new GifDrawable(new File(attachment.getLocalPath()));
                        giv_picture.setImageDrawable(ofd);
                    } catch (IOException e) {
                        giv_picture.setImageDrawable(new ColorDrawable(ContextCompat.getColor(mContext, R.color.text_colorAccent)));
                        e.printStackTrace();
                    }
                } else {
                    ImageLoaderUtil.getInstance().loadImage(attachment.getUrl(), R.color.text_colorAccent, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String uri, View view) {
                            ColorDrawable defaultColor = new ColorDrawable(ContextCompat.getColor(mContext, R.color.text_colorAccent));
                            giv_picture.setImageDrawable(defaultColor);
                        }

                        @Override
                        public void onLoadingFailed(String uri, View view, FailReason failReason) {
                            ColorDrawable defaultColor = new ColorDrawable(ContextCompat.getColor(mContext, R.color.text_colorAccent));
                            giv_picture.setImageDrawable(defaultColor);
                        }

                        @Override
                        public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                            // The GIF is decoded from the file in the loader's disk cache rather
                            // than from the decoded Bitmap, which would hold only one frame.
                            File gifPhoto = ImageLoader.getInstance().getDiskCache().get(uri);
                            try {
                                GifDrawable ofd1 = new GifDrawable(gifPhoto);
                                giv_picture.setImageDrawable(ofd1);
                            } catch (IOException e) {
                                ColorDrawable defaultColor = new ColorDrawable(ContextCompat.getColor(mContext, R.color.text_colorAccent));
                                giv_picture.setImageDrawable(defaultColor);
                                e.printStackTrace();
                            }
                            // The cache path is saved to the attachment only when it has no local
                            // file yet, so later binds can skip the download.
                            if (TextUtils.isEmpty(attachment.getLocalPath()) || !new File(attachment.getLocalPath()).exists()) {
                                attachment.setLocalPath(gifPhoto.getAbsolutePath());
                                DBManager.getInstance().update(attachment);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String uri, View view) {

                        }
                    });
                }
            } else {
                giv_picture.setVisibility(View.GONE);
                iv_picture.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams lp = iv_picture.getLayoutParams();
                lp.width = (int) width;
                lp.height = (int) height;
                iv_picture.setLayoutParams(lp);
                if (isMine && !TextUtils.isEmpty(attachment.getLocalPath()) && new File(attachment.getLocalPath()).exists()) {
                    ImageLoaderUtil.getInstance().displayImage("file://" + attachment.getLocalPath(), iv_picture, R.color.text_colorAccent);
                } else {
                    // A received attachment with original equal to 1 loads its thumbnail URL when
                    // one is available; in all other cases the full URL is used.
                    String url = (!isMine && attachment.getOriginal() == 1 && !TextUtils.isEmpty(FileUtil.getThumbnailImageUrl(mContext, attachment.getUrl()))) ? FileUtil.getThumbnailImageUrl(mContext, attachment.getUrl()) : attachment.getUrl();
                    ImageLoaderUtil.getInstance().displayImage(url, iv_picture, R.color.text_colorAccent, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            if (!TextUtils.isEmpty(imageUri)) {
                                File imageFile = ImageLoader.getInstance().getDiskCache().get(imageUri);
                                String path = imageFile.getAbsolutePath();
                                // The database is updated only when the cached path differs from
                                // the stored one, so rebinding an unchanged image does not write
                                // again.
                                if (!TextUtils.equals(attachment.getLocalPath(), path)) {
                                    attachment.setLocalPath(path);
                                    DBManager.getInstance().update(attachment);
                                }
                            }
                        }
                    });
                }

            }
            // Handlers are added to both picture views whichever one is visible.
            helper.addOnLongClickListener(R.id.iv_picture);
            helper.addOnClickListener(R.id.iv_picture);
            helper.addOnLongClickListener(R.id.giv_picture);
            helper.addOnClickListener(R.id.giv_picture);
        }
    }

    private void showMultiChoiceView(BaseViewHolder helper, Message message) {
        // The checkbox does not toggle itself on touch; its checked state comes only from
        // mSelectedMessages.
        helper.getView(R.id.cb_choice).setClickable(false);
        if (isEnableMultichoice()) {
            helper.setGone(R.id.cb_choice, true);
            helper.setChecked(R.id.cb_choice, isItemChecked(message));
        } else {
            helper.setGone(R.id.cb_choice, false);
        }
    }
}

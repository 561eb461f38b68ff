/*
 * Binds collection items to list rows, with one layout per item type. convert fills the shared
 * sender name, avatar and time first, then dispatches on the view type to a type-specific binder.
 * Text and URL rows highlight the first match of the activity's current search text and swap their
 * link spans for clickable spans that report to the given listener. Image, voice and rich-text
 * rows look up the message's attachment in the database. Downloaded images have their disk-cache
 * path written back to that attachment.
 */
package com.eltevel.wechat.ui.collection;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Attachment;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.DateTimeUtil;
import com.eltevel.wechat.utils.FileUtil;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.utils.PicUtil;
import com.eltevel.wechat.utils.StringUtil;
import com.eltevel.wechat.widget.CharAvatarView;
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

/** 收藏列表 */
public class CollectionListAdapter extends
    BaseMultiItemQuickAdapter<CollectionItem, BaseViewHolder> {

    /**
     * Wraps the matched search text in a blue font tag. highTextView HTML-encodes the argument
     * before inserting it.
     */
    public static final String DRAFT_TEXT_FORMAT = "<font color='#2B99ED'>%s</font>";
    /**
     * Must be a CollectionListActivity, because highTextView casts it to read the search text. It
     * is also the context for colours and for the cached user id.
     */
    private Activity activity;
    /**
     * Receives clicks on links in text and URL rows, through the NoUnderLineClickSpan instances
     * those rows install.
     */
    NoUnderLineClickSpan.OnUrlClickListener listener;

    public CollectionListAdapter(Activity activity, List<CollectionItem> data,
                                 NoUnderLineClickSpan.OnUrlClickListener listener) {
        super(data);
        this.activity = activity;
        this.listener = listener;
        // Text and URL items share the text layout, so both fill tv_item_content. The item's type
        // picks the layout for each row.
        addItemType(CollectionItem.TYPE_TXT, R.layout.item_collection_text);
        addItemType(CollectionItem.TYPE_IMAGE, R.layout.item_collection_image);
        addItemType(CollectionItem.TYPE_VOICE, R.layout.item_collection_voice);
        addItemType(CollectionItem.TYPE_RICH_TEXT, R.layout.item_collection_rich_text);
        addItemType(CollectionItem.TYPE_URL, R.layout.item_collection_text);
    }

    @Override
    protected void convert(BaseViewHolder helper, CollectionItem item) {
        // Name, avatar and time are filled for every type before the type-specific content.
        showCommonInfo(helper, item);
        switch (helper.getItemViewType()) {
            case CollectionItem.TYPE_URL:
                showUrlCollection(helper, item);
                break;
            case CollectionItem.TYPE_TXT:
                showTextCollection(helper, item);
                break;
            case CollectionItem.TYPE_VOICE:
                showVoiceCollection(helper, item);
                break;
            case CollectionItem.TYPE_IMAGE:
                showImageCollection(helper, item);
                break;
            case CollectionItem.TYPE_RICH_TEXT:
                showRichTextCollection(helper, item);
                break;
        }
    }

    private void showTextCollection(BaseViewHolder helper, CollectionItem item) {
        Message msg = item.message;
        // A message of type "201" shows a fixed notice instead of its content. For other types,
        // null or empty content is shown as an empty string.
        if (msg.getType().equals("201")) {
            helper.setText(R.id.tv_item_content, "该消息已被撤回");
        }else {
            TextView textView = helper.getView(R.id.tv_item_content);
            String content = "";
            if (!TextUtils.isEmpty(msg.getContent())) {
                content = msg.getContent();
            }
            highTextView(textView, content);
            // 将链接替换为无下划线的可点击链接
            if (textView.getText() instanceof Spannable) {
                // Spans are listed from a copy, then removed and re-added on the displayed text
                // itself. Each replacement keeps the original URL and its start and end.
                int end = textView.getText().length();
                Spannable sp = (Spannable) textView.getText();
                Spannable spr = new SpannableStringBuilder(sp);
                URLSpan[] urls = spr.getSpans(0, end, URLSpan.class);
                for (URLSpan span : urls) {
                    NoUnderLineClickSpan myURLSpan = new NoUnderLineClickSpan(span.getURL(), listener);
                    int start = sp.getSpanStart(span);
                    end = sp.getSpanEnd(span);
                    sp.removeSpan(span);
                    sp.setSpan(myURLSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    private void showUrlCollection(BaseViewHolder helper, CollectionItem item) {

        TextView textView = helper.getView(R.id.tv_item_content);
        // A URL item shows its url field rather than any message content, with the same highlight
        // and link swap as text rows.
        highTextView(textView, item.url);
        if (textView.getText() instanceof Spannable) {
            int end = textView.getText().length();
            Spannable sp = (Spannable) textView.getText();
            Spannable spr = new SpannableStringBuilder(sp);
            URLSpan[] urls = spr.getSpans(0, end, URLSpan.class);
            for (URLSpan span : urls) {
                NoUnderLineClickSpan myURLSpan = new NoUnderLineClickSpan(span.getURL(), listener);
                int start = sp.getSpanStart(span);
                end = sp.getSpanEnd(span);
                sp.removeSpan(span);
                sp.setSpan(myURLSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private void showImageCollection(BaseViewHolder helper, CollectionItem item) {
        Message msg = item.message;
        final ImageView ivImage = helper.getView(R.id.iv_item_image);
        final GifImageView ivGifImage = helper.getView(R.id.giv_item_image);
        // Both image views register clicks, but only the one made visible below can be tapped.
        helper.addOnClickListener(R.id.iv_item_image);
        helper.addOnClickListener(R.id.giv_item_image);
        // The picture comes from the message's image attachment. With no attachment, nothing in
        // the image views is changed.
        Attachment attachment = SQLs.getImageAttachment(msg.getId());
        if (attachment != null) {
            // The display box is a third of the screen width by a quarter of the screen height.
            int maxW = DensityUtils.getScreenW(mContext) / 3;
            int maxH = DensityUtils.getScreenH(mContext) / 4;
            float width;
            float height;
            // The source size comes from the attachment fields, else from the thumbnail URL path,
            // else from the box itself.
            if (attachment.getWidth() != null && attachment.getHeight() != null) {
                width = attachment.getWidth();
                height = attachment.getHeight();
            } else if (!TextUtils.isEmpty(FileUtil.getThumbnailImageUrl(mContext, attachment.getUrl()))
                && !TextUtils.equals(attachment.getUrl(), FileUtil.getThumbnailImageUrl(mContext, attachment.getUrl()))) {
                // The second-to-last path segment is read as width_height. For example,
                // .../300_200/name gives width 300 and height 200.
                String size = attachment.getUrl().split("/")[attachment.getUrl().split("/").length - 2];
                width = Float.valueOf(size.split("_")[0]);
                height = Float.valueOf(size.split("_")[1]);
            } else {
                width = (float) maxW;
                height = (float) maxH;
            }
            // 按宽高比缩放到最大显示区域内
            if (width >= height) {
                // Wide image: with a 360 by 480 box and a 600 by 300 source, ratio is 2, which is
                // above 360/480 = 0.75. Width therefore stays 360 and height becomes 180.
                float ratio = width / height;
                width = maxW;
                height = maxH;
                if (ratio >= width / height) {
                    height = (int) (width / ratio);
                } else {
                    width = (int) (ratio * height);
                }
            } else if (width < height) {
                // Tall image: with the same 360 by 480 box and a 300 by 900 source, ratio is 3,
                // which is above 480/360 ≈ 1.33. Height therefore stays 480 and width becomes 160.
                float ratio = height / width;
                height = maxH;
                width = maxW;
                if (ratio > height / width) {
                    width = (int) (height / ratio);
                } else {
                    height = (int) (ratio * width);
                }
            }

            // The sender is compared with the cached user id. Only the user's own images may be
            // shown straight from the local file.
            String userId = Cache.getConstant(activity, "userId");
            boolean self = msg.getSenderId().equals(userId);
            // The row goes to the GIF view if either the remote URL or the local path marks a GIF.
            // That view decodes the file with GifDrawable so it can animate.
            boolean isGifImage = PicUtil.isGifImage(attachment.getUrl())
                || PicUtil.isGifImage(attachment.getLocalPath());

            if (isGifImage) {
                ivGifImage.setVisibility(View.VISIBLE);
                ivImage.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = ivGifImage.getLayoutParams();
                params.width = (int) width;
                params.height = (int) height;
                ivGifImage.setLayoutParams(params);

                // Clearing the tag first means callbacks from a load started for an earlier item
                // bound to this recycled view see a different tag and return.
                ivGifImage.setTag(R.id.giv_item_image, null);
                File file;
                if (self && !TextUtils.isEmpty(attachment.getLocalPath())
                    && (file = new File(attachment.getLocalPath())).exists()) {
                    try {
                        // If decoding fails, a solid accent-colour drawable is shown instead.
                        ivGifImage.setImageDrawable(new GifDrawable(file));
                    } catch (IOException e) {
                        ivGifImage.setImageDrawable(
                            new ColorDrawable(ContextCompat.getColor(activity,
                                R.color.text_colorAccent)));
                        e.printStackTrace();
                    }
                } else {
                    // A fresh tag object is made on each bind. Every callback below returns early
                    // unless the view still carries this exact object, so a late result for an
                    // older row cannot overwrite the current one.
                    final Object loadTag = new Object();
                    ivGifImage.setTag(R.id.giv_item_image, loadTag);
                    ImageLoaderUtil.getInstance()
                        .loadImage(attachment.getUrl(), R.color.text_colorAccent,
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {
                                    if (ivGifImage.getTag(R.id.giv_item_image) != loadTag) return;
                                    // The accent colour is shown as a placeholder while loading,
                                    // and the same colour marks a failure.
                                    ColorDrawable errorBg = new ColorDrawable(
                                        ContextCompat.getColor(activity, R.color.text_colorAccent));
                                    ivGifImage.setImageDrawable(errorBg);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                                            FailReason failReason) {
                                    if (ivGifImage.getTag(R.id.giv_item_image) != loadTag) return;
                                    ColorDrawable errorBg = new ColorDrawable(
                                        ContextCompat.getColor(activity, R.color.text_colorAccent));
                                    ivGifImage.setImageDrawable(errorBg);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                                              Bitmap loadedImage) {
                                    if (ivGifImage.getTag(R.id.giv_item_image) != loadTag) return;
                                    // The loader's disk cache holds the downloaded file, which
                                    // GifDrawable reads so the animation plays instead of the
                                    // single decoded bitmap.
                                    File file = ImageLoader.getInstance().getDiskCache()
                                        .get(imageUri);
                                    try {
                                        GifDrawable gifFromFile = new GifDrawable(file);
                                        ivGifImage.setImageDrawable(gifFromFile);
                                    } catch (IOException e) {
                                        ColorDrawable errorBg = new ColorDrawable(
                                            ContextCompat.getColor(activity,
                                                R.color.text_colorAccent));
                                        ivGifImage.setImageDrawable(errorBg);
                                        e.printStackTrace();
                                    }
                                    // Writes only when the path differs, so binding the same item
                                    // again does not update the database again.
                                    if (!TextUtils.equals(attachment.getLocalPath(),
                                        file.getAbsolutePath())) {
                                        // Records the cached file in the attachment and saves it
                                        // to the database.
                                        attachment.setLocalPath(file.getAbsolutePath());
                                        DBManager.getInstance().update(attachment);
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });
                }
            } else {
                ivGifImage.setVisibility(View.GONE);
                ivImage.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = ivImage.getLayoutParams();
                params.width = (int) width;
                params.height = (int) height;
                ivImage.setLayoutParams(params);

                if (self && !TextUtils.isEmpty(attachment.getLocalPath())
                    && new File(attachment.getLocalPath()).exists()) {
                    ImageLoaderUtil.getInstance()
                        .displayImage("file://" + attachment.getLocalPath(), ivImage,
                            R.color.text_colorAccent);
                } else {
                    // For someone else's image whose original flag is 1 and that has a thumbnail
                    // URL, the thumbnail is fetched. Otherwise the full URL is used.
                    String url = (!self && attachment.getOriginal() == 1 && !TextUtils
                        .isEmpty(FileUtil.getThumbnailImageUrl(mContext, attachment.getUrl())))
                        ? FileUtil.getThumbnailImageUrl(mContext, attachment.getUrl())
                        : attachment.getUrl();

                    ImageLoaderUtil.getInstance()
                        .displayImage(url, ivImage, R.color.text_colorAccent,
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                                              Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                    // As with GIFs, the disk-cache path replaces the attachment's
                                    // local path and is saved, but only when it differs.
                                    String filePath = ImageLoader.getInstance().getDiskCache()
                                        .get(imageUri).getAbsolutePath();
                                    if (!TextUtils.equals(attachment.getLocalPath(), filePath)) {
                                        attachment.setLocalPath(filePath);
                                        DBManager.getInstance().update(attachment);
                                    }
                                }
                            });

                }
            }

        }
    }

    private void showVoiceCollection(BaseViewHolder helper, CollectionItem item) {
        Message msg = item.message;
        TextView tvVoiceDrawable = helper.getView(R.id.tv_item_voice);
        Attachment attachment = SQLs.getVoiceAttachment(msg.getId());
        if (attachment != null && tvVoiceDrawable != null) {
            // Duration is in milliseconds. For example, 2600 gives 2.6 and shows as 3". 2500 gives
            // exactly 2.5, which HALF_DOWN rounds to 2".
            double voiceLength = attachment.getDuration() / 1000.0;
            // 设置时长
            String length = new BigDecimal(voiceLength).setScale(0, RoundingMode.HALF_DOWN) + "\"";
            // The whole seconds, truncated by the int cast, go to StringUtil.addSpace together
            // with the label and its trailing spaces.
            String text = StringUtil.addSpace((int) voiceLength, length + "               ", true);
            tvVoiceDrawable.setText(text);
            // The left compound drawable is cast to AnimationDrawable and held at frame index 3
            // while idle. A missing drawable is skipped.
            final AnimationDrawable drawable = (AnimationDrawable) tvVoiceDrawable
                .getCompoundDrawables()[0];
            if (drawable != null) {
                drawable.selectDrawable(3);
            }
            // Clicks on the voice label are registered only when an attachment and the view both
            // exist.
            helper.addOnClickListener(R.id.tv_item_voice);
        }
    }

    private void showRichTextCollection(BaseViewHolder helper, CollectionItem item) {
        Message msg = item.message;
        // Title, content and picture all come from the message's image attachment. With no
        // attachment, the row is left unchanged.
        Attachment attachment = SQLs.getImageAttachment(msg.getId());
        if (attachment != null) {
            String title = attachment.getTitle();
            String content = attachment.getContent();
            helper.setText(R.id.iv_item_title, title);
            helper.setText(R.id.tv_item_content, content);
            ImageView ivImage = helper.getView(R.id.iv_item_image);
            ImageLoaderUtil.getInstance().displayImage(attachment.getUrl(), ivImage, R.drawable.loading_image);
        }
    }

    /**
     * 显示公共的人的数据
     */
    private void showCommonInfo(BaseViewHolder helper, CollectionItem item) {
        Message msg = item.message;
        // The sender comes from the message, or from targetId when the item has no message. With
        // no stored person, name and avatar are left as they were, but the time below is still
        // set.
        Person person = DBManager.getInstance().findById(msg != null ? msg.getSenderId() :
            item.targetId, Person.class);
        if (person != null) {
            helper.setText(R.id.tv_item_name, person.getName());
            final CharAvatarView civAvatar = helper.getView(R.id.iv_item_avatar);
            civAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ImageLoaderUtil.getInstance().displayRoundAvatar(person.getAvatarUrl(),
                person.getCharacter(), civAvatar);
        }
        // The time shown is a relative time string built from item.lut.
        helper.setText(R.id.tv_item_time,
            DateTimeUtil.getRelativeTimeSpanString(item.lut, true, false));
    }

    private void highTextView(TextView textView, String text) {
        // Reads the current search text through the activity cast noted on the field.
        String searchStr = ((CollectionListActivity) activity).getSearchText();
        // Empty text, or text that does not contain the search string, is set as it is. An empty
        // search string is contained in any text, so it takes the highlight path with an empty
        // font tag.
        if (TextUtils.isEmpty(text) || !text.contains(searchStr)) {
            textView.setText(text);
        } else {
            // Only the first match is highlighted. It is wrapped in a blue font tag, and each piece
            // is HTML-encoded first so markup in the text shows as text.
            int startIndex = text.indexOf(searchStr);
            // Example: text "abcabc" and search "bc" give startIndex 1, prefix "a", "bc" in blue,
            // and suffix "abc" in plain text.
            String preFix = TextUtils.htmlEncode(text.substring(0, startIndex));
            String endFix = TextUtils.htmlEncode(text.substring(startIndex + searchStr.length()));
            String content = preFix + String
                .format(DRAFT_TEXT_FORMAT, TextUtils.htmlEncode(searchStr)) +
                endFix;
            // The rendered HTML becomes the TextView's text. The text and URL binders then look
            // for link spans in it.
            textView.setText(Html.fromHtml(content));
        }
    }
}

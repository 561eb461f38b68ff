/*
 * Shows a conversation's chat attachments as a grid of square image tiles grouped under date-style
 * header rows, with optional multi-selection. For each tile, convert sizes the cell from the
 * screen width and chooses the GIF view or the plain image view from the attachment's URL or local
 * path. It then loads the image from the local file when the current user sent it and the file
 * still exists; otherwise it loads it through the shared image loader. When a network load
 * completes, the disk-cache path is written back to the attachment and saved through DBManager, so
 * later binds can find the file locally. Checked items live in one SparseArray keyed by attachment
 * id, and enableMultiChoice resets that array and rebinds every row so the checkboxes appear or
 * disappear.
 */
package com.eltevel.wechat.ui.conversation.chatfile;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Attachment;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.FileUtil;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.utils.PicUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ChatFilesAdapter extends BaseSectionQuickAdapter<ChatFileSection, BaseViewHolder> {
    /**
     * Checked files keyed by attachment id, where presence alone means checked;
     * getSelectedChatFiles hands out this same array, so callers see later changes.
     */
    private SparseArray<ChatFile> mSelectedChatFiles;
    private boolean isMultiChoiceMode = false;

    public ChatFilesAdapter(int layoutResId, int sectionHeadResId, List<ChatFileSection> data, boolean isMultiChoiceMode) {
        super(layoutResId, sectionHeadResId, data);
        this.isMultiChoiceMode = isMultiChoiceMode;
        // The data size is only an initial capacity; the array grows as items are checked.
        mSelectedChatFiles = new SparseArray<>(data.size());
    }

    public boolean isMultiChoiceMode() {
        return isMultiChoiceMode;
    }

    /**
     * Turning the mode on or off always drops every selection, then rebinds all items so convert
     * shows or hides each checkbox.
     */
    public void enableMultiChoice(boolean enable) {
        isMultiChoiceMode = enable;
        mSelectedChatFiles.clear();
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Only updates the selection map and does not refresh any view; checking an id twice replaces
     * the entry, and unchecking an absent id does nothing.
     */
    public void setItemChecked(ChatFile chatFile, boolean checked) {
        if (checked) {
            mSelectedChatFiles.put(chatFile.attachment.getId(), chatFile);
        } else {
            mSelectedChatFiles.delete(chatFile.attachment.getId());
        }
    }

    /**
     * Matching is by attachment id, so any ChatFile sharing that id counts as checked.
     */
    public boolean isItemChecked(ChatFile chatFile) {
        return mSelectedChatFiles.get(chatFile.attachment.getId()) != null;
    }

    public int getCheckedItemCount() {
        return mSelectedChatFiles.size();
    }

    public SparseArray<ChatFile> getSelectedChatFiles() {
        return mSelectedChatFiles;
    }

    @Override
    protected void convertHead(BaseViewHolder helper, ChatFileSection item) {
        helper.setText(R.id.tv_chatfile_time, item.header);
    }

    @Override
    protected void convert(BaseViewHolder holder, ChatFileSection item) {
        FrameLayout fragment = (FrameLayout) holder.getView(R.id.fl_chat_file_content);
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) fragment.getLayoutParams();
        // Tile side is a quarter of the screen width minus 24 raw pixels, e.g. a 1080 px wide
        // screen gives 270 - 24 = 246 px; the margins below are in dp instead.
        params.width = DensityUtils.getScreenW(fragment.getContext()) / 4 - 3 * 8;
        params.height = DensityUtils.getScreenW(fragment.getContext()) / 4 - 3 * 8;
        params.setMargins(DensityUtils.dip2px(mContext, 3), DensityUtils.dip2px(mContext, 3), 0, DensityUtils.dip2px(mContext, 3));
        fragment.setLayoutParams(params);

        final ImageView iv = (ImageView) holder.getView(R.id.iv_chat_file_content);
        final GifImageView gifIv = (GifImageView) holder.getView(R.id.giv_chat_file_content);

        // The section wraps the ChatFile in its t field; header sections go through convertHead
        // instead.
        final ChatFile chatFile = item.t;
        // The sender counts as the current user when the cached "userId" constant equals the
        // file's senderId.
        boolean isMine = TextUtils.equals(Cache.getConstant(iv.getContext(), "userId"),
                chatFile.senderId);
        final Attachment attachment = chatFile.attachment;
        // A match on either the remote URL or the local path is enough to treat the file as a GIF.
        final boolean isGif = PicUtil.isGifImage(attachment.getUrl())
                || PicUtil.isGifImage(attachment.getLocalPath());
        if (isGif) {
            gifIv.setVisibility(View.VISIBLE);
            iv.setVisibility(View.GONE);
            // The attachment is stored as the view's tag so the asynchronous callbacks below can
            // tell whether this recycled view still shows the same attachment, and return early if
            // not.
            gifIv.setTag(attachment);
            if (isMine && !TextUtils.isEmpty(attachment.getLocalPath()) && new File(attachment.getLocalPath()).exists()) {
                try {
                    gifIv.setImageDrawable(new GifDrawable(new File(attachment.getLocalPath())));
                } catch (IOException e) {
                    // A file that exists but cannot be decoded as a GIF falls back to the accent
                    // colour.
                    gifIv.setImageDrawable(new ColorDrawable(ContextCompat.getColor(mContext, R.color.text_colorAccent)));
                    e.printStackTrace();
                }
            } else {
                // The bitmap passed to the listener is not shown; onLoadingComplete decodes the
                // cached file as a GifDrawable, which plays the animation.
                ImageLoaderUtil.getInstance().loadImage(attachment.getUrl(), R.color.text_colorAccent,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                if (gifIv.getTag() != attachment) return;
                                gifIv.setImageDrawable(new ColorDrawable(ContextCompat.getColor(mContext, R.color.text_colorAccent)));
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                if (gifIv.getTag() != attachment) return;
                                gifIv.setImageDrawable(new ColorDrawable(ContextCompat.getColor(mContext, R.color.text_colorAccent)));

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                File file = ImageLoader.getInstance().getDiskCache().get(imageUri);
                                if (gifIv.getTag() == attachment) {
                                    try {
                                        GifDrawable gifFromFile = new GifDrawable(file);
                                        gifIv.setImageDrawable(gifFromFile);
                                    } catch (IOException e) {
                                        gifIv.setImageDrawable(new ColorDrawable(ContextCompat.getColor(mContext, R.color.text_colorAccent)));
                                        e.printStackTrace();
                                    }
                                }
                                // The local path is saved even when the view has moved on to
                                // another item, because it describes the attachment rather than
                                // the view.
                                if (!TextUtils.equals(attachment.getLocalPath(), file.getAbsolutePath())) {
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
            gifIv.setVisibility(View.GONE);
            iv.setVisibility(View.VISIBLE);
            if (isMine && !TextUtils.isEmpty(attachment.getLocalPath()) && new File(attachment.getLocalPath()).exists()) {
                // 自己发送且本地文件存在时，直接加载本地图片
                ImageLoaderUtil.getInstance().displayImage("file://" + attachment.getLocalPath(),
                        iv, R.color.text_colorAccent);
            } else {
                // 对方发送的原图默认展示缩略图
                String url = (isMine || attachment.getOriginal() != 1 ||
                        TextUtils.isEmpty(FileUtil.getThumbnailImageUrl(mContext, attachment.getUrl()))
                        ? attachment.getUrl()
                        : FileUtil.getThumbnailImageUrl(mContext, attachment.getUrl()));
                ImageLoaderUtil.getInstance().displayImage(url, iv, R.color.text_colorAccent,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                // The path saved is the cache file for whichever URL was loaded,
                                // which may be the thumbnail.
                                if (!TextUtils.isEmpty(imageUri)) {
                                    String localUrl = ImageLoader.getInstance().getDiskCache().get(imageUri).getAbsolutePath();
                                    if (!TextUtils.equals(attachment.getLocalPath(), localUrl)) {
                                        attachment.setLocalPath(localUrl);
                                        DBManager.getInstance().update(attachment);
                                    }
                                }
                            }
                        });
            }
        }

        // The checkbox reflects the selection map only in multi-choice mode; outside it the box is
        // hidden.
        CheckBox cbCheck = (CheckBox) holder.getView(R.id.cb_chat_file_check);
        if (isMultiChoiceMode()) {
            cbCheck.setVisibility(View.VISIBLE);
            cbCheck.setChecked(isItemChecked(chatFile));
        } else {
            cbCheck.setVisibility(View.GONE);
        }
    }
}

/*
 * Grid adapter that shows each emoji of one pack by loading its image, and hands a tapped emoji to
 * the OnOperationListener. In the pack whose name is the fixed custom-pack name, the first cell
 * toggles a delete mode. In that mode every other cell shows a delete badge, and taps select
 * nothing.
 */
package com.eltevel.wechat.widget.ChatInputBox;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.eltevel.common.base.SimpleBaseAdapter;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.models.Emoji;
import com.eltevel.wechat.utils.ImageLoaderUtil;

import java.util.List;

public class EmojiAdapter extends SimpleBaseAdapter<Emoji> {
    private String emojiPack;
    private OnOperationListener operationListener;
    /**
     * Starts off and is toggled only by the first cell of the custom pack.
     */
    private boolean enableDelete = false;

    public EmojiAdapter(Context context, List<Emoji> t, String emojiPack, OnOperationListener listener) {
        super(context, t);
        this.emojiPack = emojiPack;
        operationListener = listener;
    }

    public boolean isEnableDelete() {
        return enableDelete;
    }

    public void setEnableDelete(boolean enableDelete) {
        this.enableDelete = enableDelete;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        return count;
    }

    @Override
    public int getItemResource() {
        return R.layout.item_emoji;
    }

    @Override
    public View getItemView(final int position, View convertView, ViewHolder holder) {
        final Emoji emoji = getItem(position);
        final ImageView ivIcon = (ImageView) holder.getView(R.id.iv_emoji_icon);
        // Shows the loading drawable until the emoji image has loaded.
        ImageLoaderUtil.getInstance().displayImage(emoji.getAvatar(), ivIcon, R.drawable.loading_image);
        ImageView ivDelete = (ImageView) holder.getView(R.id.iv_emoji_delete);
        // Position 0 never gets a delete badge, in any pack.
        if (isEnableDelete() && position != 0) {
            ivDelete.setVisibility(View.VISIBLE);
        } else ivDelete.setVisibility(View.GONE);
        ivIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling redraws every cell so that all badges appear or disappear together.
                if (TextUtils.equals("自定义", emojiPack) && position == 0) {
                    setEnableDelete(!isEnableDelete());
                    notifyDataSetChanged();
                } else {
                    if (operationListener != null && !isEnableDelete())
                        operationListener.selectedEmoji(emoji);
                }

            }
        });
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion goes to the listener without a null check, so the listener must be set
                // whenever delete mode can be turned on.
                operationListener.deleteEmoji(emoji);
            }
        });
        return convertView;
    }
}

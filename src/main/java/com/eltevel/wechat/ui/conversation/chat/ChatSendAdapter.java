/*
 * Feeds a grid of send options, each a map whose "name" is shown as text and whose "image" is
 * either a String path loaded through ImageLoaderUtil or an Integer drawable resource. Rows are
 * inflated once and then recycled through a ViewHolder stored in the view's tag.
 */
package com.eltevel.wechat.ui.conversation.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltevel.wechat.R;
import com.eltevel.wechat.utils.ImageLoaderUtil;

import java.util.List;
import java.util.Map;

public class ChatSendAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;

    /**
     * Held by reference, not copied; replaceAll swaps in another list.
     */
    List<Map<String, Object>> data;

    public ChatSendAdapter(Context context, List<Map<String, Object>> list) {

        inflater = LayoutInflater.from(context);

        data = list;

    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as id, so ids follow list order rather than items.
        return position;
    }

    public void replaceAll(List<Map<String, Object>> newData) {
        data = newData;
        // Invalidation tells attached views the old data is gone rather than merely changed.
        this.notifyDataSetInvalidated();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 对自定义视图进行组装

        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_chat_send_grid, null);
            holder = new ViewHolder().findViews(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, Object> item = (Map<String, Object>) getItem(position);
        String name = (String) item.get("name");
        // Each branch resets what the other sets, because a recycled view may still carry the
        // previous item's background or drawable; any non-String image must be an Integer resource
        // id.
        if (item.get("image") instanceof String) {
            String imagePath = (String) item.get("image");
            holder.icon.setBackgroundResource(0);
            ImageLoaderUtil.getInstance().displayImage(imagePath, holder.icon, R.drawable.loading_image);
        }else{
            holder.icon.setImageDrawable(null);
            holder.icon.setBackgroundResource((Integer) item.get("image"));
        }
        holder.name.setText(name);

        return convertView;
    }

    private static class ViewHolder {

        public ImageView icon;

        public TextView name;

        public ViewHolder findViews(View v) {

            icon = (ImageView) v.findViewById(R.id.iv_chat_send_icon);
            name = (TextView) v.findViewById(R.id.tv_chat_send_name);

            return this;
        }
    }
}

/*
 * Adapts a list of AMap PoiItems for the place list. Each row shows the item's title and, when
 * present, its snippet as an address line. The row at selectedPostion also gets a selected icon.
 * The activity sets selectedPostion on a tap and reads it on confirm.
 */
package com.eltevel.wechat.ui.apps.sign;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.eltevel.wechat.R;

import java.util.List;

/**
 * POI搜索结果Adapter
 */
public class SignInPoiAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<PoiItem> poiItems;
    /**
     * Public because the activity reads it directly to pick the returned item; it defaults to the
     * first row.
     */
    public int selectedPostion = 0;

    public SignInPoiAdapter(Context c, List<PoiItem> poiItems) {
        this.poiItems = poiItems;
        mInflater = LayoutInflater.from(c);
    }

    public int getCount() {
        return poiItems.size();
    }

    public Object getItem(int position) {
        return poiItems.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call and convertView is ignored, so no row carries the
        // selected icon over from an earlier bind.
        convertView = mInflater.inflate(R.layout.item_signin_poi, null);
        ViewPhoto photo = new ViewPhoto();
        photo.image_poiSelected = (ImageView) convertView.findViewById(R.id.image_poiSelected);
        photo.text_poiName = (TextView) convertView.findViewById(R.id.text_poiName);
        photo.text_poiAddress = (TextView) convertView.findViewById(R.id.text_poiAddress);
        photo.text_poiName.setText(poiItems.get(position).getTitle());
        // TextUtils.isEmpty covers both null and an empty snippet, and either case hides the
        // address line so the name stands alone.
        if (TextUtils.isEmpty(poiItems.get(position).getSnippet())) {
            photo.text_poiAddress.setVisibility(View.GONE);
        } else {
            photo.text_poiAddress.setVisibility(View.VISIBLE);
            photo.text_poiAddress.setText(poiItems.get(position).getSnippet());
        }
        // Only the selected row gets its icon set; every other row keeps the image its layout
        // defines.
        if (position == selectedPostion) {
            photo.image_poiSelected.setImageResource(R.drawable.selected_icon);
        }
        convertView.setTag(photo);
        return convertView;
    }

    public void setSelectedPostion(int selectedPostion) {
        this.selectedPostion = selectedPostion;
    }

    public final class ViewPhoto {
        public ImageView image_poiSelected;
        public TextView text_poiName;
        public TextView text_poiAddress;
    }
}

/*
 * Binds each trusted device to an item_trusted_device row showing its name, its last login time
 * and a trust switch whose clicks reach the adapter's OnItemChildClickListener.
 */
package com.eltevel.wechat.ui.trustedDevice;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.data.remote.vos.TrustedDeviceResult;
import com.eltevel.wechat.R;
import com.eltevel.wechat.utils.DateTimeUtil;
import com.eltevel.wechat.widget.ReboundToggleButton;

import java.util.List;

public class TrustedDevicesAdapter extends BaseQuickAdapter<TrustedDeviceResult, BaseViewHolder> {
    public TrustedDevicesAdapter(List<TrustedDeviceResult> data) {
        super(R.layout.item_trusted_device, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, TrustedDeviceResult item) {
        helper.setText(R.id.tv_device_name, item.deviceName);
        // The time is formatted with the pattern yyyy年M月d日HH:mm after the label 最后登录时间.
        helper.setText(R.id.tv_device_lastLoginTime, "最后登录时间 " + DateTimeUtil.formatDateTime("yyyy年M月d日HH:mm", item.lastLoginTime));
        ReboundToggleButton rtbDeviceOpen = helper.getView(R.id.rtb_device_open);
        // The switch is on only when isOpen is exactly "1"; null or any other value shows it off.
        rtbDeviceOpen.setToggle(TextUtils.equals("1", item.isOpen));
        helper.addOnClickListener(R.id.rtb_device_open);
    }
}

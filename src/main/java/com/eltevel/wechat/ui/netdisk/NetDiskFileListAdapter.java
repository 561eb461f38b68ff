/*
 * Binds each FileResult row of the network-disk list to the item layout. The row's name goes into
 * tv_file_name, and FileUtil.getFileIcon picks the icon resource from the whole item, not only
 * from its name.
 */
package com.eltevel.wechat.ui.netdisk;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.data.remote.vos.forNetDisk.FileResult;
import com.eltevel.wechat.R;
import com.eltevel.wechat.utils.FileUtil;

import java.util.List;

/**
 * 网盘文件列表适配器
 */
public class NetDiskFileListAdapter extends BaseQuickAdapter<FileResult, BaseViewHolder> {
    public NetDiskFileListAdapter(int layoutResId, List<FileResult> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, FileResult item) {
        ImageView iv_file_icon = helper.getView(R.id.iv_file_icon);
        helper.setText(R.id.tv_file_name, item.name);
        iv_file_icon.setImageResource(FileUtil.getFileIcon(item));
    }
}

/*
 * Binds each past work group to a list row, showing a round avatar loaded from its URL, its name,
 * and when the user last left the group.
 */
package com.eltevel.wechat.ui.historyworkgroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.data.remote.vos.WorkGroupResult;
import com.eltevel.wechat.R;
import com.eltevel.wechat.utils.DateTimeUtil;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.List;

public class HistoryWorkGroupListAdapter extends BaseQuickAdapter<WorkGroupResult, BaseViewHolder> {

   public HistoryWorkGroupListAdapter(List<WorkGroupResult> historyWorkGroups) {
        super(R.layout.item_history_workgroup, historyWorkGroups);
    }

    @Override
    protected void convert(BaseViewHolder helper, WorkGroupResult item) {
        // The avatar view in the row layout must be a CharAvatarView or this cast throws.
        ImageLoaderUtil.getInstance().displayRoundAvatar(item.avatarURL, null, (CharAvatarView) helper.getView(R.id.iv_workGroup_avatar));
        helper.setText(R.id.tv_workGroup_name, item.name);
        // The label is a fixed caption followed by leaveTime formatted with a year-month-day
        // pattern and then hours and minutes.
        helper.setText(R.id.tv_workGroup_leaveTime, "最后退出时间 " +  DateTimeUtil.formatDateTime("yyyy年M月d日HH:mm", item.leaveTime));
    }
}

/*
 * Binds each XWorkGroup to a row. The title shows the name followed by the member count, e.g.
 * "Design( 12 )", and the avatar is loaded as a round image into the CharAvatarView. The tag icon
 * is visible only for groups flagged isCreator.
 */
package com.eltevel.wechat.ui.workgroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.models.XWorkGroup;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.List;

public class WorkGroupListAdapter extends BaseQuickAdapter<XWorkGroup, BaseViewHolder> {

    public WorkGroupListAdapter(List<XWorkGroup> data) {
        super(R.layout.item_work_group, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, XWorkGroup item) {
        helper.setText(R.id.tv_workGroup_name, item.name + "( " + item.memberCount + " )");
        ImageLoaderUtil.getInstance().displayRoundAvatar(item.avatarUrl, null, (CharAvatarView) helper.getView(R.id.iv_workGroup_avatar));
        if (item.isCreator) {
            helper.setVisible(R.id.iv_workGroup_tag, true);
        } else {
            helper.setVisible(R.id.iv_workGroup_tag, false);
        }
    }
}

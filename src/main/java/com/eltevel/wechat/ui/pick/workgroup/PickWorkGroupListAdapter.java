/*
 * Lists work groups with one checkbox each and records the checked ones in a sparse array keyed by
 * the group's id parsed as an int. convert reads that array, so each checkbox reflects it. The
 * array persists across setNewData, and getSelectedWorkGroups hands out the live array itself.
 */
package com.eltevel.wechat.ui.pick.workgroup;

import android.util.SparseArray;
import android.widget.CheckBox;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.models.WorkGroup;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.List;

public class PickWorkGroupListAdapter extends BaseQuickAdapter<WorkGroup, BaseViewHolder> {

    /**
     * Group ids must be numeric strings, since Integer.valueOf throws on any other id.
     */
    private SparseArray<WorkGroup> mSelectedWorkGroups = new SparseArray<>();

    public void setItemChecked( WorkGroup workGroup, boolean isChecked){
        if(isChecked){
            mSelectedWorkGroups.put(Integer.valueOf(workGroup.getId()),workGroup);
        } else {
            mSelectedWorkGroups.remove(Integer.valueOf(workGroup.getId()));
        }
    }

    public boolean isItemChecked( int workGroupId){
        // An absent key yields null, so unchecked ids return false.
        return mSelectedWorkGroups.get(workGroupId) == null ? false: true;
    }

    public SparseArray<WorkGroup> getSelectedWorkGroups(){
        return mSelectedWorkGroups;
    }

    public PickWorkGroupListAdapter( List<WorkGroup> data) {
        super(R.layout.item_pick_conversation, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, WorkGroup workGroup) {
        helper.setText(R.id.tv_pick_conversation_name,workGroup.getName());
        ImageLoaderUtil.getInstance().displayRoundAvatar(workGroup.getAvatarUrl(), null, (CharAvatarView) helper.getView(R.id.iv_pick_conversation_avatar));
        ((CheckBox)helper.getView(R.id.cb_pick_conversation_select)).setChecked(isItemChecked(Integer.valueOf(workGroup.getId())));
    }
}

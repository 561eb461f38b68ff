/*
 * Binds Person rows for the member screen and, for types 1 and 2, holds the checked set keyed by
 * numeric person id that the activity reads and edits. convert fills name, avatar, job number and
 * position for each row, then shows the owner flag for type 0 or a checkbox that mirrors the
 * checked set for types 1 and 2.
 */
package com.eltevel.wechat.ui.conversation.member;

import android.util.SparseArray;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.List;

public class GroupMemberListAdapter extends BaseQuickAdapter<Person, BaseViewHolder> {
    private int type;
    private String workGroupId;
    /**
     * Created only for types 1 and 2; otherwise it stays null, which isItemChecked treats as
     * nothing checked.
     */
    private SparseArray<Person> selectedPersons;

    public void setItemChecked(Person person, final boolean checked) {
        if (checked) {
            // Putting the same person twice replaces the entry, so each id appears at most once.
            this.selectedPersons.put(Integer.valueOf(person.getId()), person);
        }else {
            this.selectedPersons.remove(Integer.valueOf(person.getId()));
        }
    }

    public void clearCheckedChoices(){
        this.selectedPersons.clear();
    }

    public SparseArray<Person> getCheckedChoices(){
        // Returns the live set, so the activity reads the same entries this adapter binds from.
        return selectedPersons;
    }

    public boolean isItemChecked(int personId) {
        return selectedPersons != null && selectedPersons.get(personId) != null;
    }

    public GroupMemberListAdapter(int layoutResId, int type, String workGroupId, List<Person> datas) {
        super(layoutResId, datas);
        this.type = type;
        this.workGroupId = workGroupId;

        // Type 0 and type 200 never get a set, so checking rows is only meant for deletion and
        // transfer.
        if (type == 1 || type == 2) {
            selectedPersons = new SparseArray<>();
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, Person item) {
        helper.setText(R.id.tv_group_member_name, item.getName());

        ((CharAvatarView) helper.getView(R.id.iv_group_member_avatar)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ImageLoaderUtil.getInstance().displayRoundAvatar(item.getAvatarUrl(), item.getCharacter(), (CharAvatarView) helper.getView(R.id.iv_group_member_avatar));
        helper.setText(R.id.tv_group_member_jobNum, mContext.getResources().getString(R.string.contacts_person_jobNum) + item.getJobNum());
        // The position text comes from a database lookup on every bind.
        helper.setText(R.id.tv_group_member_duty, mContext.getString(R.string.contacts_person_position) + SQLs.getJobPosition(item.getId(), false));

        if (type == 0) {
            helper.setGone(R.id.cb_group_member_select, false);

            //显示群主标识
            if (SQLs.isWorkGroupOwner(item.getId(), workGroupId)) {
                helper.setGone(R.id.iv_group_member_ownerFlag, true);
            } else {
                helper.setGone(R.id.iv_group_member_ownerFlag, false);
            }
        } else if (type == 1 || type == 2) {
            // The checkbox state is set on every bind because recycled views keep the previous
            // row's state.
            helper.setGone(R.id.cb_group_member_select, true);
            helper.setGone(R.id.iv_group_member_ownerFlag, false);
            CheckBox cb_group_member_select = helper.getView(R.id.cb_group_member_select);
            boolean isItemChecked = isItemChecked(Integer.valueOf(item.getId()));
            cb_group_member_select.setChecked(isItemChecked);
        }

    }
}

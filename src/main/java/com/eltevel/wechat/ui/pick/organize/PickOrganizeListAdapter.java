/*
 * Renders a mixed list of people, organizations and "all members" rows for a picker screen, and
 * tracks which rows are checked in a map. The constructor ties each of the three item types to its
 * own row layout. convert binds each row by its view type and reads the checked state back through
 * isItemChecked. setItemChecked and isItemChecked build the same key, so a row counts as checked
 * exactly while its key is in selectedMap, and clearSelectedChoices empties it. Person rows also
 * consult the hosting PickActivity's source persons to decide how their checkbox is drawn.
 */
package com.eltevel.wechat.ui.pick.organize;

import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.ui.organize.OrganizeItem;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 选择组织架构列表适配器
 */

public class PickOrganizeListAdapter extends BaseMultiItemQuickAdapter<OrganizeItem, BaseViewHolder> {

    private PickActivity pickActivity;
    private int pickType;//选择类型

    /**
     * Public, so callers can read the selection directly. The item type is appended to the id so
     * that an organization row and its "all members" row, which share the organization's id, get
     * distinct keys: id "12" with type ALL becomes "12" followed by ALL's number.
     */
    public Map<String, Object> selectedMap = new HashMap<>();//key = id+itemType value = OrganizeItem

    public PickOrganizeListAdapter( PickActivity pickActivity, int pickType,List<OrganizeItem> data) {
        super(data);
        this.pickType = pickType;
        this.pickActivity = pickActivity;
        addItemType(OrganizeItem.PERSON, R.layout.item_pick_contact);
        addItemType(OrganizeItem.ORGANIZE, R.layout.item_pick_conversation);
        addItemType(OrganizeItem.ALL, R.layout.item_pick_organize_all);
    }

    public void setItemChecked( OrganizeItem organizeItem, boolean isChecked){
        String id;
        // ORGANIZE and ALL rows both take their id from the wrapped organization. Any other type
        // is treated as a person, so getPerson must be non-null for it.
        if(organizeItem.getItemType() == OrganizeItem.ORGANIZE || organizeItem.getItemType() == OrganizeItem.ALL){
            id = organizeItem.getOrganize().getId();
        } else {
            id = organizeItem.getPerson().getId();
        }
        String key = id + organizeItem.getItemType();
        // Putting a key that is already present only replaces its value, and removing an absent
        // key does nothing, so repeated calls with the same state have no further effect.
        if(isChecked){
            selectedMap.put(key,organizeItem);
        } else {
            selectedMap.remove(key);
        }
    }

    /**
     * Builds the key exactly as setItemChecked does; the two must stay in step, or checked rows
     * would show as unchecked.
     */
    public boolean isItemChecked(OrganizeItem organizeItem){
        String id;
        if(organizeItem.getItemType() == OrganizeItem.ORGANIZE || organizeItem.getItemType() == OrganizeItem.ALL){
            id = organizeItem.getOrganize().getId();
        } else {
            id = organizeItem.getPerson().getId();
        }
        String key = id + organizeItem.getItemType();
        return selectedMap.get(key) == null ? false : true;
    }

    public void clearSelectedChoices() {
        selectedMap.clear();
    }

    @Override
    protected void convert(BaseViewHolder helper, OrganizeItem organizeItem) {
        // The holder's view type equals the item type registered in the constructor, so each case
        // binds views from that type's layout.
        int itemViewType = helper.getItemViewType();
        switch (itemViewType){
            case OrganizeItem.ALL:
                // A parent id equal to the literal text "null" hides the name, avatar and checkbox
                // of the "all members" row. Otherwise they are shown, and the name reads as the
                // organization's name followed by the all-members suffix.
                if(TextUtils.equals("null",organizeItem.getOrganize().getParentId())){
                    helper.setGone(R.id.tv_pick_organize_name,false);
                    helper.setGone(R.id.iv_pick_organize_avatar,false);
                    helper.setGone(R.id.cb_pick_organize_select,false);
                } else {
                    helper.setGone(R.id.tv_pick_organize_name,true);
                    helper.setGone(R.id.iv_pick_organize_avatar,true);
                    helper.setGone(R.id.cb_pick_organize_select,true);
                    helper.setText(R.id.tv_pick_organize_name,organizeItem.getOrganize().getName() + "全体成员");
                }
                // The checkbox state is set even when the box is hidden, so a recycled holder
                // never keeps a previous row's state.
                helper.setChecked(R.id.cb_pick_organize_select,isItemChecked(organizeItem));
                break;
            case OrganizeItem.PERSON:
                helper.setText(R.id.tv_pick_contact_name, organizeItem.getPerson().getName());
                ((CharAvatarView) helper.getView(R.id.iv_pick_contact_avatar)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ImageLoaderUtil.getInstance().displayRoundAvatar(organizeItem.getPerson().getAvatarUrl(), organizeItem.getPerson().getCharacter(), (CharAvatarView) helper.getView(R.id.iv_pick_contact_avatar));
                // Job number and position are shown after localized label strings; the position is
                // fetched through SQLs by the person's id on every bind.
                helper.setText(R.id.tv_pick_contact_jobNum,mContext.getResources().getString(R.string.contacts_person_jobNum) + organizeItem.getPerson().getJobNum());
                helper.setText(R.id.tv_pick_contact_duty,mContext.getString(R.string.contacts_person_position) + SQLs.getJobPosition(organizeItem.getPerson().getId(),false));

                CheckBox checkBox = (CheckBox) helper.getView(R.id.cb_pick_contact_select);
                // People already in the activity's source list get a fixed drawable, and their
                // checked state is left untouched. The exception is the CONTACT_MODIFY_COLLECTION
                // pick type, where they appear as ordinary selectable rows.
                if(pickActivity.getSourcePersons().contains(organizeItem.getPerson())  && pickType != Constant.pickType.CONTACT_MODIFY_COLLECTION){
                    checkBox.setButtonDrawable(R.drawable.pick_no);
                } else {
                    checkBox.setButtonDrawable(R.drawable.pick_radiobutton);
                    checkBox.setChecked(isItemChecked(organizeItem));
                }
                // Disabled so the user cannot toggle the box itself; it only mirrors selectedMap.
                checkBox.setEnabled(false);
                break;
            case OrganizeItem.ORGANIZE:
                helper.setText(R.id.tv_pick_conversation_name,organizeItem.getOrganize().getName());
                ImageLoaderUtil.getInstance().displayRoundAvatar(organizeItem.getOrganize().getAvatarUrl(), null, (CharAvatarView) helper.getView(R.id.iv_pick_conversation_avatar));
                // Only organization rows register their checkbox as a child click target, so taps
                // on it reach the adapter's child click listener.
                helper.addOnClickListener(R.id.cb_pick_conversation_select);
                ((CheckBox)helper.getView(R.id.cb_pick_conversation_select)).setChecked(isItemChecked(organizeItem));
                break;
        }
    }
}

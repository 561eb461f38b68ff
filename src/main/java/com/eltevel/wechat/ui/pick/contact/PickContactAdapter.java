/*
 * Binds the mixed rows of the contact picker: letter section headers, expandable headers over
 * search results, pickable contact rows with a check box, and plain person, organization and work
 * group rows. The constructor maps each type constant to a layout, and convert casts each item by
 * the type it reports. The adapter keeps its own checked set keyed by person id, separate from the
 * activity's selection. It also asks the activity for source persons so those rows get a different
 * check mark. getPositionForSection finds the position of a letter header.
 */
package com.eltevel.wechat.ui.pick.contact;

import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Organize;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.db.models.WorkGroup;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.List;

public class PickContactAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    /**
     * Returned by getItemType of the item classes; each value needs the matching addItemType call
     * in the constructor, or its rows have no layout.
     */
    public final static int TYPE_HEADER_SECTION = 0;
    public static final int TYPE_HEADER_PERSON = 1;
    public final static int TYPE_HEADER_ORGANIZE = 2;
    public static final int TYPE_HEADER_WORKGROUP = 3;
    public static final int TYPE_CONTACT = 4;
    public final static int TYPE_PERSON = 5;
    public final static int TYPE_ORGANIZE = 6;
    public static final int TYPE_WORKGROUP = 7;

    /**
     * Keyed by the person id parsed to an int, so ids must be numeric strings or Integer.valueOf
     * throws NumberFormatException.
     */
    private SparseArray<Person> selectedPersons; //选中的人员列表
    private int pickType;
    private PickActivity pickActivity;

    /**
     * Only updates the set; the row's check box changes when the row is next bound, because
     * convert reads isItemChecked.
     */
    public void setItemChecked(Person person, boolean isChecked) {
        if (isChecked)
            selectedPersons.put(Integer.valueOf(person.getId()), person);
        else
            selectedPersons.remove(Integer.valueOf(person.getId()));
    }

    /**
     * Takes the id already as an int; SparseArray.get returns null for an absent key, which means
     * unchecked.
     */
    public boolean isItemChecked(int id) {
        return selectedPersons.get(id) != null;
    }

    public PickContactAdapter(PickActivity context, int pickType,
                              List<MultiItemEntity> data) {
        super(data);
        // The three sticky header types share one layout, and organization and work group rows
        // share the group layout, so their view ids must match.
        addItemType(TYPE_HEADER_SECTION, R.layout.item_contact_header);
        addItemType(TYPE_HEADER_PERSON, R.layout.item_pick_contact_sticky_header);
        addItemType(TYPE_HEADER_ORGANIZE, R.layout.item_pick_contact_sticky_header);
        addItemType(TYPE_HEADER_WORKGROUP, R.layout.item_pick_contact_sticky_header);
        addItemType(TYPE_CONTACT, R.layout.item_pick_contact);
        addItemType(TYPE_PERSON, R.layout.item_contact_person);
        addItemType(TYPE_ORGANIZE, R.layout.item_contact_group);
        addItemType(TYPE_WORKGROUP, R.layout.item_contact_group);
        selectedPersons = new SparseArray<>();
        this.pickType = pickType;
        this.pickActivity = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, MultiItemEntity item) {
        Person person;
        switch (item.getItemType()) {
            case TYPE_HEADER_SECTION:
                helper.setText(R.id.tv_contact_header,
                        ((SectionHeaderItem) item).title);
                break;
            case TYPE_HEADER_PERSON:
                PersonHeaderItem personHeaderItem = (PersonHeaderItem) item;
                helper.setText(R.id.tv_pick_contact_sticky_header,
                        personHeaderItem.title);
                // The more arrow is shown only when the header holds sub-items, which the loader
                // adds only past the third hit; the arrow points up while expanded.
                if (personHeaderItem.getSubItems() != null && !personHeaderItem.getSubItems().isEmpty()) {
                    helper.setVisible(R.id.tv_pick_contact_sticky_more, true);
                    TextView textView = helper.getView(R.id.tv_pick_contact_sticky_more);
                    textView.setCompoundDrawablesWithIntrinsicBounds(personHeaderItem.isExpanded() ? R.drawable.up_arrow : R.drawable.down_arrow, 0, 0, 0);
                } else {
                    helper.setVisible(R.id.tv_pick_contact_sticky_more, false);
                }
                break;
            case TYPE_HEADER_ORGANIZE:
                OrganizeHeaderItem organizeHeaderItem = (OrganizeHeaderItem) item;
                helper.setText(R.id.tv_pick_contact_sticky_header,
                        organizeHeaderItem.title);
                // Clicks on the arrow go to the adapter's child click listener; the person header
                // does not register one.
                helper.addOnClickListener(R.id.tv_pick_contact_sticky_more);
                if (organizeHeaderItem.getSubItems() != null && !organizeHeaderItem.getSubItems().isEmpty()) {
                    helper.setVisible(R.id.tv_pick_contact_sticky_more, true);
                    TextView textView = helper.getView(R.id.tv_pick_contact_sticky_more);
                    textView.setCompoundDrawablesWithIntrinsicBounds(organizeHeaderItem.isExpanded() ? R.drawable.up_arrow : R.drawable.down_arrow, 0, 0, 0);
                } else {
                    helper.setVisible(R.id.tv_pick_contact_sticky_more, false);
                }
                break;
            case TYPE_HEADER_WORKGROUP:
                WorkGroupHeaderItem workGroupHeaderItem = (WorkGroupHeaderItem) item;
                helper.setText(R.id.tv_pick_contact_sticky_header,
                        workGroupHeaderItem.title);
                helper.addOnClickListener(R.id.tv_pick_contact_sticky_more);
                if (workGroupHeaderItem.getSubItems() != null && !workGroupHeaderItem.getSubItems().isEmpty()) {
                    helper.setVisible(R.id.tv_pick_contact_sticky_more, true);
                    TextView textView = helper.getView(R.id.tv_pick_contact_sticky_more);
                    textView.setCompoundDrawablesWithIntrinsicBounds(workGroupHeaderItem.isExpanded() ? R.drawable.up_arrow : R.drawable.down_arrow, 0, 0, 0);
                } else {
                    helper.setVisible(R.id.tv_pick_contact_sticky_more, false);
                }
                break;
            case TYPE_CONTACT:
                person = ((ContactItem) item).person;
                helper.setText(R.id.tv_pick_contact_name, person.getName());
                final CharAvatarView pickContactAvatar = helper.getView(R.id.iv_pick_contact_avatar);
                pickContactAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ImageLoaderUtil.getInstance().displayRoundAvatar(person.getAvatarUrl(), person.getCharacter(), pickContactAvatar);
                // The label comes from resources and the job number is appended directly.
                helper.setText(R.id.tv_pick_contact_jobNum, mContext.getResources().getString(R.string.contacts_person_jobNum) + person.getJobNum());
                // The position text is looked up in the database on every bind.
                helper.setText(R.id.tv_pick_contact_duty, mContext.getString(R.string.contacts_person_position) + SQLs.getJobPosition(person.getId(), false));

                CheckBox pickCheckBox = helper.getView(R.id.cb_pick_contact_select);
                pickCheckBox.setClickable(false);//设置点击无效，勾选状态由适配器控制
                // Source persons get the pick_no drawable and their checked state is not set here,
                // except in collection editing; all other rows get the normal drawable and the
                // adapter's checked state.
                if (pickActivity.getSourcePersons().contains(person) && pickType != Constant.pickType.CONTACT_MODIFY_COLLECTION) {
                    pickCheckBox.setButtonDrawable(R.drawable.pick_no);
                } else {
                    pickCheckBox.setButtonDrawable(R.drawable.pick_radiobutton);
                    pickCheckBox.setChecked(isItemChecked(Integer.valueOf(person.getId())));
                }
                break;
            case TYPE_PERSON:
                // Plain person rows are Person entities themselves, added directly to the data by
                // the loader.
                person = (Person) item;
                helper.setText(R.id.tv_contact_person_name, person.getName());
                final CharAvatarView avatar = helper.getView(R.id.iv_contact_person_avatar);
                avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ImageLoaderUtil.getInstance().displayRoundAvatar(person.getAvatarUrl(), person.getCharacter(), avatar);
                helper.setText(R.id.tv_contact_person_jobNum, mContext.getResources().getString(R.string.contacts_person_jobNum) + person.getJobNum());
                helper.setText(R.id.tv_contact_person_duty, mContext.getString(R.string.contacts_person_position) + SQLs.getJobPosition(person.getId(), false));
                break;
            case TYPE_ORGANIZE:
                Organize organize = (Organize) item;
                helper.setText(R.id.tv_contact_group_name, organize.getName());
                // No character is passed as a fallback, unlike person avatars, which pass
                // person.getCharacter().
                ImageLoaderUtil.getInstance().displayRoundAvatar(organize.getAvatarUrl(), null, helper.getView(R.id.iv_contact_group_avatar));
                break;
            case TYPE_WORKGROUP:
                WorkGroup workGroup = (WorkGroup) item;
                helper.setText(R.id.tv_contact_group_name, workGroup.getName());
                ImageLoaderUtil.getInstance().displayRoundAvatar(workGroup.getAvatarUrl(), null, helper.getView(R.id.iv_contact_group_avatar));
                break;
        }
    }


    /**
     * Scans positions in order and returns the first section header whose title equals the text,
     * or -1 when there is none; null items are skipped. Example: rows [header A, contact, header
     * B] with "B" give 2.
     */
    public int getPositionForSection(String section) {
        for (int i = 0; i < getItemCount(); i++) {
            MultiItemEntity item = getItem(i);
            if (item == null)
                continue;
            if (item.getItemType() == TYPE_HEADER_SECTION && TextUtils.equals(((SectionHeaderItem) item).title, section)) {
                return i;
            }
        }
        return -1;
    }
}

/*
 * Binds the flat list of ContactSection entries built by ContactLoader to a RecyclerView, with a
 * layout chosen per contact type and one layout for section headers. Header rows show their text,
 * and item rows are filled according to their type from the person, organize or display string in
 * the Contact. A sidebar lookup scans the list for the header whose text matches a letter and
 * returns its position for scrolling.
 */
package com.eltevel.wechat.ui.home.contact;

import android.text.TextUtils;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseSectionMultiItemQuickAdapter;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.List;

public class ContactAdapter extends BaseSectionMultiItemQuickAdapter<ContactSection, BaseViewHolder> {

    /**
     * layoutResId is the header row layout, and each addItemType call maps a Contact type code to
     * the layout for rows of that type. The root, work group and public service types share one
     * layout, and the mine and collected organization types share another.
     */
    public ContactAdapter(int layoutResId, List<ContactSection> data) {
        super(layoutResId, data);
        addItemType(Contact.TYPE_ORGANIZE_PRIMARY, R.layout.item_contact_group);
        addItemType(Contact.TYPE_ORGANIZE_MINE, R.layout.item_contact_group_collect);
        addItemType(Contact.TYPE_ORGANIZE_COLLECT, R.layout.item_contact_group_collect);
        addItemType(Contact.TYPE_WORK_GROUP, R.layout.item_contact_group);
        addItemType(Contact.TYPE_COMMON_SERVICE, R.layout.item_contact_group);
        addItemType(Contact.TYPE_FREQUENT_PERSON, R.layout.item_contact_person_collect);
        addItemType(Contact.TYPE_PERSON, R.layout.item_contact_person);

    }

    @Override
    protected void convertHead(BaseViewHolder baseViewHolder, ContactSection section) {
        baseViewHolder.setText(R.id.tv_contact_header, section.header);
    }

    @Override
    protected void convert(BaseViewHolder helper, ContactSection item) {
        switch (item.getItemType()) {
            case Contact.TYPE_PERSON:
                helper.setText(R.id.tv_contact_person_name, item.t.person.getName());
                CharAvatarView ivPersonAvatar = helper.getView(R.id.iv_contact_person_avatar);
                ivPersonAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The person's character is passed to the round avatar loader alongside the avatar
                // URL, while the organization rows below pass null for it.
                ImageLoaderUtil.getInstance().displayRoundAvatar(item.t.person.getAvatarUrl(), item.t.person.getCharacter(), ivPersonAvatar);
                // Job number and position are each shown as a localized label followed by the
                // value. The position was stored on the person by ContactLoader during loading.
                helper.setText(R.id.tv_contact_person_jobNum, mContext.getResources().getString(R.string.contacts_person_jobNum) + item.t.person.getJobNum());
                helper.setText(R.id.tv_contact_person_duty, mContext.getString(R.string.contacts_person_position) + item.t.person.getPosition());
                break;
            case Contact.TYPE_ORGANIZE_PRIMARY:
                helper.setText(R.id.tv_contact_group_name, item.t.organize.getName());
                CharAvatarView ivPrimaryAvatar = helper.getView(R.id.iv_contact_group_avatar);
                ivPrimaryAvatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                helper.setImageResource(R.id.iv_contact_group_avatar, R.drawable.contacts_icon);
                break;
            case Contact.TYPE_ORGANIZE_COLLECT:
                CharAvatarView ivOrganizeAvatar = helper.getView(R.id.iv_contact_group_avatar);
                ivOrganizeAvatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The mine and collected organization types share one layout, so each sets its own
                // label text to tell the rows apart.
                helper.setText(R.id.tv_contact_group_type, "常用部门");
                helper.setText(R.id.tv_contact_group_name, item.t.organize.getName());
                ImageLoaderUtil.getInstance().displayRoundAvatar(item.t.organize.getAvatarUrl(), null, ivOrganizeAvatar);
                break;
            case Contact.TYPE_ORGANIZE_MINE:
                CharAvatarView ivMineAvatar = helper.getView(R.id.iv_contact_group_avatar);
                ivMineAvatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                helper.setText(R.id.tv_contact_group_type, "我的部门");
                helper.setText(R.id.tv_contact_group_name, item.t.organize.getName());
                ImageLoaderUtil.getInstance().displayRoundAvatar(item.t.organize.getAvatarUrl(), null, ivMineAvatar);
                break;
            case Contact.TYPE_WORK_GROUP:
                helper.setText(R.id.tv_contact_group_name, item.t.contactStr);
                CharAvatarView ivGroupAvatar = helper.getView(R.id.iv_contact_group_avatar);
                ivGroupAvatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                helper.setImageResource(R.id.iv_contact_group_avatar, R.drawable.default_avatar_workgroup);
                break;
            case Contact.TYPE_COMMON_SERVICE:
                helper.setText(R.id.tv_contact_group_name, item.t.contactStr);
                CharAvatarView iv_contact_group_avatar = helper.getView(R.id.iv_contact_group_avatar);
                iv_contact_group_avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                helper.setImageResource(R.id.iv_contact_group_avatar, R.drawable.telephone);
                break;
        }
    }

    /**
     * Linear scan from the top that returns the first header row whose text equals name, or -1
     * when no header matches. The null check skips positions that hold no section.
     */
    public int getPositionForSection(String name) {
        for (int i = 0; i < getItemCount(); i++) {
            ContactSection contactSection = getItem(i);
            if (contactSection != null && contactSection.isHeader && TextUtils.equals(contactSection.header, name)) {
                return i;
            }
        }
        return -1;
    }

}

/*
 * Wraps a Person as a picker contact row whose equality compares person ids, so contains and
 * remove treat two items of the same person as one.
 */
package com.eltevel.wechat.ui.pick.contact;

import android.text.TextUtils;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.eltevel.wechat.db.models.Person;

public class ContactItem implements MultiItemEntity {
    public Person person;

    public ContactItem(Person person) {
        this.person = person;
    }

    @Override
    public int getItemType() {
        return PickContactAdapter.TYPE_CONTACT;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj instanceof ContactItem) {
            // Needs person to be non-null on both items.
            return TextUtils.equals(((ContactItem) obj).person.getId(), person.getId());
        }
        return false;
    }
}

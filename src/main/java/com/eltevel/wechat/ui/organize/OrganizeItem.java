/*
 * Wraps either a Person or an Organize together with a type tag so one multi-type list can hold
 * both kinds of row. OrganizesLoader builds these items, OrganizeListAdapter picks a row layout
 * from the tag, and OrganizeListActivity reads the type on click to decide whether to open a
 * person or drill into an organization.
 */
package com.eltevel.wechat.ui.organize;

import android.text.TextUtils;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.eltevel.wechat.db.models.Organize;
import com.eltevel.wechat.db.models.Person;

public class OrganizeItem implements MultiItemEntity {

    /**
     * Used only for the extra row the loader puts first in pick mode to stand for the listed
     * organization itself; the adapter registers no layout for this tag.
     */
    public final static int ALL = 0;
    public final static int ORGANIZE = 1;
    public final static int PERSON = 2;

    /**
     * Only one of person and organize is set by each constructor; the other stays null unless a
     * setter fills it.
     */
    private Person person;
    private Organize organize;
    private int itemType;

    public OrganizeItem(Organize organize, int itemType) {
        this.organize = organize;
        this.itemType = itemType;
    }

    public OrganizeItem(Person person, int itemType) {
        this.person = person;
        this.itemType = itemType;
    }

    public Organize getOrganize() {
        return organize;
    }

    public void setOrganize(Organize organize) {
        this.organize = organize;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else {
            if (obj instanceof OrganizeItem) {
                OrganizeItem other = (OrganizeItem) obj;
                if (other.itemType == getItemType()) {
                    if (other.getPerson() != null && getPerson() != null) {
                        return TextUtils.equals(other.getPerson().getId(), getPerson().getId());
                    } else {
                        return TextUtils.equals(other.getOrganize().getId(), getOrganize().getId());
                    }
                }
            }
        }
        return false;
    }


}

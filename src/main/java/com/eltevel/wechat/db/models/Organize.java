/*
 * Holds one organization row and also serves as a row in a mixed search list through getItemType.
 * The full constructor copies the name into pinyin once, via Person.toPinyin, which it can reach
 * because both classes share a package.
 */
package com.eltevel.wechat.db.models;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.eltevel.common.database.annotate.Id;
import com.eltevel.common.database.annotate.Table;

/**
 * Stored in the Organize table. The root organize has parentId "null" (the text).
 */
@Table(name = "Organize")
public class Organize implements MultiItemEntity {

    // 组织id
    @Id
    private String id;
    // 名称
    private String name;
    // 头像地址
    private String avatarUrl;
    // 排序
    private Integer indexOrder;
    // 组织类型
    private String organizeType;
    // 上级组织id
    private String parentId;
    // 删除位
    private String deleted;
    // 是否可见
    private String visible;
    // 最后更新时间
    private long lut;
    // 名称拼音(搜索用)
    private String pinyin;

    /**
     * Leaves pinyin null; only the full constructor derives it.
     */
    public Organize() {
    }

    public Organize(String id, String name, String avatarUrl, Integer indexOrder, String organizeType, String parentId, String deleted, String visible, long lut) {
        this.id = id;
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.indexOrder = indexOrder;
        this.organizeType = organizeType;
        this.parentId = parentId;
        this.deleted = deleted;
        this.visible = visible;
        this.lut = lut;
        // Derived last from name; an empty or null name gives "" rather than null.
        this.pinyin = Person.toPinyin(name);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getParentId() {
        return parentId;
    }

    public long getLut() {
        return lut;
    }

    /**
     * Row type in the pick list's search results.
     */
    @Override
    public int getItemType() {
        // Always 6, distinct from Person's 5 and WorkGroup's 7, so one adapter can tell the three
        // kinds apart in a mixed list.
        return 6;// PickContactAdapter.TYPE_ORGANIZE
    }
}

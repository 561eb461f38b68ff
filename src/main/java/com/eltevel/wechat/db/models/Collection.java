/*
 * Holds one favourite row. The full constructor sets all six fields and there is no setter, so a
 * value changes only by building a new object.
 */
package com.eltevel.wechat.db.models;

import com.eltevel.common.database.annotate.Id;
import com.eltevel.common.database.annotate.Table;

/**
 * Stored in the Collection table. collectionType: 100 网址, 101 人员, 102 组织, 103 消息.
 */
@Table(name = "Collection")
public class Collection {

    // 收藏id
    @Id
    private String id;
    // 收藏对象id
    private String targetId;
    // 收藏内容
    private String content;
    // 收藏类型
    private String collectionType;
    // 最后更新时间
    private long lut;
    // 删除位
    private String deleted;

    public Collection() {
    }

    /**
     * Within this package the simple name Collection means this class, so code here that needs
     * java.util.Collection must use its full name.
     */
    public Collection(String id, String targetId, String content, String collectionType, long lut, String deleted) {
        this.id = id;
        this.targetId = targetId;
        this.content = content;
        this.collectionType = collectionType;
        this.lut = lut;
        this.deleted = deleted;
    }

    public String getId() {
        return id;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getContent() {
        return content;
    }

    public String getCollectionType() {
        return collectionType;
    }

    public long getLut() {
        return lut;
    }
}

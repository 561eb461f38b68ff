package com.eltevel.wechat.db.models;

import com.eltevel.common.database.annotate.Id;
import com.eltevel.common.database.annotate.Table;

/**
 * Stored in the Relation table: a person's membership of an organize (type 5) or a work group
 * (type 6). role '3' is the group owner; jobNum holds the job position text.
 */
@Table(name = "Relation")
public class Relation {

    // 关系id
    @Id
    private String id;
    // 组织或群组id
    private String groupId;
    // 人员id
    private String userId;
    // 最后更新时间
    private long lut;
    // 角色
    private String role;
    // 删除位
    private String deleted;
    // 职务
    private String jobNum;
    // 排序
    private Integer indexOrder;
    // 排序标记
    private int flag;

    public Relation() {
    }

    public Relation(String id, String groupId, String userId, long lut, String role, String deleted, String jobNum, Integer indexOrder, int flag) {
        this.id = id;
        this.groupId = groupId;
        this.userId = userId;
        this.lut = lut;
        this.role = role;
        this.deleted = deleted;
        this.jobNum = jobNum;
        this.indexOrder = indexOrder;
        this.flag = flag;
    }

    public long getLut() {
        return lut;
    }
}

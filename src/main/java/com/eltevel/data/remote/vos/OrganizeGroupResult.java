/*
 * Node in an organization group tree that Result resolves when "@class" is "OrganizeGroupResult".
 * Each node carries its parentId and a children list of the same type, so one nested JSON reply
 * maps onto a whole tree. The children list starts out empty, so a leaf sent without that key
 * still has a non-null list.
 */
package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Description : 组织园圈结果
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrganizeGroupResult extends Result {

    /**
     * 组织园圈主键
     */
    public long id;
    /**
     * 上级主键
     */
    public long parentId;
    /**
     * 用户ID
     */
    public long ownerId;
    /**
     * 名称
     */
    public String name;
    /**
     * 园圈头像地址
     */
    public String avatarURL;
    /**
     * 拼音名
     */
    public String pinyinName;
    /**
     * 层级名称
     */
    public String levelName;
    /**
     * 名称排序字母
     */
    public String sortName;
    /**
     * 签名
     */
    public String signature;
    /**
     * 类型：company;department;team;clazz;
     */
    public String type;
    /**
     * 负责人名称
     */
    public String ownerName;

    /**
     * 是否允许链接
     */
    public boolean isLink;

    /**
     * 链接代码
     */
    public String linkCode;

    public String groupPersonPsw;

    /**
     * 下级列表
     */
    public List<OrganizeGroupResult> children = new ArrayList<>();


    /**
     * Sort position among sibling nodes. It is 0 when the JSON omits it.
     */
    public int indexOrder;//排序
}

/*
 * Holds a group's name, id, avatar path, creator flag and member count; the constructor sets all
 * five public fields, overriding their defaults.
 */
package com.eltevel.wechat.db.models;

public class XWorkGroup {

    // 群名称
    public String name;
    // id
    public String id;
    // 头像path
    public String avatarUrl;
    // 是否创建者
    public boolean isCreator = false;
    // 群成员数量
    public long memberCount = 0;

    public XWorkGroup(String name, String id, String avatarUrl, boolean isCreator, long memberCount) {
        this.name = name;
        this.id = id;
        this.avatarUrl = avatarUrl;
        this.isCreator = isCreator;
        this.memberCount = memberCount;
    }



}

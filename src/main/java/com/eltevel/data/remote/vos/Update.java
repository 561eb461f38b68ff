/*
 * One incremental-sync record that shares a single flat shape across several entity kinds. The
 * grouping comments show which fields each kind fills. Fields that belong to the other kinds keep
 * their defaults.
 */
package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Update {

    /**
     * lut is a primitive long, so it reads as 0 when absent, while the boxed ids read as null.
     */
    public long lut;

    public String deleted;

    public String hasInstalled;

    // Organize + User
    public String name;
    public String avatar;

    // Person、Organize
    public Long id;
    public Long parentId;
    /**
     * indexOrder defaults to 0 and jobNum to an empty string, so a record without them still has
     * those values. An explicit JSON null still overwrites both.
     */
    public Integer indexOrder = 0;
    public String jobNum = "";

    // Person
    public int flag = 0; // 服务端特有的值，同步回来后是单位人员关系的唯一ID，客户端无需处理
    public String visible; // 设为隐藏是空间中的人员在对方空间是隐藏的
    public String mobileNum;
    public String workNum;
    public String shortNum;
    public String role; // 人员 -》 单位上的角色
    public String organizeType;
    public String isSilent; // 是否静音

    public String character;// 角色

    public String office;// 部门

    public String targetId;
    public String targetType;
    public String title;
    public String content;
    public String silent;
    public String notice;
    public String noticeTime;


    // Group
    public String pack;

    //  block
    public String isCustom;
    /**
     * width and height are boxed, so they stay null when absent. packIndex is primitive and falls
     * back to 0.
     */
    public Float width;
    public Float height;
    public int packIndex;

    // organize
    public String groupType;

    //  user
    public String signature;
    /**
     * userId is boxed and can be null. Unboxing it as a long without a check throws.
     */
    public Long userId;
    public String noticerId;


    public String room;
    public String duty;
    public String gender;
    public String email;

    /** 收藏 **/
    public String collectionType;
    public String value;
    public String description;


    /**
     * groupId is boxed like the other ids, so it is null for records that carry no group.
     */
    public Long groupId;

    /**
     * Builds a log line of name:'value' pairs, and null fields print as the text null, for example
     * id:'null'.
     */
    @Override
    public String toString() {
        // When a field is added to this class, this string must be extended by hand, or the field
        // will not show up in logs.
        return " Update[" +
                "lut:'" + lut +
                "',deleted:'" + deleted +
                "',hasInstalled:'" + hasInstalled +
                "',id:'" + id +
                "',name:'" + name +
                "',avatar:'" + avatar +
                "',parentId:'" + parentId +
                "',indexOrder:'" + indexOrder +
                "',jobNum:'" + jobNum +
                "',flag:'" + flag +
                "',visible:'" + visible +
                "',mobileNum:'" + mobileNum +
                "',workNum:'" + workNum +
                "',shortNum:'" + shortNum +
                "',room:'" + room +
                "',email:'" + email +
                "',duty:'" + duty +
                "',gender:'" + gender +
                "',signature:'" + signature +
                "',office:'" + office +
                "',isSilent:'" + isSilent +
                "',character:'" + character +
                "',targetId:'" + targetId +
                "',targetType:'" + targetType +
                "',title:'" + title +
                "',content:'" + content +
                "',silent:'" + silent +
                "',pack:'" + pack +
                "',isCustom:'" + isCustom +
                "',width:'" + width +
                "',height:'" + height +
                "',packIndex:'" + packIndex +
                "',groupId:'" + groupId +
                "',userId:'" + userId +
                "',role:'" + role +
                "',groupType:'" + groupType +
                "',organizeType:'" + organizeType +
                "',notice:'" + notice +
                "',noticeTime:'" + noticeTime +
                "',noticerId:'" + noticerId +
                "',value:'" + value +
                "',description:'" + description +
                "',collectionType:'" + collectionType +
                "']";
    }

}

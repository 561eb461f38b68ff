/*
 * Work group summary read from JSON, with unknown keys ignored. inGroup starts as "0" and stays
 * "0" when the reply omits it. ownerId, personCount and leaveTime are boxed and stay null instead.
 */
package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkGroupResult {
    /**
     * ID
     */
    public long id;
    /**
     * 名称
     */
    public String name;

    /**
     * 图像链接
     */
    public String avatarURL;

    /**
     * 负责人ID
     */
    public Long ownerId;

    /**
     * 总人数
     */
    public Long personCount;

    /**
     * 关联园圈
     */
    public long ownerOrganizeGroupResultId;

    /***
     *  人员在主组的状态 1:离开
     */
    public Long leaveTime;

    /**
     * 是否加入组
     */
    public String inGroup = "0";

}

package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Description : 事务
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MatterResult {
    /**
     * createTime is a primitive long, so a missing value reads as 0, not null.
     */
    public int id;

    /**
     * 标题
     */
    public String title;

    /**
     * 内容
     */
    public String content;

    /**
     * 创建时间
     */
    public long createTime;

    /**
     * 事务类型
     */
    public String matterType;

    /**
     * 事务状态 1 work 2 pass 3 reject
     */
    public int matterStatus;

    /**
     * 图片加密字段
     */
    public String imgUrls;

}

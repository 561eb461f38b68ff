package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Description : 园圈验证
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupPersonVerifyResult extends Result {
    /// 主键
    public long id;
    /// 人员id
    public long personId;
    /// 人员名称
    public String personName;
    /// 人员头像
    public String personAvatarURL;
    /// 园圈id
    public long groupId;
    /// 园圈名称
    public String groupName;
    /// 验证状态
    public String verifyState;

}

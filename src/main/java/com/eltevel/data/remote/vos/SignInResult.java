/*
 * Check-in record that Result resolves under the name "CheckInResult". The ids and coordinates are
 * boxed types, so they stay null when the server omits them.
 */
package com.eltevel.data.remote.vos;

import java.io.Serializable;

/**
 * 签到
 *
 */
public class SignInResult extends Result implements Serializable {

    public long id;

    public Long personId;//人员ID

    public Long createTime;

    public String bookName;

    public String groupName;

    public String type;

    public String address;

    public Double latitude;//纬度

    public Double longitude;//经度

    public Double altitude;//高度

    public String memo;

    public String photoURL;//拍照签到图片地址

    public String personName;
}

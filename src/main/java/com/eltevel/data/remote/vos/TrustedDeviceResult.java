/*
 * Record of a device trusted for login, and it can also be Java-serialized. isOpen is a string, so
 * compare it with "1" or "2" rather than as a number.
 */
package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TrustedDeviceResult extends Result implements Serializable {
    /// 主键
    public long id;
    /// 上一次登录的时间
    public long lastLoginTime;
    /// 设备的名称(例如:Xiaomi)
    public String deviceName;
    /// 设备TOKEN码
    public String deviceToken;

    /// 是否开启免短信登录(1开启/2关闭)

    public String isOpen;
}

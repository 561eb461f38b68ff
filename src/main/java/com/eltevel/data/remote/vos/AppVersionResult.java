/*
 * Holds the latest app version's fields as strings; unknown JSON properties are ignored when
 * reading.
 */
package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 最新安装包版本
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppVersionResult {

    public String versionCode;

    public String isForcedUpdate;//"true" 强制更新

    public String updateIntro;//更新说明

    public String downloadUrl;
}

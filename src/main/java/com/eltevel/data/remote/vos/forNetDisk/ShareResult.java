/*
 * Jackson-bound share reply adding url, password and shareId to the inherited stat and errText.
 */
package com.eltevel.data.remote.vos.forNetDisk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ShareResult extends NetDiskResult {
    public String url;
    public String password;
    public String shareId;
}

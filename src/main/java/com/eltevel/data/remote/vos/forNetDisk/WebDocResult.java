/*
 * Jackson-bound reply adding url and subfix strings to the common stat and errText fields.
 */
package com.eltevel.data.remote.vos.forNetDisk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WebDocResult extends NetDiskResult {

    public String url;
    public String subfix;
}

/*
 * Common base for the disk replies, holding the stat and errText fields that every subclass here
 * inherits.
 */
package com.eltevel.data.remote.vos.forNetDisk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NetDiskResult {
    public String stat;
    public String errText;
}

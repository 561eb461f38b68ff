/*
 * Jackson-bound pair of addr and cid strings, listed in RequestUploadResult.nodes; unknown keys
 * are ignored.
 */
package com.eltevel.data.remote.vos.forNetDisk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Node {
    public String addr;
    public String cid;
}

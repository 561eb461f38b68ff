/*
 * Jackson-bound reply with a fileUploadId, the same field CommitUploadRequestVo later sends, and a
 * list of Node entries.
 */
package com.eltevel.data.remote.vos.forNetDisk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestUploadResult extends NetDiskResult {
    public String fileUploadId;
    public List<Node> nodes;
}

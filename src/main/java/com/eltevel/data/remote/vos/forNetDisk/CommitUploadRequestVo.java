/*
 * Request body carrying a token, a fileUploadId (the field RequestUploadResult returns), the
 * partCommitIds collected from FormUploadResult replies, and the target parent, name and size.
 */
package com.eltevel.data.remote.vos.forNetDisk;

import java.util.List;

public class CommitUploadRequestVo {
    public String token;
    public String fileUploadId;
    public List<String> partCommitIds;
    public long parent;
    public String name;
    public long size;

    /**
     * The partCommitIds list is stored by reference, so later changes to the caller's list show up
     * here.
     */
    public CommitUploadRequestVo(String token, String fileUploadId, List<String> partCommitIds, long parent, String name, long size) {
        this.token = token;
        this.fileUploadId = fileUploadId;
        this.partCommitIds = partCommitIds;
        this.parent = parent;
        this.name = name;
        this.size = size;
    }
}

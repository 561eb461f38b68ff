/*
 * Request body that sends a token, gid and fid together with an auth object built from an integer
 * type.
 */
package com.eltevel.data.remote.vos.forNetDisk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ShareRequestVo {
    public String token;
    public long gid;
    public long fid;
    public AuthVo auth;

    /**
     * Wraps the plain int type in a new AuthVo so it serializes as a nested auth object, not a
     * top-level field.
     */
    public ShareRequestVo(String token, long gid, long fid,int type) {
        this.token = token;
        this.gid = gid;
        this.fid = fid;
        this.auth=new AuthVo(type);
    }


}

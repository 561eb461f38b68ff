/*
 * Request fragment holding one integer type, nested as the auth object inside ShareRequestVo.
 */
package com.eltevel.data.remote.vos.forNetDisk;

public class AuthVo {
    public int type;

    public AuthVo(int type) {
        this.type = type;
    }
}

/*
 * Jackson-bound reply whose only added field is the token string.
 */
package com.eltevel.data.remote.vos.forNetDisk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenResult extends NetDiskResult {
    public String token;
}

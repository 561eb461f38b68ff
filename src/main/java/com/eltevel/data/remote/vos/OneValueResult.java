/*
 * Wraps a single string value from a reply, and any other properties are dropped.
 */
package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Description : 单个value值
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OneValueResult {
    public String value;

}

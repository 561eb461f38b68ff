/*
 * Matter type with a numeric id, a display name and a code, read from JSON with unknown keys
 * ignored.
 */
package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Description : 事务类型
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MatterTypeResult {
    public long id;

    /**
     * 事务类型名
     */
    public String name;

    /**
     * 事务类型编码
     */
    public String code;


}

package com.eltevel.wechat.db.models;

import com.eltevel.common.database.annotate.Id;
import com.eltevel.common.database.annotate.Table;

/**
 * Stored in the GlobalSetting table: one name/value pair per row (ossUrl, netDiscUrl, aesSecret ...).
 */
@Table(name = "GlobalSetting")
public class GlobalSetting {

    // 设置id
    @Id
    private String id;
    // 设置名
    private String name;
    // 设置值
    private String value;
    // 描述
    private String description;
    // 最后更新时间
    private long lut;
    // 删除位
    private String deleted;

    public GlobalSetting() {
    }

    public GlobalSetting(String id, String name, String value, String description, long lut, String deleted) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.description = description;
        this.lut = lut;
        this.deleted = deleted;
    }

    public long getLut() {
        return lut;
    }
}

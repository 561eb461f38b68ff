/*
 * Serializable pair of a data string and its dataType tag. The no-argument constructor lets
 * Jackson build it, and unknown JSON properties are skipped.
 */
package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * 消息数据(如 106 @消息的被@人员)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonData implements Serializable {

    public String data;

    public String dataType;

    public JsonData() {
    }

    public JsonData(String data, String dataType) {
        this.data = data;
        this.dataType = dataType;
    }
}

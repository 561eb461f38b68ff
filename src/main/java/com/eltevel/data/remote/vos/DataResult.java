/*
 * Polymorphic base for the data part of a message. Jackson reads the "@class" property and builds
 * the subtype whose name matches it.
 */
package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * 消息中data部分
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY ,
        use =  JsonTypeInfo.Id.NAME,
        property = "@class")

@JsonSubTypes({
        // A new payload type needs an entry here whose name matches exactly what arrives in
        // "@class".
        @JsonSubTypes.Type(name = "Conference",value = ConferenceDataResult.class),
        @JsonSubTypes.Type(name = "RemindText",value = RemindTextDataResult.class)
        })
public class DataResult {
}

/*
 * Pairs a record id with the id it targets, both kept as strings, and ignores unknown JSON keys.
 */
package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionResult {
    public String id;
    public String targetId;    //目标id
    public CollectionResult() {}
}

/*
 * Jackson-bound directory listing reply that adds total, dirRight and FileResult rows to the
 * inherited stat and errText.
 */
package com.eltevel.data.remote.vos.forNetDisk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DirectoryResult extends NetDiskResult {
    public int total;
    public int dirRight;
    public List<FileResult> rows;
}

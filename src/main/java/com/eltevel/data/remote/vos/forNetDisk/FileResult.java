/*
 * Jackson-bound record of one disk entry, used as a row of DirectoryResult; unknown keys are
 * skipped, and absent numbers stay 0.
 */
package com.eltevel.data.remote.vos.forNetDisk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileResult extends NetDiskResult {
    public long fid;
    public long parent;
    public long size;
    public String name;
    public String creator;
    public String editor;
    public int attr;
    /**
     * The underscored names match their JSON keys exactly, since Jackson binds public fields by
     * name.
     */
    public long c_ctime;
    public long c_mtime;
    public long c_atime;
}

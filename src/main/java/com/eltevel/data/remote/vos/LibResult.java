/*
 * Describes one storage library returned by the server, and Result resolves it when "@class" is
 * "LibResult". Unlike most sibling classes its fields are private, so Jackson reads and writes
 * them through the getters and setters. Their snake_case names give JSON keys such as lib_id and
 * size_org_use. Sizes and counts are kept as strings, so a caller must parse them before doing any
 * arithmetic.
 */
package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LibResult extends Result {
    private int lib_id;
    private String lib_name;
    private String lib_desc;
    private String lib_logo_url;
    /**
     * Total and used size are both strings, and this class fixes no unit for them.
     */
    private String size_org_total;
    private String size_org_use;
    /**
     * File and folder counts are strings too. For example, "12" must be parsed before it can be
     * compared with another count.
     */
    private String file_count;
    private String dir_count;
    private String mount_id;

    /**
     * 传入库的id，名称，描述，LOGOURL，所占存储空间大小，已占用存储空间大小，库里文件数量，库里文件夹的数量,挂载点ID
     */
    public LibResult(int lib_id, String lib_name, String lib_desc, String lib_logo_url, String size_org_total,
                     String size_org_use, String file_count, String dir_count, String mount_id) {
        // Arguments are stored in the same order as the fields are declared. Passing the sizes or
        // counts in swapped positions still compiles, because they are all strings.
        this.lib_id = lib_id;
        this.lib_name = lib_name;
        this.lib_desc = lib_desc;
        this.lib_logo_url = lib_logo_url;
        this.size_org_total = size_org_total;
        this.size_org_use = size_org_use;
        this.file_count = file_count;
        this.dir_count = dir_count;
        this.mount_id = mount_id;
    }

    /**
     * Jackson needs this empty constructor: it builds the object first and then calls the setters.
     */
    public LibResult() {
    }

    /**
     * The JSON name comes from the accessor: getLib_id becomes lib_id. Renaming a getter or setter
     * changes the key Jackson expects.
     */
    public int getLib_id() {
        return lib_id;
    }

    public void setLib_id(int lib_id) {
        this.lib_id = lib_id;
    }

    public String getLib_name() {
        return lib_name;
    }

    public void setLib_name(String lib_name) {
        this.lib_name = lib_name;
    }

    public String getLib_desc() {
        return lib_desc;
    }

    public void setLib_desc(String lib_desc) {
        this.lib_desc = lib_desc;
    }

    public String getLib_logo_url() {
        return lib_logo_url;
    }

    public void setLib_logo_url(String lib_logo_url) {
        this.lib_logo_url = lib_logo_url;
    }

    public String getSize_org_total() {
        return size_org_total;
    }

    public void setSize_org_total(String size_org_total) {
        this.size_org_total = size_org_total;
    }

    public String getSize_org_use() {
        return size_org_use;
    }

    public void setSize_org_use(String size_org_use) {
        this.size_org_use = size_org_use;
    }

    public String getFile_count() {
        return file_count;
    }

    public void setFile_count(String file_count) {
        this.file_count = file_count;
    }

    public String getDir_count() {
        return dir_count;
    }

    public void setDir_count(String dir_count) {
        this.dir_count = dir_count;
    }

    public String getMount_id() {
        return mount_id;
    }

    public void setMount_id(String mount_id) {
        this.mount_id = mount_id;
    }
}

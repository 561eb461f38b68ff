/*
 * Jackson-bound reply to a form upload, extending NetDiskResult with part commit ids and the final
 * name and size.
 */
package com.eltevel.data.remote.vos.forNetDisk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormUploadResult extends NetDiskResult {
    //当分片上传时，每传完一个分片需要记录该返回参数
    public List<String> partCommitIds;

    //下面这些属性会在最后一个分片上传的时候请求返回
    public String name;
    public long size;
}

/*
 * Serializable message attachment that Jackson reads and writes; each field is left out of output
 * while null, and unknown incoming keys are dropped. Three constructors fill different subsets:
 * the full text and file set, type with url and duration, or type with url, width, height and
 * original. MessageVO holds a list of these.
 */
package com.eltevel.data.remote.vos.forXMPP;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AttachmentVO implements Serializable {
    /**
     * {
     * "title":"",附件名称
     * "name":"",文件名称
     * "content": "", 正文
     * "type":"",附件的类型。“image”为图片   ,schedule  作业   ,notice  通知
     * "url":"",附件的url。图片时为图片文件,目前只是图片
     * "duration": 15, 作业完成时间
     * "fileId": 39,云盘文件ID
     * "data":""  当是作业类型: 携带作业id，通知则为homeworkId
     * }
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String title;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String name;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String content;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String type;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String url;
    /**
     * Boxed Long and Float fields can stay null and so be omitted from JSON, unlike a primitive.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Long duration;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String fileId;
    /**
     * This annotation applies to data below despite the blank line in between.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)

    public String data;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String dataType;


    /**
     * 图片需要宽高
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Float width;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Float height;
    /**
     * @hide 0是缩略图, 1是原图
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public int original;

    /**
     * No-arg constructor lets Jackson create the object before filling its fields.
     */
    public AttachmentVO() {
    }


    public AttachmentVO(String title, String name, String content, String type, String url, Long duration, String fileId, String data, String dataType) {
        this.title = title;
        this.name = name;
        this.content = content;
        this.type = type;
        this.url = url;
        this.duration = duration;
        this.fileId = fileId;
        this.data = data;
        this.dataType = dataType;
    }

    /**
     * Every other field stays null and is omitted, so the JSON holds type, url, duration and
     * original as 0.
     */
    public AttachmentVO(String type, String url, Long duration) {
        this.type = type;
        this.url = url;
        this.duration = duration;
    }

    /**
     * For an image, e.g. type "image" with width 640f, height 480f and original 0, the JSON
     * carries those plus url; title, name and the rest are omitted.
     */
    public AttachmentVO(String type, String url, Float width, Float height, int original) {
        this.type = type;
        this.url = url;
        this.width = width;
        this.height = height;
        this.original = original;
    }
}

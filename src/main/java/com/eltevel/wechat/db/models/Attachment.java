/*
 * Holds one message attachment row; each constructor fills only the fields of one attachment kind
 * and leaves the rest null or zero. Rows are tied to their message through messageId. equals and
 * hashCode compare the id alone, so two objects with the same id count as one attachment whatever
 * their other fields hold.
 */
package com.eltevel.wechat.db.models;

import com.eltevel.common.database.annotate.Id;
import com.eltevel.common.database.annotate.Table;

import java.io.Serializable;

/**
 * Stored in the Attachment table, joined to Message by messageId (the local Message id as text).
 * attachmentType: 1 语音, 2 图片/预览, 3 链接, 4 文件, 5 @数据. Identity is the auto-increment id.
 */
@Table(name = "Attachment")
public class Attachment implements Serializable {

    // 自增型附件id
    @Id
    private int id;
    // 标题
    private String title;
    // 名称(文件名)
    private String name;
    // 内容
    private String content;
    // 附件类型
    private String attachmentType;
    // 网络地址
    private String url;
    // 语音时长(毫秒)
    private Long duration;
    // 网盘文件id
    private long fid;
    // 本地路径
    private String localPath;
    // 所属消息的本地id
    private String messageId;
    // 宽
    private Float width;
    // 高
    private Float height;
    // 0 缩略图 1 原图
    private int original;
    // 数据(如被@人员id)
    private String data;
    // 数据类型
    private String dataType;

    /**
     * Leaves every field at its default, so id and fid are 0 and all object fields, including
     * duration, width and height, are null.
     */
    public Attachment() {
    }

    /**
     * Full constructor for a new attachment: sets every field except id, which stays 0, and
     * localPath, which stays null.
     */
    public Attachment(String title, String name, String content, String attachmentType, String url, Long duration, long fid, String messageId, Float width, Float height, int original, String data, String dataType) {
        this.title = title;
        this.name = name;
        this.content = content;
        this.attachmentType = attachmentType;
        this.url = url;
        this.duration = duration;
        this.fid = fid;
        this.messageId = messageId;
        this.width = width;
        this.height = height;
        this.original = original;
        this.data = data;
        this.dataType = dataType;
    }

    /**
     * The only constructor that takes an id, for rebuilding an attachment that already has one; it
     * sets no title, content, duration or fid.
     */
    public Attachment(int id, String name, String attachmentType, String localPath, String url, Float width, Float height, int original, String messageId) {
        this.id = id;
        this.name = name;
        this.attachmentType = attachmentType;
        this.localPath = localPath;
        this.url = url;
        this.width = width;
        this.height = height;
        this.original = original;
        this.messageId = messageId;
    }

    /**
     * 表情作为图片发送
     */
    public Attachment(String title, String attachmentType, String url, Float width, Float height, String messageId) {
        // This constructor and the local-picture one differ in arity: six arguments with a url
        // here, seven with a localPath and an original flag there.
        this.title = title;
        this.attachmentType = attachmentType;
        this.url = url;
        this.width = width;
        this.height = height;
        this.messageId = messageId;
    }

    /**
     * 本地图片
     */
    public Attachment(String title, String attachmentType, String localPath, Float width, Float height, int original, String messageId) {
        this.title = title;
        this.attachmentType = attachmentType;
        this.localPath = localPath;
        this.width = width;
        this.height = height;
        this.original = original;
        this.messageId = messageId;
    }

    /**
     * @数据
     */
    public Attachment(String attachmentType, String data, String dataType, String messageId) {
        // Java picks between this and the voice constructor by the type of the third argument: a
        // String dataType lands here and a Long duration lands in the voice one. A bare null in
        // that place does not compile, because both constructors match.
        this.attachmentType = attachmentType;
        this.data = data;
        this.dataType = dataType;
        this.messageId = messageId;
    }

    /**
     * 语音
     */
    public Attachment(String attachmentType, String url, Long duration, String messageId) {
        this.attachmentType = attachmentType;
        this.url = url;
        this.duration = duration;
        this.messageId = messageId;
    }

    /**
     * 预览(文件分享、应用分享)
     */
    public Attachment(String title, String content, String attachmentType, String url, String messageId, Float width, Float height) {
        // fid stays 0 and duration null here, as in every constructor that does not take them.
        this.title = title;
        this.content = content;
        this.attachmentType = attachmentType;
        this.url = url;
        this.messageId = messageId;
        this.width = width;
        this.height = height;
    }

    /**
     * 网盘文件：文件名、地址、网盘文件id
     */
    public Attachment(String attachmentType, String name, String url, String messageId, long fid) {
        // Differs from the link constructor by the name and the trailing long fid; besides the
        // full constructor, this is the only one that sets fid.
        this.attachmentType = attachmentType;
        this.name = name;
        this.url = url;
        this.messageId = messageId;
        this.fid = fid;
    }

    /**
     * 链接
     */
    public Attachment(String attachmentType, String url, String messageId) {
        this.attachmentType = attachmentType;
        this.url = url;
        this.messageId = messageId;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getDuration() {
        // Milliseconds; null for any attachment not built by the voice or full constructor, unless
        // set later.
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public long getFid() {
        // 0 unless the attachment came from the full or the network-disk constructor.
        return fid;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getMessageId() {
        return messageId;
    }

    public Float getWidth() {
        return width;
    }

    public void setWidth(Float width) {
        this.width = width;
    }

    public Float getHeight() {
        return height;
    }

    public void setHeight(Float height) {
        this.height = height;
    }

    public int getOriginal() {
        return original;
    }

    public String getData() {
        return data;
    }

    public String getDataType() {
        return dataType;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the id is compared; null, or an object of any other class, is never equal.
        return obj instanceof Attachment && ((Attachment) obj).id == id;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, matching equals so that equal attachments hash alike.
        return id;
    }
}

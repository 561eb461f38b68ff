/*
 * Serializable chat message record that Jackson reads and writes, omitting null fields and
 * ignoring unknown keys. It holds ids, type, title and text, a JsonData payload, an AttachmentVO
 * list and an increments string. The constructors differ in whether messageId is set and whether
 * the attachment list exists: the two long ones start it empty, while the no-arg and (type,
 * sendTime) ones leave it null. So addAttachment only works once attachments has been assigned, by
 * a long constructor, by deserialization or by the caller.
 */
package com.eltevel.data.remote.vos.forXMPP;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.eltevel.data.remote.vos.JsonData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageVO implements Serializable {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Long messageId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Long senderId;

    /**
     * 接受者id | 群id
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Long conversationId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Long fromAppId;

    /**
     * 目前消息类型有 STU_NOTICE,TEA_SAY_TO_STUDENT,GROUP_SAY_TO_STUDENT_GROUP,BLACK_MONKEY_SAY_TO_STUDENT,SYSTEM,AIRPLANE_SAY_TO_STUDENT 6种
     * 分别是 圈子消息,老师消息,群消息,黑猫消息,系统消息,环信消息
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String type;

    /**
     * 消息标题,不为空时为title, content以附件形式添加
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String title;

    /**
     * 消息主要内容
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String content;

    /**
     * 消息唯一标识
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String randomId;

    /**
     * 发送时间 (时间戳，毫秒单位)
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Long sendTime;

    /**
     * 消息数据
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public JsonData jsonData;

    /**
     * 消息中携带的附件
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<AttachmentVO> attachments;

    /**
     * 发送消息增量
     * id1:cnt1,id2:cnt2
     * 分别是 圈子消息,老师消息,群消息,黑猫消息,系统消息,环信消息 6种
     * 例子：
     * "1:2"
     * "0:0,0:1,0:0,0:0,2:3,0:0"
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String increments;

    /**
     * Precondition: attachments must be non-null; after the no-arg or (type, sendTime) constructor
     * this throws NullPointerException.
     */
    public void addAttachment(AttachmentVO vo) {
        attachments.add(vo);
    }

    public MessageVO() {
    }

    /**
     * Takes sendTime as a primitive long, autoboxed into the Long field; messageId stays null and
     * is thus left out of JSON.
     */
    public MessageVO(Long senderId, Long conversationId, Long fromAppId, String type, String title, String content, String randomId, long sendTime, JsonData jsonData) {
        this.senderId = senderId;
        this.conversationId = conversationId;
        this.fromAppId = fromAppId;
        this.type = type;
        this.title = title;
        this.content = content;
        this.randomId = randomId;
        this.sendTime = sendTime;
        this.jsonData = jsonData;
        // An empty list lets addAttachment append at once, and serializes as an empty array rather
        // than being omitted.
        attachments = new ArrayList<>();
    }

    /**
     * Same as the constructor above but also sets messageId and accepts a Long sendTime that may
     * be null.
     */
    public MessageVO(Long messageId, Long senderId, Long conversationId, Long fromAppId, String type, String title, String content, String randomId, Long sendTime, JsonData jsonData) {
        this.messageId = messageId;
        this.senderId = senderId;
        this.conversationId = conversationId;
        this.fromAppId = fromAppId;
        this.type = type;
        this.title = title;
        this.content = content;
        this.randomId = randomId;
        this.sendTime = sendTime;
        this.jsonData = jsonData;
        attachments = new ArrayList<>();
    }

    /**
     * Minimal message with only type and sendTime; attachments stays null, so it is omitted from
     * JSON.
     */
    public MessageVO(String type, long sendTime) {
        this.type = type;
        this.sendTime = sendTime;
    }
}

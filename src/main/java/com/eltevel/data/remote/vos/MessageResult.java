package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.eltevel.data.remote.vos.forXMPP.AttachmentVO;

import java.util.List;

/**
 * 消息
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageResult extends Result {
    /**
     * Primitive ids and times read as 0 when absent from the JSON.
     */
    public long id;

    public String conversationId;//会话ID

    public int type;//消息类型 0 文本 1图片 2音频 3视频 4课件 5文件

    public long sendTime;//发送时间

    public long creatorId;//创建人id

    public long receiverId;//接收人id

    public String originId;//原始消息id

    /**
     * Null when the JSON has no attachs, so check before iterating.
     */
    public List<AttachmentVO> attachs;//附件信息

    public int coursewareType;//课件类型
}

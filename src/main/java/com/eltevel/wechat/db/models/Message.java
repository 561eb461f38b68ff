/*
 * Represents one chat message both as a row of the Message table and as a list item. For the list,
 * getItemType picks a view type from the message type and from whether the current user sent it.
 * The static create methods build outgoing messages: each reads the cached userId, takes a local
 * messageId from selectMessageId, sets type, time and the initial state "0", and saves the row
 * through SQLs before returning it. Received MessageVO objects are copied in by a constructor,
 * saved with their attachments by saveMessageWithAttachments, and turned back into a MessageVO by
 * toMessageVO.
 */
package com.eltevel.wechat.db.models;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eltevel.common.database.annotate.Id;
import com.eltevel.common.database.annotate.Property;
import com.eltevel.common.database.annotate.Table;
import com.eltevel.data.remote.vos.forXMPP.AttachmentVO;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;
import com.eltevel.wechat.app.MyApp;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Table(name = "Message")
public class Message implements Serializable, MultiItemEntity {

    // 自增型消息id
    @Id
    private int id;
    // 衍生类型消息id
    private String messageId;
    // 发送者id
    private String senderId;
    // 会话id
    private String conversationId;
    // 来自端ID
    private Long fromAppId;
    // 消息类型：101-文本，102-语音，103-图片，104-位置，105/107-链接，106-@消息，201-消息撤回，401-群申请
    private String type;
    // 消息标题
    private String title;
    // 消息内容
    private String content;
    // 随机数，防止重复 ,客户端生成UUID随机数
    private String randomId;
    // 发送时间
    private Long sendTime;
    // 消息状态
    private String state;
    // 是否已读
    @Property(defaultValue = "0")
    private String hasViewed;
    //json封装的数据(@消息时有值)
    private String jsonData;
    // 是否将该条消息远程收藏
    @Property(defaultValue = "0")
    private String isRemoteCollect;

    public Message() {
    }

    /**
     * Sets only id. Since equals and hashCode compare nothing else, an object built here equals
     * any Message with that id.
     */
    public Message(int id) {
        this.id = id;
    }

    /**
     * Generates randomId itself: a random UUID with its dashes removed, which leaves 32 hex
     * characters.
     */
    public Message(String messageId, String senderId, String conversationId, Long fromAppId, String type, String title, String content, Long sendTime, String state, String hasViewed, String jsonData) {
        this.messageId = messageId;
        this.senderId = senderId;
        this.conversationId = conversationId;
        this.fromAppId = fromAppId;
        this.type = type;
        this.title = title;
        this.content = content;
        this.randomId = UUID.randomUUID().toString().replace("-", "");
        this.sendTime = sendTime;
        this.state = state;
        this.hasViewed = hasViewed;
        this.jsonData = jsonData;
    }

    /**
     * Same as the constructor above but keeps the caller's randomId.
     */
    public Message(String messageId, String senderId, String conversationId, Long fromAppId, String type, String title, String content, String randomId, Long sendTime, String state, String hasViewed, String jsonData) {
        this.messageId = messageId;
        this.senderId = senderId;
        this.conversationId = conversationId;
        this.fromAppId = fromAppId;
        this.type = type;
        this.title = title;
        this.content = content;
        this.randomId = randomId;
        this.sendTime = sendTime;
        this.state = state;
        this.hasViewed = hasViewed;
        this.jsonData = jsonData;
    }

    /**
     * Copies the received fields, turning the three ids into strings by concatenation, and sets
     * state to "4". hasViewed, jsonData and the local id are not copied.
     */
    public Message(MessageVO message) {
        this.messageId = message.messageId + "";
        this.senderId = message.senderId + "";
        this.conversationId = message.conversationId + "";
        this.type = message.type;
        this.title = message.title;
        this.fromAppId = message.fromAppId;
        this.content = message.content;
        this.randomId = message.randomId;
        this.sendTime = message.sendTime;
        this.state = "4";
    }

    public static MessageVO toMessageVO(Message myMessage) {
        // messageId is sent as a number only when it is all digits, so a server id such as "12345"
        // becomes 12345. A local id like "12345.0001" contains a dot and is sent as 0, and so is a
        // null id, which concatenates to "null". senderId and conversationId are parsed without
        // such a check, so a non-numeric value throws NumberFormatException. jsonData is parsed
        // according to the message type.
        MessageVO message = new MessageVO(TextUtils.isDigitsOnly(myMessage.getMessageId() + "") ? Long.valueOf(myMessage.getMessageId()) : 0,
                Long.valueOf(myMessage.getSenderId()), Long.valueOf(myMessage.getConversationId()),
                myMessage.getFromAppId(), myMessage.getType(),
                myMessage.getTitle(),
                myMessage.getContent(), myMessage.getRandomId(), myMessage.getSendTime(),
                StringUtil.parseJsonData(myMessage.getJsonData(), myMessage.getType()));

        return message;
    }


    // 本地发送的消息id在会话最后一条消息id上递增 0.0001
    private static String selectMessageId(String conversationId) {
        // The conversation's reference message comes from SQLs; when it is missing or has no
        // messageId, the sequence starts at "0.0001".
        Message myMessage = SQLs.getAllMessages(conversationId);
        String lastId;
        if (myMessage != null && myMessage.getMessageId() != null) {
            // BigDecimal keeps the decimal step exact: "12345" becomes "12345.0001", and
            // "12345.0001" becomes "12345.0002". toPlainString keeps exponent notation out of the
            // stored id. A messageId that is not a decimal number throws NumberFormatException
            // here.
            BigDecimal lastMessageId = new BigDecimal(myMessage.getMessageId());
            lastMessageId = lastMessageId.add(new BigDecimal("0.0001"));
            lastId = lastMessageId.toPlainString();
        } else {
            lastId = "0.0001";
        }
        return lastId;
    }

    public static Message createTextSendMsg(String text, String conversationId) {
        // The sender is the current user's id read from Cache; fromAppId and title stay null.
        String sendId = Cache.getConstant(MyApp.instance, "userId");
        // Type 101 is text, and state and hasViewed both start at "0". The row is saved before the
        // message is returned.
        Message myMessage = new Message(selectMessageId(conversationId),
                sendId, conversationId, null,
                "101", null, text, System.currentTimeMillis(), "0", "0", null);
        SQLs.saveMessage(myMessage);
        return myMessage;
    }

    /**
     * Like createTextSendMsg but with type 106, and jsonData carries the mention data.
     */
    public static Message createAtTextSendMsg(String content, String conversationId, String jsonData) {
        String sendId = Cache.getConstant(MyApp.instance, "userId");
        Message myMessage = new Message(selectMessageId(conversationId),
                sendId, conversationId, null,
                "106", null, content, System.currentTimeMillis(), "0", "0", jsonData);
        SQLs.saveMessage(myMessage);
        return myMessage;
    }

    /**
     * Saves an image message (type 103) with null content; nothing here attaches the image.
     */
    public static Message createImgSendMsg(String conversationId) {
        String sendId = Cache.getConstant(MyApp.instance, "userId");
        Message myMessage = new Message(selectMessageId(conversationId),
                sendId, conversationId, null,
                "103", null, null, System.currentTimeMillis(), "0", "0", null);
        SQLs.saveMessage(myMessage);
        return myMessage;
    }

    /**
     * Same shape as createImgSendMsg, with type 102 for voice.
     */
    public static Message createVoiceSendMsg(String conversationId) {
        String sendId = Cache.getConstant(MyApp.instance, "userId");
        Message myMessage = new Message(selectMessageId(conversationId),
                sendId, conversationId, null,
                "102", null, null, System.currentTimeMillis(), "0", "0", null);
        SQLs.saveMessage(myMessage);
        return myMessage;
    }

    /**
     * Type 107 with the fixed title "文件分享"; the given title is stored as the content.
     */
    public static Message createFileShareSendMsg(String conversationId, String title) {
        String sendId = Cache.getConstant(MyApp.instance, "userId");
        Message myMessage = new Message(selectMessageId(conversationId),
                sendId, conversationId, null,
                "107", "文件分享", title, System.currentTimeMillis(), "0", "0", null);
        SQLs.saveMessage(myMessage);
        return myMessage;
    }

    /**
     * A null message counts as not sent by the user. Otherwise senderId is compared with the
     * cached userId, and a null on both sides counts as equal.
     */
    public static boolean isSendByme(Context context, Message myMessage) {
        if (myMessage == null) {
            return false;
        }
        String sendId = Cache.getConstant(context, "userId");
        return TextUtils.equals(sendId, myMessage.getSenderId());
    }

    /**
     * Turns an existing message into a revoke notice in place. It keeps its row and id but gets
     * type 201, the given text and state "1", and is written back with update. Returns null when
     * no message has that messageId.
     */
    public static Message createDrawMsg(String text, String messageId) {
        Message myMessage = SQLs.findMessageByMessageId(messageId);
        if (myMessage == null) {
            return null;
        }
        myMessage.setType("201");
        myMessage.setContent(text);
        myMessage.setState("1");

        DBManager.getInstance().update(myMessage);
        return myMessage;
    }


    /**
     * Attachments are saved only when saving item succeeds, and each one stores item.getId() as a
     * string, read after that save. An empty fileId becomes 0, while a non-numeric one throws
     * NumberFormatException.
     */
    public static void saveMessageWithAttachments(MessageVO vo, Message item) {
        if (DBManager.getInstance().saveBindId(item)) {
            if (vo.attachments != null && !vo.attachments.isEmpty()) {
                for (AttachmentVO attachVO : vo.attachments) {
                    Attachment attach = new Attachment(attachVO.title, attachVO.name, attachVO.content, attachVO.type, attachVO.url, attachVO.duration,
                            TextUtils.isEmpty(attachVO.fileId) ? 0L: Long.valueOf(attachVO.fileId), item.getId()+"", attachVO.width,
                            attachVO.height, attachVO.original, attachVO.data, attachVO.dataType);
                    DBManager.getInstance().saveBindId(attach);
                }
            }
        }

    }

    /**
     * Maps a type code to a label; 105 and 107 share the link label, and 106 or any unknown or
     * null type gives an empty string.
     */
    public static String typeToChinese(String type) {
        if ("101".equals(type)) return "文本";
        if ("102".equals(type)) return "[语音]";
        if ("103".equals(type)) return "[图片]";
        if ("104".equals(type)) return "位置";
        if ("105".equals(type)) return "[链接]";
        if ("107".equals(type)) return "[链接]";
        if ("201".equals(type)) return "消息撤回";
        if ("401".equals(type)) return "申请加入";
        return "";
    }

    public static Message createShareSendMsg(String conversationId, String json) {
        Message item = null;
        String sendId = Cache.getConstant(MyApp.instance, "userId");
        StringBuilder sb = new StringBuilder(json);
        // Inserts a "@class" property right after the first character, the opening brace of a JSON
        // object, so Jackson can resolve the type. For example, {"a":1} becomes
        // {"@class":"MessageVO","a":1}.
        sb.insert(1, "\"@class\":\"MessageVO\",");
        try {
            MessageVO vo = new ObjectMapper().readValue(sb.toString(), MessageVO.class);
            // The ids, randomId, state "4" and send time that the VO constructor set are replaced
            // below, so the message is recorded as a fresh local send.
            item = new Message(vo);
            item.setMessageId(Message.selectMessageId(conversationId));
            item.setRandomId(UUID.randomUUID().toString().replace("-", ""));
            item.setSenderId(sendId);
            item.setConversationId(conversationId);
            item.setState("0");
            item.setHasViewed("0");
            item.setSendTime(System.currentTimeMillis());

            SQLs.saveMessage(item);
            // The VO's attachments are copied and linked to item's id after the message row is
            // saved.
            if (vo.attachments != null && !vo.attachments.isEmpty()) {
                for (AttachmentVO attachVO : vo.attachments) {
                    Attachment attach = new Attachment(attachVO.title, attachVO.name, attachVO.content, attachVO.type, attachVO.url, attachVO.duration,
                            TextUtils.isEmpty(attachVO.fileId) ? 0L : Long.valueOf(attachVO.fileId), item.getId() + "", attachVO.width,
                            attachVO.height, attachVO.original, attachVO.data, attachVO.dataType);
                    DBManager.getInstance().saveBindId(attach);
                }
            }
        } catch (IOException e) {
            // When readValue fails, item is still null, so null is returned and nothing is saved.
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Parses the JSON into an AppShareMsg and saves a message whose shape depends on msgLink.
     */
    public static Message createAppShareSendMsg(String conversationId, String json) {
        Message item = null;
        String sendId = Cache.getConstant(MyApp.instance, "userId");
        try {
            AppShareMsg applicationShareMessage = new ObjectMapper().readValue(json, AppShareMsg.class);
            item = new Message();
            item.setMessageId(Message.selectMessageId(conversationId));
            item.setRandomId(UUID.randomUUID().toString().replace("-", ""));
            item.setSenderId(sendId);
            item.setConversationId(conversationId);
            item.setState("0");
            item.setHasViewed("0");
            item.setSendTime(System.currentTimeMillis());

            // Without a link, the share is stored as a plain text message (type 101) carrying the
            // title and content directly.
            if (TextUtils.isEmpty(applicationShareMessage.msgLink)) {
                item.setType("101");
                item.setTitle(applicationShareMessage.msgTitle);
                item.setContent(applicationShareMessage.msgContent);
                SQLs.saveMessage(item);
            } else {
                // With a link, the message becomes type 105 with no title or content of its own.
                // The row is saved first, and two attachments are then built from item.getId().
                // One is typed "2" and holds the title, content and avatar, with a null avatar
                // stored as an empty string. The other is typed "3" and holds the link.
                item.setType("105");
                SQLs.saveMessage(item);

                Attachment attachment2 = new Attachment(applicationShareMessage.msgTitle,applicationShareMessage.msgContent,
                        "2",applicationShareMessage.msgAvatar==null?"":applicationShareMessage.msgAvatar,item.getId()+"",null,null);
                DBManager.getInstance().saveBindId(attachment2);

                Attachment attachment = new Attachment("3", applicationShareMessage.msgLink, item.getId() + "");
                DBManager.getInstance().saveBindId(attachment);
            }
        } catch (IOException e) {
            // Returns null if the JSON cannot be read.
            e.printStackTrace();
        }
        return item;
    }


    /**
     * Returns up to two strings: all messageIds joined by commas, then all contents joined the
     * same way, in SparseArray key order. For example, two messages with ids "5" and "6" and
     * contents "a" and "b" give ["5,6", "a,b"]; an empty array gives an empty list.
     */
    public static List<String> getMessageIdsAndContents(SparseArray<Message> addList) {
        List<String> list = new ArrayList<>();
        StringBuffer ids = new StringBuffer();
        StringBuffer contents = new StringBuffer();

        for (int i = 0; i < addList.size(); i++) {
            // Each value is preceded by a comma, and substring(1) later drops the leading one.
            ids.append(",");
            ids.append(addList.valueAt(i).getMessageId());
            contents.append(",");
            contents.append(addList.valueAt(i).getContent());
        }
        if (ids.length() > 0) {
            list.add(ids.substring(1, ids.length()));
        }
        if (contents.length() > 0) {
            list.add(contents.substring(1, contents.length()));
        }
        return list;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public Long getFromAppId() {
        return fromAppId;
    }

    public void setFromAppId(Long fromAppId) {
        this.fromAppId = fromAppId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRandomId() {
        return randomId;
    }

    public void setRandomId(String randomId) {
        this.randomId = randomId;
    }

    public Long getSendTime() {
        return sendTime;
    }

    public void setSendTime(Long sendTime) {
        this.sendTime = sendTime;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public String getIsRemoteCollect() {
        return isRemoteCollect;
    }

    public void setIsRemoteCollect(String isRemoteCollect) {
        this.isRemoteCollect = isRemoteCollect;
    }

    public String getHasViewed() {
        return hasViewed;
    }

    public void setHasViewed(String hasViewed) {
        this.hasViewed = hasViewed;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Message) {
            // Compares only the database id, so two messages whose id was never set, both 0, are
            // equal.
            return ((Message) obj).id == this.id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses id directly, consistent with equals.
        return id;
    }

    @Override
    public int getItemType() {
        // Reads the cached userId on every call to decide whether the current user sent the
        // message.
        String sendId = Cache.getConstant(MyApp.instance, "userId");
        boolean isSendByMe = TextUtils.equals(senderId, sendId);
        // View types come in pairs, with the lower number for the user's own messages: image gives
        // 2 or 3, link types 105 and 107 give 4 or 5, and voice gives 6 or 7. Revoke and
        // join-request messages give 8 whoever sent them. Any other type, including text and 106,
        // gives 1 when sent by the user and 0 otherwise.
        if (type.equals("103")) {
            return isSendByMe ? 2 : 3;
        } else if (type.equals("105") || type.equals("107")) {
            return isSendByMe ? 4 : 5;
        } else if (type.equals("102")) {
            return isSendByMe ? 6 : 7;
        } else if (type.equals("201") || type.equals("401")) {
            return 8;
        } else {
            return isSendByMe ? 1 : 0;
        }
    }
}

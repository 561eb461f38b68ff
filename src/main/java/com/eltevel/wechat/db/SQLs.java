/*
 * Static query helpers run every read and write on conversations, messages, attachments,
 * collections, organizes, persons, global settings and emoji through the shared DBManager
 * instance, mostly by building SQL text or where-clauses by string concatenation. Most
 * caller-supplied values pass through quote before entering that text; a few integer message ids
 * are inserted directly. Rows marked deleted='1' or hidden through isVisible/visible='0' are
 * filtered out by most queries. Messages flagged isRemoteCollect='1' are left out of the unread
 * counts, latest-message lookups and state updates. saveMessage keeps a conversation's lastMsgTime
 * in step with its newest saved message, which the conversation lists then sort on after topIndex.
 */
package com.eltevel.wechat.db;

import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.eltevel.common.database.CursorHelper;
import com.eltevel.common.database.DbModel;
import com.eltevel.wechat.app.MyApp;
import com.eltevel.wechat.db.models.Attachment;
import com.eltevel.wechat.db.models.Collection;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Emoji;
import com.eltevel.wechat.db.models.GlobalSetting;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.db.models.Organize;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.db.models.Relation;
import com.eltevel.wechat.utils.Cache;

import java.util.ArrayList;
import java.util.List;

public class SQLs {

    /**
     * Turns any value into a single-quoted SQL string literal, doubling any embedded single quote,
     * so "it's" becomes 'it''s'. A null argument becomes the four-letter text 'null', which is why
     * lookups on the tree root elsewhere compare parentId against 'null'.
     */
    private static String quote(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Only builds the text; running it is up to the caller, and it yields one row per non-deleted
     * membership of the group.
     */
    public static String getGroupPersonCountSql(String groupId) {
        return "select * from Relation where groupId=" + quote(groupId)
                + " and deleted<>'1'";
    }

    /**
     * The DbModel column is read under the exact expression text used in the select, so the SQL
     * and the getInt key must change together. The system notification conversation (targetType
     * '4') is left out of the maximum.
     */
    public static int getMaxTopIndex() {
        DbModel dbModel = DBManager
                .getInstance()
                .findDbModelBySQL(
                        "select max(cast(topIndex as int)) from Conversation where targetType<>'4'");
        if (dbModel != null) {
            return dbModel.getInt("max(cast(topIndex as int))");
        } else {
            // Only reached when findDbModelBySQL returns null.
            return 0;
        }
    }

    /**
     * Besides hiding the conversation, moves its messages in state '4' (the state the unread
     * counters count) to state '5', so a hidden conversation no longer adds to the unread totals;
     * remotely collected messages are left untouched. The UPDATE is sent through findDbModelBySQL,
     * which is used here only to run the statement.
     */
    public static void setConversationInvisible(Conversation conversation) {
        conversation.setIsVisible("0");
        DBManager.getInstance().update(conversation);
        DBManager
                .getInstance()
                .findDbModelBySQL(
                        "update message set state='5' where conversationId ="
                                + quote(conversation.getId())
                                + " and isRemoteCollect<>'1' and state='4'");
    }

    /**
     * Only flips the flag; unlike setConversationInvisible it does not touch message states.
     */
    public static void setConversationVisible(Conversation conversation) {
        conversation.setIsVisible("1");
        DBManager.getInstance().update(conversation);
    }

    /**
     * 更新指定会话的topIndex,deleted,isVisible
     */
    public static void updateConversation(String targetId) {
        Conversation conversation = DBManager.getInstance().findById(targetId,
                Conversation.class);
        if (conversation.getDeleted().equals("1")) {
            conversation.setDeleted("0");
        }
        if (conversation.getIsVisible().equals("0")) {
            conversation.setIsVisible("1");
        }
        int topIndex = Integer.valueOf(conversation.getTopIndex());
        // Only a conversation already pinned (topIndex above 0) is raised to the current maximum;
        // an unpinned one with topIndex 0 stays 0. Example: topIndex 3 and a maximum of 7 gives 7,
        // while topIndex 7 with a maximum of 7 is left as it is. getMaxTopIndex runs its query
        // again on each call here.
        if (topIndex > 0 && topIndex < getMaxTopIndex()) {
            conversation.setTopIndex("" + getMaxTopIndex());
        }
        DBManager.getInstance().update(conversation);
    }

    public static void deleteMessage(int id) {
        // Removes the message row by primary key, then every attachment whose messageId text
        // equals that same id, so both tables stay consistent.
        DBManager.getInstance().deleteById(Message.class, id);
        DBManager.getInstance().deleteByWhere(Attachment.class,
                "messageId='" + id + "'");
    }

    public static void deleteCollection(String ID) {
        DBManager.getInstance().deleteByWhere(Collection.class, "id=" + quote(ID));
    }

    /**
     * Matches on targetId alone, including deleted rows and any collection type, and returns the
     * first row found.
     */
    public static Collection getCollectionByTargetId(String ID) {
        List<Collection> collctions = DBManager.getInstance()
                .findAllByWhere(Collection.class, "targetId=" + quote(ID));
        if (collctions.isEmpty())
            return null;
        else
            return collctions.get(0);
    }

    /**
     * Unlike getCollectionByTargetId, skips deleted rows. The limit returns at most one row, so
     * the last element of the list is that row.
     */
    public static Collection getCollection(String targetId) {
        List<Collection> collections = DBManager
                .getInstance()
                .findAllByWhere(
                        Collection.class,
                        "targetId=" + quote(targetId)
                                + " and deleted<>'1' limit 0,1");
        if (collections.isEmpty()) {
            return null;
        } else {
            return collections.get(collections.size() - 1);
        }
    }

    /**
     * Same as the one-argument form, but the collection must also match the given collectionType.
     */
    public static Collection getCollection(String targetId,
                                           String collectionType) {
        List<Collection> collections = DBManager.getInstance().findAllByWhere(
                Collection.class,
                "targetId=" + quote(targetId) + " and collectionType="
                        + quote(collectionType) + " and deleted<>'1' limit 0,1");
        if (collections.isEmpty()) {
            return null;
        } else {
            return collections.get(collections.size() - 1);
        }
    }

    /**
     * Deletes the conversation's message rows only; their attachment rows are not removed here,
     * unlike deleteMessage.
     */
    public static void clearMessage(String id) {
        DBManager.getInstance().deleteByWhere(Message.class,
                "conversationId=" + quote(id));
    }

    /**
     * targetType '1' narrows the match to conversations whose targetId is a person id; hidden and
     * deleted conversations are still returned.
     */
    public static Conversation getConversationByPersonId(String personId) {
        List<Conversation> conversations = DBManager
                .getInstance()
                .findAllByWhere(
                        Conversation.class,
                        "targetType='1' and targetId=" + quote(personId));
        if (conversations.isEmpty()) {
            return null;
        } else {
            return conversations.get(0);
        }
    }

    /**
     * Matches targetId whatever the targetType, returning the first row found.
     */
    public static Conversation getConversation(String id) {
        List<Conversation> conversations = DBManager.getInstance()
                .findAllByWhere(Conversation.class, "targetId=" + quote(id));
        if (conversations.isEmpty()) {
            return null;
        } else {
            return conversations.get(0);
        }
    }

    /**
     * Same lookup as getConversationByPersonId but for targetType '3'.
     */
    public static Conversation getConversationByWorkGroupId(String groupId) {
        List<Conversation> conversations = DBManager.getInstance()
                .findAllByWhere(
                        Conversation.class,
                        "targetType='3' and targetId=" + quote(groupId));
        if (conversations.isEmpty()) {
            return null;
        } else {
            return conversations.get(0);
        }
    }

    /**
     * Returns the single visible conversation of targetType '4', the type that getMaxTopIndex and
     * getCommonConversations leave out.
     */
    public static Conversation getSystemNotificationConversation() {
        List<Conversation> conversations = DBManager.getInstance()
                .findAllByWhere(
                        Conversation.class,
                        "isVisible<>'0' and targetType='4' limit 0,1");
        if (conversations.isEmpty()) {
            return null;
        } else {
            return conversations.get(0);
        }
    }

    /**
     * Lists visible conversations that have had at least one message, excluding targetTypes '4'
     * and '5'. Pinned ones come first by descending numeric topIndex, then newest lastMsgTime;
     * both columns hold text, hence the casts, without which '10' would sort below '9'.
     */
    public static List<Conversation> getCommonConversations() {
        return DBManager
                .getInstance()
                .findAllByWhere(
                        Conversation.class,
                        "lastMsgTime is not null and isVisible<>'0' and targetType<>'4'"
                                + " and targetType<>'5'"
                                + " order by cast(topIndex as int) desc,cast(lastMsgTime as integer) desc");
    }

    /**
     * The complement of getCommonConversations: only targetTypes '4' and '5', with the same
     * visibility rule and ordering.
     */
    public static List<Conversation> getSystemConversations() {
        return DBManager.getInstance().findAllByWhere(Conversation.class,
                "lastMsgTime is not null and isVisible<>'0' and "
                        + "targetType in('4','5')"
                        + " order by cast(topIndex as int) desc,cast(lastMsgTime as integer) desc");
    }

    /**
     * The select handed to getReadyCount picks state-'4' messages of visible targetType-'4'
     * conversations, skipping remotely collected ones.
     */
    public static int getUnReadSystemNotificationCount() {
        return DBManager
                .getInstance()
                .getReadyCount(
                        "select * from Message where conversationId in(select id from Conversation where targetType='4'"
                                + "and isVisible<>'0') and isRemoteCollect<>'1' and state='4'");
    }

    /**
     * Same unread rule as the system count, limited to this conversation's id; the conversation
     * must not be null.
     */
    public static int getUnreadMsgCntByConversation(Conversation conversation) {
        String sql = "select * from Message where conversationId ="
                + quote(conversation.getId()) + " and isRemoteCollect<>'1'"
                + " and state='4'";
        return DBManager.getInstance().getReadyCount(sql);
    }

    /**
     * Looks up by the conversation's own id, whereas getConversation matches targetId.
     */
    public static Conversation selectConversation(String id) {
        List<Conversation> conversations = DBManager.getInstance()
                .findAllByWhere(Conversation.class, "id=" + quote(id));
        if (conversations.isEmpty()) {
            return null;
        } else {
            return conversations.get(0);
        }
    }

    /**
     * Returns every attachment of the message, of any attachmentType, in whatever order the store
     * gives them.
     */
    public static List<Attachment> getAttachments(int messageId) {
        return DBManager.getInstance().findAllByWhere(Attachment.class,
                "messageId='" + messageId + "'");
    }

    /**
     * Each of the four typed getters below differs only in the attachmentType code it filters on;
     * the limit yields at most one row, so the last element is that row.
     */
    public static Attachment getImageAttachment(int messageId) {
        List<Attachment> attachments = DBManager
                .getInstance()
                .findAllByWhere(
                        Attachment.class,
                        "messageId=\"" + messageId
                                + "\" and attachmentType='2' limit 0,1");
        if (attachments.isEmpty())
            return null;
        else
            return attachments.get(attachments.size() - 1);
    }

    public static Attachment getVoiceAttachment(int messageId) {
        List<Attachment> attachments = DBManager
                .getInstance()
                .findAllByWhere(
                        Attachment.class,
                        "messageId=\"" + messageId
                                + "\" and attachmentType='1' limit 0,1");
        if (attachments.isEmpty())
            return null;
        else
            return attachments.get(attachments.size() - 1);
    }

    public static Attachment getLinkAttachment(int messageId) {
        List<Attachment> attachments = DBManager
                .getInstance()
                .findAllByWhere(
                        Attachment.class,
                        "messageId=\"" + messageId
                                + "\" and attachmentType='3' limit 0,1");
        if (attachments.isEmpty())
            return null;
        else
            return attachments.get(attachments.size() - 1);
    }

    public static Attachment getFileAttachment(int messageId) {
        List<Attachment> attachments = DBManager
                .getInstance()
                .findAllByWhere(
                        Attachment.class,
                        "messageId=\"" + messageId
                                + "\" and attachmentType='4' limit 0,1");
        if (attachments.isEmpty())
            return null;
        else
            return attachments.get(attachments.size() - 1);
    }

    /**
     * Looks the conversation up by the message's conversationId and, when found, stamps its
     * lastMsgTime with the message's sendTime, which getCommonConversations sorts on. If the
     * lookup finds nothing the message stays saved and true is still returned. Any exception from
     * saving or updating is swallowed and reported as false, so a message saved before a failed
     * conversation update still returns false.
     */
    public static boolean saveMessage(Message message) {
        try {
            boolean isSaveSucceed = DBManager.getInstance().saveBindId(message);
            if (isSaveSucceed) {
                Conversation conversation = DBManager
                        .getInstance()
                        .findById(message.getConversationId(),
                                Conversation.class);
                if (conversation != null) {
                    conversation.setLastMsgTime(message.getSendTime());
                    DBManager.getInstance().update(conversation);
                }
            }
            return isSaveSucceed;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Variant for callers that already hold the conversation, saving a lookup; the given object is
     * updated in place and must not be null, or the exception is caught and false is returned.
     */
    public static boolean saveMessage(Message message, Conversation conversation) {
        try {
            boolean isSaveSucceed = DBManager.getInstance().saveBindId(message);
            if (isSaveSucceed) {
                conversation.setLastMsgTime(message.getSendTime());
                DBManager.getInstance().update(conversation);
            }
            return isSaveSucceed;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Next unviewed voice message (type '102', state '5') with a strictly later sendTime, in the
     * same conversation. Messages sharing the same sendTime are not returned. Ties among later ones
     * are broken by messageId.
     */
    public static Message getNextUnReadVoiceMessage(Message message) {
        List<Message> listMessage = DBManager.getInstance().findAllByWhere(
                Message.class,
                "type='102'" + " and state='5'"
                        + " and conversationId=" + quote(message.getConversationId())
                        + " and hasViewed='0' and cast(sendTime as integer)>cast("
                        + quote(message.getSendTime()) + " as integer)"
                        + " order by cast (sendTime as integer) asc,"
                        + "cast (messageId as integer) asc limit 1");
        if (listMessage.isEmpty()) {
            return null;
        } else {
            return listMessage.get(0);
        }
    }

    /**
     * Each stored row is matched by one key only: rows without a randomId by messageId, rows with
     * one by randomId. Example: a message whose randomId is r1 is found by any stored row carrying
     * r1, while a stored row with no randomId is compared on messageId only.
     */
    public static boolean isMessageExist(Message message) {
        List<Message> listMessage = DBManager.getInstance().findAllByWhere(
                Message.class,
                "((randomId is null and messageId=" + quote(message.getMessageId())
                        + ")" + " or (randomId is not null and randomId="
                        + quote(message.getRandomId()) + "))");
        return !listMessage.isEmpty();
    }

    /**
     * Despite the plural name, returns only the newest message of the conversation, ordered by
     * numeric sendTime and then messageId, skipping type '402' and remotely collected rows; null
     * when there is none.
     */
    public static Message getAllMessages(String id) {
        List<Message> listMessage = DBManager
                .getInstance()
                .findAllByWhere(
                        Message.class,
                        "conversationId=" + quote(id) + " and type<>'402'"
                                + " and isRemoteCollect<>'1' order by cast (sendTime as integer) desc,cast (messageId as integer) desc limit 0,1");
        if (listMessage.isEmpty())
            return null;
        else
            return listMessage.get(listMessage.size() - 1);
    }

    /**
     * Collects ids of messages in the conversation sent by someone other than the current user
     * that are not yet viewed, leaving out types '402' and '102' and state '3', newest first. The
     * returned text comes straight from DBManager.getUnReadMessageIds.
     */
    public static String getUnViewedMessageIdsExcludeVoiceType(
            String currentUserId, String appTargetUserId) {
        String sql = "select messageId from message where conversationId="
                + quote(appTargetUserId) + " and senderId<>" + quote(currentUserId)
                + " and isRemoteCollect<>'1' and type<>'402' and type<>'102'"
                + " and " + "state<>'3'"
                + " and hasViewed='0'"
                + " order by cast (sendTime as integer) desc,cast (messageId as integer) desc";
        return DBManager.getInstance().getUnReadMessageIds(sql);
    }

    /**
     * Unlike the method above, selects by state '4' alone, without any sender or hasViewed filter.
     */
    public static String getUnReadMessageIds(String targetId) {
        String sql = "select messageId from message where conversationId="
                + quote(targetId)
                + " and isRemoteCollect<>'1' and type<>'402'"
                + " and state='4'"
                + " order by cast (sendTime as integer) desc,cast (messageId as integer) desc";
        return DBManager.getInstance().getUnReadMessageIds(sql);
    }

    /**
     * ids is comma-separated text; each piece is quoted, so "12,34" becomes the list '12','34'.
     * The leading comma written before each piece is removed by substring(1). An input of only
     * commas splits into no pieces, leaving the buffer empty, which the length check uses to skip
     * the statement.
     */
    public static void updateMessageState(String ids, String state) {
        if (TextUtils.isEmpty(ids))
            return;
        StringBuffer sb = new StringBuffer();
        for (String id : ids.split(",")) {
            sb.append("," + quote(id));
        }
        if (sb.length() > 0) {
            DBManager
                    .getInstance()
                    .findDbModelBySQL(
                            "update message set state="
                                    + quote(state)
                                    + " where messageId in ("
                                    + sb.substring(1, sb.length())
                                    + ") and isRemoteCollect<>'1'");
        }
    }

    /**
     * Uses the same id-list building as updateMessageState, but always writes hasViewed='1'
     * together with state '5'.
     */
    public static void viewMessages(String ids) {
        if (TextUtils.isEmpty(ids))
            return;
        StringBuffer sb = new StringBuffer();
        for (String id : ids.split(",")) {
            sb.append("," + quote(id));
        }
        if (sb.length() > 0) {
            DBManager
                    .getInstance()
                    .findDbModelBySQL(
                            "update message set hasViewed='1', state='5'"
                                    + " where messageId in ("
                                    + sb.substring(1, sb.length())
                                    + ") and isRemoteCollect<>'1'");
        }
    }

    /**
     * Marks only the conversation's state-'4' messages, so messages already in other states keep
     * their state and hasViewed value.
     */
    public static void viewConversationMessages(String targetId) {
        if (TextUtils.isEmpty(targetId))
            return;
        DBManager
                .getInstance()
                .findDbModelBySQL(
                        "update message set hasViewed='1', state='5' where conversationId="
                                + quote(targetId) + " and state='4'"
                                + " and isRemoteCollect<>'1'");
    }

    /**
     * Sets state '2' on the user's own messages in the same conversation sent strictly before the
     * given message. Messages already in state '2' or '3' are skipped. Example: with sendTimes
     * 100, 200 and 300 and a message sent at 300, only the first two change.
     */
    public static void readSendedMessage(String userId, Message message) {
        DBManager
                .getInstance()
                .findDbModelBySQL(
                        "update message set state='2'"
                                + " where cast(sendTime as integer)<cast("
                                + quote(message.getSendTime())
                                + " as integer) and conversationId="
                                + quote(message.getConversationId())
                                + " and state<>'2'"
                                + " and state<>'3'"
                                + " and senderId=" + quote(userId)
                                + " and isRemoteCollect<>'1'");
    }

    /**
     * 查询全局配置设置内容
     */
    public static String getGlobalSettingValueByName(String name,
                                                     String defaultValue) {
        DBManager.getInstance().checkTableExist(GlobalSetting.class);
        String sql = "select value from GlobalSetting g where g.name=" + quote(name)
                + " and deleted<>'1'";
        DbModel dbModel = DBManager.getInstance().findDbModelBySQL(sql);
        if (dbModel != null) {
            return dbModel.getString("value");
        } else {
            return defaultValue;
        }
    }

    /**
     * Absent settings come back as the empty string rather than null.
     */
    public static String getGlobalSettingValueByName(String name) {
        return getGlobalSettingValueByName(name, "");
    }

    //获取所有的表情包
    public static List<String> getEmojiPacks() {
        // Pack names are de-duplicated by the query and ordered by their numeric packIndex; rows
        // whose pack is null or empty are dropped afterwards.
        List<DbModel> models = DBManager.getInstance().findDbModelListBySQL("select distinct pack from emoji where deleted='0' order by cast(packIndex as int) asc");
        List<String> packs = new ArrayList<>();
        for (DbModel model : models) {
            if (!TextUtils.isEmpty(model.getString("pack"))) {
                packs.add(model.getString("pack"));
            }
        }
        return packs;
    }

    /**
     * Exact match on the avatar column among non-deleted emoji rows.
     */
    public static boolean isCustomEmoji(String url) {
        List<Emoji> emojis = DBManager.getInstance().findAllByWhere(Emoji.class, "deleted='0' and avatar=" + quote(url));
        return !emojis.isEmpty();
    }

    /**
     * If several rows share a messageId, the one with the greatest numeric sendTime is returned;
     * limit keeps at most one, so the last element is that row.
     */
    public static Message findMessageByMessageId(String messageId) {
        List<Message> messages = DBManager
                .getInstance()
                .findAllByWhere(
                        Message.class,
                        "messageId=" + quote(messageId)
                                + " order by cast (sendTime as integer) desc limit 0,1");
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public static List<Attachment> getConversationImageAttachments(
            String conversationId) {
        // Joins each attachment to its message through Attachment.messageId = Message.id. The
        // three alternatives keep an attachment when at least one of url and localPath is set and
        // neither set value ends in '.gif'; a row with both null fails every branch because SQL
        // comparisons with NULL are never true. Results run oldest first.
        List<DbModel> models = DBManager
                .getInstance()
                .findDbModelListBySQL(
                        "SELECT Attachment.* FROM Attachment,Message WHERE Attachment.messageId=Message.id and Message.conversationId="
                                + quote(conversationId)
                                + " and ((Attachment.url not like '%.gif' and Attachment.localPath is null) or (Attachment.localPath not like '%.gif' and Attachment.url is null) or (Attachment.localPath not like '%.gif' and Attachment.url not like '%.gif'))"
                                + " and Message.type='103'"
                                + " and Message.isRemoteCollect<>'1'"
                                + " order by cast (Message.sendTime as integer) asc,"
                                + "cast (Message.messageId as integer) asc");

        List<Attachment> attachments = new ArrayList<Attachment>();
        for (DbModel model : models) {
            // The joined rows carry only Attachment columns, so each maps straight onto an
            // Attachment through CursorHelper.
            Attachment attachment = CursorHelper.dbModel2Entity(model,
                    Attachment.class);
            attachments.add(attachment);
        }
        return attachments;
    }

    /**
     * The tree's top node stores parentId as empty or as the text "null". An organize counts as
     * root-level when its parent is that top node, matching the set getAllRootOrganizes returns.
     */
    public static boolean isRootOrganize(Organize organize) {
        Organize parent = DBManager.getInstance().findById(
                organize.getParentId(), Organize.class);
        return TextUtils.isEmpty(parent.getParentId())
                || TextUtils.equals("null", parent.getParentId());
    }

    /**
     * Finds the top node by parentId='null' through the subquery, then lists its direct children
     * that are neither deleted nor hidden, ordered by numeric indexOrder.
     */
    public static List<Organize> getAllRootOrganizes() {
        return DBManager
                .getInstance()
                .findAllByWhere(
                        Organize.class,
                        "parentId=(select id from Organize where parentId='null' and deleted<>'1' limit 0,1) "
                                + "and deleted<>'1' and visible<>'0' order by cast(indexOrder as int) asc");
    }

    public static List<Organize> getAllDirectChildrenOrganize(String parentId) {
        return DBManager.getInstance().findAllByWhere(
                Organize.class,
                "parentId=" + quote(parentId)
                        + " and deleted<>'1' and visible<>'0' order by cast(indexOrder as int) asc");
    }

    /**
     * Recursive query: the seed is the organize with the given id itself, so it is always the
     * first member of the result. Each round adds children of rows already found, and only when
     * both child and parent have deleted='0'. Hidden organizes are not filtered. UNION drops
     * duplicate rows, which also ends the recursion if rows ever repeat.
     */
    public static List<Organize> getAllChildrenOrganize(String id) {
        StringBuffer sql = new StringBuffer();
        sql.append("with recursive down(id,name,avatarUrl,indexOrder,organizeType,parentId,deleted,lut,pinyin) as ");
        sql.append("( SELECT id,name,avatarUrl,indexOrder,organizeType,parentId,deleted,lut,pinyin FROM organize WHERE id="
                + quote(id) + " ");
        sql.append("UNION SELECT a.id,a.name,a.avatarUrl,a.indexOrder,a.organizeType,a.parentId,a.deleted,a.lut,a.pinyin FROM organize a,down b WHERE b.id = a.parentId and a.deleted='0' and b.deleted='0') SELECT * from down");
        List<Organize> list = new ArrayList<Organize>();
        List<DbModel> dbModelList = DBManager.getInstance()
                .findDbModelListBySQL(sql.toString());
        for (DbModel dbModel : dbModelList) {
            Organize organize = CursorHelper.dbModel2Entity(dbModel,
                    Organize.class);
            list.add(organize);
        }
        return list;
    }

    /**
     * Persons linked to the group through non-deleted Relation rows, skipping deleted or hidden
     * persons, ordered by the relation's numeric indexOrder.
     */
    public static List<Person> getAllChildrenPerson(String planId) {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT p.* FROM Person p,Relation r where p.id=r.userId and r.groupId="
                + quote(planId)
                + " and r.deleted<>'1' and p.deleted<>'1' and p.visible<>'0' "
                + "order by cast(r.indexOrder as int) asc");
        List<Person> list = new ArrayList<Person>();
        List<DbModel> dbModelList = DBManager.getInstance()
                .findDbModelListBySQL(sql.toString());
        for (DbModel dbModel : dbModelList) {
            Person organize = CursorHelper.dbModel2Entity(dbModel, Person.class);
            list.add(organize);
        }
        return list;
    }

    /**
     * Same unread rule as getUnReadSystemNotificationCount, widened to conversations of targetType
     * '4' or '5'.
     */
    public static int getUnReadSystemMsgCnt() {
        return DBManager
                .getInstance()
                .getReadyCount(
                        "select * from Message where conversationId in(select id from Conversation where (targetType='4'"
                                + " or "
                                + "targetType='5'"
                                + ") and isVisible<>'0') and isRemoteCollect<>'1' and state='4'"
                );
    }

    /**
     * Covers every visible conversation that has a lastMsgTime, system ones included, so it is not
     * the sum of the common and system lists.
     */
    public static int getUnreadMsgCnt() {
        return DBManager
                .getInstance()
                .getReadyCount(
                        "select * from Message where conversationId in(select id from Conversation where "
                                + "isVisible<>'0' and lastMsgTime is not null"
                                + ") and isRemoteCollect<>'1' "
                                + "and Message.state='4'"
                );
    }

    public static boolean hasUnReadAtMessage(String conversationId,
                                             String userId) {
        // checkTableExist makes sure the Attachment table exists before the join runs. Each
        // attachment of a type-'106' message still in state '4' in the conversation contributes
        // its data text.
        DBManager.getInstance().checkTableExist(Attachment.class);
        List<DbModel> dbModels = DBManager
                .getInstance()
                .findDbModelListBySQL(
                        "select a.data from Message m,Attachment a where m.id=a.messageId and m.conversationId="
                                + quote(conversationId)
                                + " and m.type='106'"
                                + " and m.state='4'");
        for (DbModel dbModel : dbModels) {
            String uidList = dbModel.getString("data");
            // The match is a plain substring test on the raw data text, not a parse of separate
            // ids.
            if (!TextUtils.isEmpty(uidList) && uidList.contains(userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any non-deleted Relation row linking the user to the group counts, whatever its role.
     */
    public static boolean isGroupMember(String currentUserId, String groupId) {
        List<Relation> relations = DBManager.getInstance().findAllByWhere(
                Relation.class,
                "userId=" + quote(currentUserId) + " and groupId=" + quote(groupId)
                        + " and deleted<>\'1\'");
        return !relations.isEmpty();
    }

    /**
     * Only a relation with role '3' counts here.
     */
    public static boolean isWorkGroupOwner(String userId, String groupId) {
        List<Relation> relations = DBManager
                .getInstance()
                .findAllByWhere(
                        Relation.class,
                        "userId=" + quote(userId)
                                + " and groupId="
                                + quote(groupId)
                                + " and role=\'3\'"
                                + " and deleted<>\'1\'");
        return !relations.isEmpty();
    }

    public static List<Organize> getMyOrganizeList(String userID,
                                                   boolean onlyOblique) {
        StringBuffer sb = new StringBuffer();
        // Lists the user's groups through Relation, leaving out the tree's top node (parentId
        // 'null'). With onlyOblique true, hidden organizes are also left out. Ordered by numeric
        // flag and then indexOrder, both descending.
        sb.append("SELECT o.* FROM Organize o,Relation r where o.id=r.groupId and r.userId="
                + quote(userID)
                + " and r.deleted<>'1' and o.parentId<>'null' and o.deleted<>'1'"
                + (onlyOblique ? " and o.visible<>'0'" : "")
                + " order by cast(r.flag as int) desc,cast(r.indexOrder as int) desc");
        List<Organize> organizes = new ArrayList<Organize>();
        List<DbModel> models = DBManager.getInstance().findDbModelListBySQL(
                sb.toString());
        for (DbModel dbModel : models) {
            Organize organize = CursorHelper.dbModel2Entity(dbModel,
                    Organize.class);
            organizes.add(organize);
        }
        return organizes;
    }

    /**
     * Uses the same join, filters and ordering as getMyOrganizeList but keeps only each relation's
     * jobNum. Empty values are skipped and the rest are joined with commas, e.g. "A1,B2"; no
     * usable value gives "".
     */
    public static String getJobPosition(String userID, boolean onlyOblique) {
        StringBuffer sb = new StringBuffer();
        List<DbModel> models = DBManager
                .getInstance()
                .findDbModelListBySQL(
                        "SELECT r.jobNum FROM Organize o,Relation r where o.id=r.groupId and r.userId="
                                + quote(userID)
                                + " and r.deleted<>'1' and o.parentId<>'null' and o.deleted<>'1'"
                                + (onlyOblique ? " and o.visible<>'0'" : "")
                                + " order by cast(r.flag as int) desc,cast(r.indexOrder as int) desc");
        for (DbModel dbModel : models) {
            if (!TextUtils.isEmpty(dbModel.getString("jobNum"))) {
                sb.append(",");
                sb.append(dbModel.getString("jobNum"));
            }
        }
        return sb.toString().length() > 0 ? sb.toString().substring(1) : "";
    }

    /**
     * Same join as getMyOrganizeList without the visibility option, so hidden organizes are
     * included; the names are joined with commas, and no usable name gives "".
     */
    public static String getMyOrganizeNames(String userID) {
        StringBuffer sb = new StringBuffer();
        List<DbModel> models = DBManager
                .getInstance()
                .findDbModelListBySQL(
                        "SELECT o.name FROM Organize o,Relation r where o.id=r.groupId and r.userId="
                                + quote(userID)
                                + " and r.deleted<>'1' and o.parentId<>'null' and o.deleted<>'1' order by cast(r.flag as int) desc,cast(r.indexOrder as int) desc");
        for (DbModel dbModel : models) {
            if (!TextUtils.isEmpty(dbModel.getString("name"))) {
                sb.append(",");
                sb.append(dbModel.getString("name"));
            }
        }
        if (sb.toString().length() > 0) {
            return sb.toString().substring(1);
        } else {
            return "";
        }
    }

    /**
     * The current user id comes from Cache under the key "userId"; any exception during the lookup
     * is caught and null is returned.
     */
    public static Person me() {
        try {
            String userId = Cache.getConstant(MyApp.instance, "userId");
            return DBManager.getInstance().findById(userId, Person.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取用户姓名，以“，”隔开的字符串
     */
    public static String getPersonNames(List<Person> persons) {
        String string = "";
        for (Person person : persons) {
            string += person.getName() + ",";
        }
        // Each name is followed by a comma and the final one is cut off, so Ann and Bo give
        // "Ann,Bo"; an empty list gives "".
        return string.length() > 0
                ? string.substring(0, string.length() - 1) : string;
    }

    /**
     * Numbers end with ";", the last one included, so two persons give "123;456;". A number
     * already contained anywhere in the text built so far is skipped, which removes repeated
     * numbers.
     */
    public static String getPhoneNumbers(List<Person> persons) {
        String string = "";
        for (Person person : persons) {
            if (person.getMobilePhone() != null && !string.contains(person.getMobilePhone())) {
                string += person.getMobilePhone() + ";";
            }
        }
        return string;
    }

    /**
     * 获取收藏的人
     */
    public static List<Person> getCollectedPersons() {
        // Persons whose id appears as the target of a non-deleted collection of type '101',
        // skipping deleted or hidden persons and ordered by pinyin.
        String where = "id in(select targetId from Collection where collectionType='101'"
                + " and deleted<>'1') and deleted<>'1' and visible<>'0' order by pinyin";
        return DBManager.getInstance().findAllByWhere(Person.class, where);
    }

    /**
     * 获取收藏的组织
     */
    public static List<Organize> getCollectedOrganizes() {
        // The subquery takes targets of non-deleted collections of any collectionType, so only ids
        // that also exist as organizes come back.
        String where = " id in (select targetId from Collection where deleted<>'1') and "
                + "deleted<>'1' and visible<>'0'";
        return DBManager.getInstance().findAllByWhere(Organize.class, where);
    }

    /**
     * 获取最新的系统消息
     */
    public static Message getLatestSystemMessage() {
        // Newest message across visible conversations of targetType '4' or '5', ordered by numeric
        // sendTime and then messageId; type '402' and remotely collected messages are left out.
        String where = "type<>'402'"
                + " and isRemoteCollect<>'1' and conversationId in"
                + " (select id from Conversation where (targetType='4' or "
                + "targetType='5') and isVisible<>'0') order by cast "
                + "(sendTime as integer)desc, cast (messageId as integer) desc limit 0,1";
        List<Message> listMessage = DBManager.getInstance().findAllByWhere(Message.class,
                where);
        return listMessage.isEmpty() ? null : listMessage.get(0);
    }

    /**
     * Uses the same filter as getLatestSystemMessage without ordering or limit, so it loads every
     * matching row just to check that one exists.
     */
    public static boolean hasSystemMessage() {
        String where = "type<>'402' and isRemoteCollect<>'1' and conversationId in "
                + "(select id from Conversation where (targetType='4' or "
                + "targetType='5') and isVisible<>'0')";
        List<Message> listMessage = DBManager.getInstance().findAllByWhere(Message.class,
                where);
        return !listMessage.isEmpty();
    }

    /**
     * 获取最新的消息
     */
    public static Message getLatestMessage(String targetId) {
        // Same newest-first rule as getAllMessages for one conversation, returning the first row
        // of the ordered result or null.
        String where = "conversationId="
                + quote(targetId)
                + " and type<>'402'"
                + " and isRemoteCollect<>'1' order by cast (sendTime as integer) desc, cast (messageId as integer) desc limit 0,1";
        List<Message> listMessage = DBManager.getInstance().findAllByWhere(
                Message.class, where);
        return listMessage.isEmpty() ? null : listMessage.get(0);
    }
}

/*
 * Describes one chat conversation in two ways: as a row of the Conversation table and as a
 * Parcelable that can pass between Android components. The table annotations give content, silent,
 * topIndex and isVisible default values. On the Java object those fields stay null unless a
 * constructor or setter fills them. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order, and a presence byte comes before the nullable lastMsgTime. Equality
 * and hashing look only at id, so two objects with the same id match whatever their other fields
 * hold.
 */
package com.eltevel.wechat.db.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.eltevel.common.database.annotate.Id;
import com.eltevel.common.database.annotate.Property;
import com.eltevel.common.database.annotate.Table;

@Table(name = "Conversation")
public class Conversation implements Parcelable {

    // 会话id
    @Id
    private String id;
    // 单聊目标的id或群id
    private String targetId;
    // 会话种类
    private String targetType;
    // 会话标题
    private String title;
    // 会话头像地址
    private String avatar;
    // 会话中用户在群里的角色 如：成员、管理员或群主
    public String character;
    // 最后一条消息的内容
    @Property(defaultValue = "默认主题")
    private String content;
    // 最后更新时间
    private long lut;
    // 删除位
    private String deleted;
    // 是否免打扰
    @Property(defaultValue = "0")
    private String silent;

    // 最后一条消息的时间
    private Long lastMsgTime;
    // 是否置顶
    @Property(defaultValue = "0")
    private String topIndex;
    // 是否在会话列表显示
    @Property(defaultValue = "1")
    private String isVisible;

    public Conversation() {
    }

    /**
     * Fills every column except lastMsgTime, topIndex and isVisible, which stay null on the
     * object.
     */
    public Conversation(String id, String targetId, String targetType, String title, String avatar, String character, String content, long lut, String deleted, String silent) {
        this.id = id;
        this.targetId = targetId;
        this.targetType = targetType;
        this.title = title;
        this.avatar = avatar;
        this.character = character;
        this.content = content;
        this.lut = lut;
        this.deleted = deleted;
        this.silent = silent;
    }

    /**
     * Leaves id null, so two objects built here are equal to each other and both hash to 0,
     * because TextUtils.equals treats two nulls as equal.
     */
    public Conversation(String title, String avatar, String targetType, String topIndex) {
        this.title = title;
        this.avatar = avatar;
        this.targetType = targetType;
        this.topIndex = topIndex;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public long getLut() {
        return lut;
    }

    public void setLut(long lut) {
        this.lut = lut;
    }

    public String getDeleted() {
        return deleted;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    /**
     * Boxed, unlike lut, so it can be null; the parcel code carries that null case explicitly.
     */
    public Long getLastMsgTime() {
        return lastMsgTime;
    }

    public void setLastMsgTime(Long lastMsgTime) {
        this.lastMsgTime = lastMsgTime;
    }

    public String getTopIndex() {
        return topIndex;
    }

    public void setTopIndex(String topIndex) {
        this.topIndex = topIndex;
    }

    public String getSilent() {
        return silent;
    }

    public void setSilent(String silent) {
        this.silent = silent;
    }

    public String getIsVisible() {
        return isVisible;
    }

    public void setIsVisible(String isVisible) {
        this.isVisible = isVisible;
    }

    /**
     * The character field has this getter but no setter; it is public, so callers can assign it
     * directly.
     */
    public String getCharacter() {
        return character;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Compares ids with TextUtils.equals, which is null-safe: a null id matches only another
        // null id.
        if (obj instanceof Conversation) {
            return TextUtils.equals(((Conversation) obj).getId(), this.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Kept in line with equals: equal ids give equal hashes, and a null id gives 0.
        return id == null ? 0 : id.hashCode();
    }

    /**
     * The write order is a contract with the Parcel constructor below. Adding, removing or
     * reordering a field here without the same change there shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.targetId);
        dest.writeString(this.targetType);
        dest.writeString(this.title);
        dest.writeString(this.avatar);
        dest.writeString(this.character);
        dest.writeString(this.content);
        dest.writeLong(this.lut);
        dest.writeString(this.deleted);
        dest.writeString(this.silent);
        // writeLong cannot carry null, so a byte of 0 marks a missing lastMsgTime and a byte of 1
        // means a long follows.
        if (this.lastMsgTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.lastMsgTime);
        }
        dest.writeString(this.topIndex);
        dest.writeString(this.isVisible);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. The byte read just before
     * lastMsgTime decides whether a long is read or the field is left null.
     */
    protected Conversation(Parcel in) {
        this.id = in.readString();
        this.targetId = in.readString();
        this.targetType = in.readString();
        this.title = in.readString();
        this.avatar = in.readString();
        this.character = in.readString();
        this.content = in.readString();
        this.lut = in.readLong();
        this.deleted = in.readString();
        this.silent = in.readString();
        if (in.readByte() == 0) {
            this.lastMsgTime = null;
        } else {
            this.lastMsgTime = in.readLong();
        }
        this.topIndex = in.readString();
        this.isVisible = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild Conversation objects from a parcel and
     * to create arrays of them.
     */
    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel source) {
            return new Conversation(source);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };
}

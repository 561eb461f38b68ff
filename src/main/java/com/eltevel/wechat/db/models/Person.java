/*
 * Holds one contact row and carries it between screens as a Parcelable. The full constructor
 * derives pinyin from the name through toPinyin, which Organize and WorkGroup reuse; the short
 * constructors leave it null. Parcel writing and the Parcel constructor move the same nineteen
 * values in the same order. Equality and hashing both go by id through TextUtils.
 */
package com.eltevel.wechat.db.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.eltevel.common.database.annotate.Id;
import com.eltevel.common.database.annotate.Table;
import com.eltevel.common.utils.PingYinUtil;

/**
 * Stored in the Person table. Identity is the string id alone, which both equals and hashCode
 * rely on. pinyin is derived from the name: full pinyin, first letters, then the name itself, so
 * "pinyin like" searches match all three.
 */
@Table(name = "Person")
public class Person implements Parcelable, MultiItemEntity {

    // 人员id
    @Id
    private String id;
    // 姓名
    private String name;
    // 姓名拼音(排序、搜索用)
    private String pinyin;
    // 头像地址
    private String avatarUrl;
    // 角色
    private String character;
    // 工号
    private String jobNum;
    // 性别
    private String sex;
    // 邮箱
    private String email;
    // 手机
    private String mobilePhone;
    // 办公电话
    private String workPhone;
    // 短号
    private String shortPhone;
    // 职务
    private String position;
    // 个性签名
    private String signature;
    // 删除位
    private String deleted;
    // 是否已安装客户端
    private String hasInstalled;
    // 最后更新时间
    private long lut;
    // 是否可见
    private String visible;
    // 部门
    private String office;
    // 是否静音
    private String isSilent;

    /**
     * Leaves every field null and lut 0, pinyin included.
     */
    public Person() {
    }

    /**
     * Sets only id and name; pinyin stays null here, not derived from name as in the full
     * constructor.
     */
    public Person(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public Person(String id, String name, String avatarUrl, String character, String jobNum, String sex, String email, String mobilePhone, String workPhone, String shortPhone, String position, String signature, String deleted, String hasInstalled, long lut, String visible, String office, String isSilent) {
        this.id = id;
        this.name = name;
        // Computed from the name argument at construction; name has no setter, so the two cannot
        // drift apart afterwards.
        this.pinyin = toPinyin(name);
        this.avatarUrl = avatarUrl;
        this.character = character;
        this.jobNum = jobNum;
        this.sex = sex;
        this.email = email;
        this.mobilePhone = mobilePhone;
        this.workPhone = workPhone;
        this.shortPhone = shortPhone;
        this.position = position;
        this.signature = signature;
        this.deleted = deleted;
        this.hasInstalled = hasInstalled;
        this.lut = lut;
        this.visible = visible;
        this.office = office;
        this.isSilent = isSilent;
    }

    /**
     * Also used by Organize and WorkGroup for their pinyin column.
     */
    static String toPinyin(String name) {
        // Builds three space-separated parts in order: full pinyin, then initials, then the raw
        // name, so a name N gives getPingYin(N) + " " + getFirstSpell(N) + " " + N. An empty or
        // null name yields "" without calling PingYinUtil.
        return TextUtils.isEmpty(name) ? "" : PingYinUtil.getPingYin(name) + " " + PingYinUtil.getFirstSpell(name) + " " + name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        this.character = character;
    }

    public String getJobNum() {
        return jobNum;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public String getShortPhone() {
        return shortPhone;
    }

    public void setShortPhone(String shortPhone) {
        this.shortPhone = shortPhone;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getDeleted() {
        return deleted;
    }

    public String getHasInstalled() {
        return hasInstalled;
    }

    public long getLut() {
        return lut;
    }

    /**
     * Row type in the pick list's search results.
     */
    @Override
    public int getItemType() {
        // Always 5; Organize returns 6 and WorkGroup 7, so the three kinds stay apart when one
        // list mixes them.
        return 5;// PickContactAdapter.TYPE_PERSON
    }

    public String getVisible() {
        return visible;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getIsSilent() {
        return isSilent;
    }

    public void setIsSilent(String isSilent) {
        this.isSilent = isSilent;
    }

    @Override
    public boolean equals(Object obj) {
        // TextUtils.equals treats two nulls as equal, so two persons without an id compare equal;
        // every other field, name included, is ignored.
        return obj instanceof Person && TextUtils.equals(((Person) obj).getId(), id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, in step with equals treating null ids as equal.
        return id == null ? 0 : id.hashCode();
    }

    /**
     * The write order must match the Person(Parcel) constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Eighteen strings and one long, with lut the only long, written between hasInstalled and
        // visible. Adding a field means adding it at the same position here and in Person(Parcel).
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.pinyin);
        dest.writeString(this.avatarUrl);
        dest.writeString(this.character);
        dest.writeString(this.jobNum);
        dest.writeString(this.sex);
        dest.writeString(this.email);
        dest.writeString(this.mobilePhone);
        dest.writeString(this.workPhone);
        dest.writeString(this.shortPhone);
        dest.writeString(this.position);
        dest.writeString(this.signature);
        dest.writeString(this.deleted);
        dest.writeString(this.hasInstalled);
        dest.writeLong(this.lut);
        dest.writeString(this.visible);
        dest.writeString(this.office);
        dest.writeString(this.isSilent);
    }

    /**
     * Reads back in write order; Parcel values carry no names, so reading one out of place shifts
     * every later field into the wrong member.
     */
    protected Person(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.pinyin = in.readString();
        this.avatarUrl = in.readString();
        this.character = in.readString();
        this.jobNum = in.readString();
        this.sex = in.readString();
        this.email = in.readString();
        this.mobilePhone = in.readString();
        this.workPhone = in.readString();
        this.shortPhone = in.readString();
        this.position = in.readString();
        this.signature = in.readString();
        this.deleted = in.readString();
        this.hasInstalled = in.readString();
        this.lut = in.readLong();
        this.visible = in.readString();
        this.office = in.readString();
        this.isSilent = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only strings and a long, with no file descriptors.
        return 0;
    }

    /**
     * Android looks up this public static field by the name CREATOR when unparceling, so it must
     * keep that name and type.
     */
    public static final Creator<Person> CREATOR = new Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel source) {
            // Delegates to the protected Parcel constructor, the only reader of the written
            // layout.
            return new Person(source);
        }

        @Override
        public Person[] newArray(int size) {
            // Only sizes the array; its slots start null.
            return new Person[size];
        }
    };
}

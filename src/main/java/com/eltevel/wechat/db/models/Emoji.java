/*
 * Describes one emoji as a row of the Emoji table, keyed by id, with its image location, name,
 * custom flag, update time and deleted flag. pack names the folder the emoji belongs to,
 * indexOrder orders emojis inside a pack, and packIndex orders the packs themselves. Width and
 * height are boxed Floats, so they can be unset.
 */
package com.eltevel.wechat.db.models;

import com.eltevel.common.database.annotate.Id;
import com.eltevel.common.database.annotate.Table;

@Table(name = "Emoji")
public class Emoji {

    // id
    @Id
    private String id;
    // 头像Url
    private String avatar;
    // 名称
    private String name;
    // 是否自定义图片
    private String isCustom;
    // 最后更新时间
    private long lut;
    // 删除标记位
    private String deleted;
    // 宽
    private Float width;
    // 高
    private Float height;
    //表情包文件夹名称
    private String pack;
    //表情包中的顺序
    private int indexOrder;
    //表情包的排序
    private int packIndex;


    /**
     * Leaves every field at its Java default; the setters fill it in.
     */
    public Emoji() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsCustom() {
        return isCustom;
    }

    public void setIsCustom(String isCustom) {
        this.isCustom = isCustom;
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
     * May return null when no width was set, so unboxing the result to a float needs a null check
     * first.
     */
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

    public String getPack() {
        return pack;
    }

    public void setPack(String pack) {
        this.pack = pack;
    }

    public int getIndexOrder() {
        return indexOrder;
    }

    public void setIndexOrder(int indexOrder) {
        this.indexOrder = indexOrder;
    }

    public int getPackIndex() {
        return packIndex;
    }

    public void setPackIndex(int packIndex) {
        this.packIndex = packIndex;
    }

    /**
     * Sets all eleven fields. The parameter order differs from the field order: name comes before
     * avatar, and pack comes before lut.
     */
    public Emoji(String id, String name, String avatar, String isCustom, String pack, long lut,
                 String deleted, Float width, Float height, int indexOrder, int packIndex) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.isCustom = isCustom;
        this.pack = pack;
        this.lut = lut;
        this.deleted = deleted;
        this.width = width;
        this.height = height;
        this.indexOrder = indexOrder;
        this.packIndex = packIndex;
    }

    /**
     * Sets only avatar; id stays null, lut and both orderings stay 0, and width and height stay
     * null.
     */
    public Emoji(String avatar) {
        this.avatar = avatar;
    }
}

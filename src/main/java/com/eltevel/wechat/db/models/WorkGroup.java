/*
 * Holds one chat group row, with its notice and who posted it, and serves as a row in a mixed
 * search list. The full constructor derives pinyin from the name through Person.toPinyin. equals
 * and hashCode go by id alone, so sets and list lookups treat rows with the same id as one group.
 */
package com.eltevel.wechat.db.models;

import android.text.TextUtils;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.eltevel.common.database.annotate.Id;
import com.eltevel.common.database.annotate.Table;

/**
 * Stored in the WorkGroup table. Identity is the string id alone.
 */
@Table(name = "WorkGroup")
public class WorkGroup implements MultiItemEntity {

    // 群组id
    @Id
    private String id;
    // 群名称
    private String name;
    // 群头像地址
    private String avatarUrl;
    // 删除位
    private String deleted;
    // 最后更新时间
    private long lut;
    // 名称拼音(搜索用)
    private String pinyin;
    // 群公告
    private String notice;
    // 公告时间
    private String noticeTime;
    // 公告发布人id
    private String noticerId;

    /**
     * Leaves pinyin null, as it is derived only in the full constructor.
     */
    public WorkGroup() {
    }

    public WorkGroup(String id, String name, String avatarUrl, String deleted, long lut, String notice, String noticeTime, String noticerId) {
        this.id = id;
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.deleted = deleted;
        this.lut = lut;
        this.notice = notice;
        this.noticeTime = noticeTime;
        this.noticerId = noticerId;
        // Derived from the name rather than passed in, so it matches the name given here.
        this.pinyin = Person.toPinyin(name);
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

    public String getNotice() {
        return notice;
    }

    public String getNoticeTime() {
        return noticeTime;
    }

    public String getNoticerId() {
        return noticerId;
    }

    public long getLut() {
        return lut;
    }

    /**
     * Row type in the pick list's search results.
     */
    @Override
    public int getItemType() {
        // Always 7, apart from Person's 5 and Organize's 6.
        return 7;// PickContactAdapter.TYPE_WORKGROUP
    }

    @Override
    public boolean equals(Object obj) {
        // TextUtils.equals makes two groups with null ids equal; no other field is compared.
        return obj instanceof WorkGroup && TextUtils.equals(((WorkGroup) obj).getId(), id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, consistent with equals.
        return id == null ? 0 : id.hashCode();
    }
}

/*
 * Holds the incremental-update lists parsed from a JSON response, one public List<Update> per
 * update kind. A kind missing from the response leaves its list null, and unknown properties are
 * skipped.
 */
package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * 增量更新数据：list 后的数字即增量类型(1 组织、2 群组、3 会话、4 人员、5/6 关系、10 全局设置、11 收藏、12 表情)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IncrementalUpdateVO extends Result {

    public List<Update> list1;

    public List<Update> list2;

    public List<Update> list3;

    public List<Update> list4;

    public List<Update> list5;

    public List<Update> list6;

    public List<Update> list10;

    public List<Update> list11;

    public List<Update> list12;
}

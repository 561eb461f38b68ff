package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Description : PagingResult
 * 分页VO，统一分页对象Response，该实体从jackson转换成而来，故必须填写该注解
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class PagingResult<T> {

    /**
     * 总页数
     */
    public int totalPage;

    /**
     * 当前页的结果数组
     */
    public List<T> array;
}

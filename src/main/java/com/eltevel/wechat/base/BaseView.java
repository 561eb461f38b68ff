package com.eltevel.wechat.base;

/**
 * MVP V层基础类
 */
public interface BaseView {
}

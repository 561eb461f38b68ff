/*
 * Declares subscribe and unSubscribe for presenters to implement in pairs.
 */
package com.eltevel.wechat.base;

/**
 * R x操作类可插拔
 */
public interface BasePresenters {
    void subscribe();

    void unSubscribe();
}

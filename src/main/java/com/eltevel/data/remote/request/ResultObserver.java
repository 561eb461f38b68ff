/*
 * Subscriber base whose final onError converts any failure with ExceptionHandler, so subclasses
 * only ever receive ApiException.
 */
package com.eltevel.data.remote.request;

import rx.Subscriber;

/**
 * 统一的结果订阅者：任何异常都先经 ExceptionHandler 转换为 ApiException 再交给子类
 */
public abstract class ResultObserver<T> extends Subscriber<T> {

    @Override
    public final void onError(Throwable e) {
        onError(ExceptionHandler.handleException(e));
    }

    protected abstract void onError(ApiException e);
}

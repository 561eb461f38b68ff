/*
 * Converts any failure from a request into an ApiException with one of the Error codes and a short
 * Chinese message for display, printing the stack trace first.
 */
package com.eltevel.data.remote.request;

import com.fasterxml.jackson.core.JsonParseException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

import retrofit2.adapter.rxjava.HttpException;

/**
 * 利用具体的异常信息返回具体的错误信息
 */
public class ExceptionHandler {

    /**
     * @param e Throwable类是 Java语言中所有错误或异常的超类。
     */
    public static ApiException handleException(Throwable e) {
        e.printStackTrace();//输出异常信息内容
        //返回异常对象的类型，输入是 e,如果e是 ApiException类型或其子类型的话返回true 否则false
        if (e instanceof ApiException) {
            // Already converted errors pass through unchanged, so calling this twice keeps the
            // original code.
            return (ApiException) e;
        } else if (e instanceof UnknownHostException) {//异常主机 如果需要通过DNS请求名称，而DNS无法知道该名称
            return new ApiException(Error.NETWORK_ERROR, "网络连接失败");
        } else if (e instanceof SocketException) {//网络异常
            return new ApiException(Error.NETWORK_ERROR, "网络错误");
        } else if (e instanceof SocketTimeoutException) {//网络请求超时
            // SocketTimeoutException is not a subclass of SocketException, so the branch above
            // does not catch it and it gets TIMEOUT_ERROR.
            return new ApiException(Error.TIMEOUT_ERROR, "连接超时");
        } else if (e instanceof JsonParseException || e instanceof JSONException) {//解析异常
            return new ApiException(Error.PARSE_ERROR, "解析错误");
        } else if (e instanceof HttpException) {//协议异常
            // HttpException comes from the RxJava adapter for non-2xx responses; every status maps
            // to HTTP_ERROR, and the status itself is not kept.
            return new ApiException(Error.HTTP_ERROR, "网络错误");
        }
        // Anything else, including other IOExceptions, ends as UNKNOWN.
        return new ApiException(Error.UNKNOWN, "未知错误");
    }

    /**
     * 约定异常
     */
    private static final int UNAUTHORIZED = 401;//未授权
    private static final int FORBIDDEN = 403;
    private static final int NOT_FOUND = 404;
    private static final int REQUEST_TIMEOUT = 408;
    private static final int INTERNAL_SERVER_ERROR = 500;
    private static final int BAD_GATEWAY = 502;
    private static final int SERVICE_UNAVAILABLE = 503;
    private static final int GATEWAY_TIMEOUT = 504;
}

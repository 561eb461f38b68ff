package com.eltevel.data.remote.request;

/**
 * ExceptionHandler maps local failures to 1000–1004.
 */
public class Error {
    //常量字段使用static final修饰，一般变量名用全部大些表示
    public static final int UNKNOWN = 1000;//未知错误
    public static final int PARSE_ERROR = 1001;//解析错误
    public static final int NETWORK_ERROR = 1002;//网络错误
    public static final int HTTP_ERROR = 1003;//协议错误
    public static final int TIMEOUT_ERROR = 1004;//超时异常
    /**
     * 50001 and 70001 lie far outside 100x, so these codes cannot collide with the client ones.
     */
    public static final int INVALID_TOKEN = 50001;//令牌失效
    public static final int UNTRUSTED_DEVICE = 70001;//未验证设备
}

/*
 * Unchecked exception carrying a numeric error code next to its message, read through
 * getErrorCode.
 */
package com.eltevel.data.remote.request;

/**
 * 接口异常：服务端状态码(如 50001、70001)或本地错误码(Error.*)及提示信息
 */
public class ApiException extends RuntimeException {

    private final int code;

    public ApiException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }
}

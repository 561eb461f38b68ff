package com.eltevel.data.remote.request;

/**
 * Envelope every ApiService call is parsed into; result holds the endpoint-specific model.
 */
public class ApiResult<T> {//result 的泛型为返回体中的具体模型
    public int statusCode;//返回状态码
    public String status;
    public long systemTime;//系统时间戳
    public T result; //模型的泛型 代替了具体类型
    public String msg;//返回具体消息内容

}

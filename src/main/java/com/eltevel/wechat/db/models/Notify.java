package com.eltevel.wechat.db.models;

/**
 * 消息通知数据模型
 *
 */

public class Notify {
    // 目标id
    public String targetId;
    // 标题
    public String title;
    // 信息内容
    public String content;
    // 链接地址
    public String url;
    // 是否系统消息
    public String isSystem;
    // 类型
    public String type;
}

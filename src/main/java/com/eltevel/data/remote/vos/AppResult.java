/*
 * Holds one app entry read from JSON by Jackson, which skips unknown properties. It implements
 * Serializable so an instance can also travel through Java serialization. Fields are public and
 * are usually set directly.
 */
package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Description : APP模块结果对象
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppResult implements Serializable {

    public int id;
    /**
     * 收藏
     */
    public int isStar;
    public String name;
    /**
     * logo地址
     */
    public String logoURL;
    /**
     * 下载地址
     */
    public String downloadURL;
    /**
     * 应用安装包名
     */
    public String pack;
    /**
     * app简介
     */
    public String intro;
    /**
     * 角标
     */
    public int badge;
    /**
     * 服务电话
     */
    public String servicePhone;
    /**
     * 应用介绍的URL地址
     */
    public String appURL;
    /**
     * 是否为我的app
     */
    public String isMyApp;

    public AppResult() {
    }

    /**
     * Fills only name and logoURL. The other fields keep Java defaults: 0 for the ints and null
     * for the strings.
     */
    public AppResult(String name, String logoURL) {
        this.name = name;
        this.logoURL = logoURL;
    }

    /**
     * isMyApp is the only field with a setter.
     */
    public void setIsMyApp(String isMyApp) {
        this.isMyApp = isMyApp;
    }
}

/*
 * Plain holder for a shared item's avatar, title, content and link.
 */
package com.eltevel.wechat.db.models;

public class AppShareMsg {

    public String msgAvatar;
    public String msgTitle;
    public String msgContent;
    public String msgLink;

}

/*
 * Declares two custom permission name strings, grouped in the nested permission class for code to
 * reference.
 */
package com.eltevel.wechat;

public final class Manifest {
  public static final class permission {
    public static final String wechat = "getui.permission.GetuiService.com.iclass.wechat";
    public static final String PickActivity = "com.eltevel.wechat.permission.PickActivity";
  }
}

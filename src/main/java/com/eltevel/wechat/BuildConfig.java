package com.eltevel.wechat;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.eltevel.wechat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nblink";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "4.2.1";
  // Fields from product flavor: nblink
  public static final String XMPP_LOGIN_PREFIX = "";
  public static final String XMPP_SERVER_DOMAIN = "im-domain.example";
  public static final String XMPP_SERVER_IP = "im-server.example";
}

// Stand-in for the Umeng share SDK (not served by any registry): its global switches.
package com.umeng.socialize;

public class Config {
    public static boolean DEBUG = false;
}

package com.eltevel.common.utils;

/**
 * File name helpers.
 */
public class FileUtil {

    /**
     * The last path segment of the URL without query or fragment, e.g.
     * "http://h/a/b.amr?x=1" gives "b.amr".
     */
    public static String getFilenameFromUrl(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}

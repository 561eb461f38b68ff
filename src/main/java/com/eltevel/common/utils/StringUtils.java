package com.eltevel.common.utils;

import java.util.regex.Pattern;

/**
 * String helpers for SQL text and input checks.
 */
public class StringUtils {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    /**
     * Doubles single quotes so the text can sit inside '...' in SQL; adds no quotes itself.
     * null gives "".
     */
    public static String sqlEscapeString(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("'", "''");
    }

    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }
}

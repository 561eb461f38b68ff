package com.eltevel.common.utils;

import android.icu.text.Transliterator;

/**
 * Pinyin of Chinese text (through ICU's Han-Latin transliteration), lower case, without tones
 * or spaces. Characters other than Chinese ones are kept as they are.
 */
public class PingYinUtil {

    private static Transliterator transliterator;

    private static synchronized String pinyinOf(char c) {
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
        }
        return transliterator.transliterate(String.valueOf(c)).trim();
    }

    private static boolean isChinese(char c) {
        return c >= '\u4e00' && c <= '\u9fa5';
    }

    /**
     * Full pinyin, e.g. "张三" gives "zhangsan"; null gives "".
     */
    public static String getPingYin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            sb.append(isChinese(c) ? pinyinOf(c) : String.valueOf(c));
        }
        return sb.toString();
    }

    /**
     * The section letter of a name: the upper-case first letter of its first character's pinyin
     * (or the first character itself, upper-cased), e.g. "张三" gives "Z", "bob" gives "B"; null or
     * "" gives "".
     */
    public static String getFirstSpell(String text) {
        if (text == null || text.trim().length() == 0) {
            return "";
        }
        char c = text.trim().charAt(0);
        String spell = isChinese(c) ? pinyinOf(c) : String.valueOf(c);
        return spell.length() == 0 ? "" : spell.substring(0, 1).toUpperCase();
    }
}

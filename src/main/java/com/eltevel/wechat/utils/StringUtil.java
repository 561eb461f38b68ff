package com.eltevel.wechat.utils;

import android.text.TextUtils;

import com.eltevel.data.remote.vos.JsonData;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

/**
 * Text checks and the message JSON helpers.
 */
public class StringUtil {
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * 密码规则: 6-20位, 只含字母和数字, 且字母和数字都要有。
     */
    public static boolean isLetterDigit(String str) {
        return str != null && str.matches("^(?=.*[0-9])(?=.*[a-zA-Z])[a-zA-Z0-9]{6,20}$");
    }

    /**
     * 手机号: 1开头的11位数字。 null gives false.
     */
    public static boolean isTelNo(String str) {
        return str != null && str.matches("^1[0-9]{10}$");
    }

    /**
     * An ASCII letter or digit, so an '@' typed after one (e.g. in an email address) does not open
     * the member picker.
     */
    public static boolean isDigitOrLetter(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * Pads a voice label so the bubble grows with the length: one space per second, at most 20 (the
     * longest recording). The spaces go after the text when isLeft (received messages, the icon is on
     * the left) and before it otherwise, so the text stays next to the icon.
     */
    public static String addSpace(int seconds, String text, boolean isLeft) {
        int count = Math.max(0, Math.min(seconds, 20));
        StringBuilder spaces = new StringBuilder();
        for (int i = 0; i < count; i++) {
            spaces.append(' ');
        }
        return isLeft ? text + spaces : spaces + text;
    }

    /**
     * The jsonData of a message can arrive as a JSON string inside the message JSON; it is turned into
     * an object so that it reads into MessageVO.jsonData. Anything else is returned as given.
     */
    public static String normalizeJsonData(String messageJson) {
        try {
            JSONObject message = new JSONObject(messageJson);
            Object jsonData = message.opt("jsonData");
            if (jsonData instanceof String) {
                if (TextUtils.isEmpty((String) jsonData)) {
                    message.remove("jsonData");
                } else {
                    message.put("jsonData", new JSONObject((String) jsonData));
                }
                return message.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageJson;
    }

    /**
     * The stored jsonData of a message (the @ data of type 106) as the VO sent to the server; null
     * when the message has none or it cannot be read.
     */
    public static JsonData parseJsonData(String jsonData, String type) {
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }
        if (!jsonData.startsWith("{")) {
            return new JsonData(jsonData, type); // the ids of an @ message as createAtTextSendMsg stores them
        }
        try {
            return mapper.readValue(jsonData, JsonData.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

package com.eltevel.wechat.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the dictation (iat) results of the speech recognizer.
 */
public class VoiceJsonParser {

    /**
     * Joins the first candidate of every word: {"ws":[{"cw":[{"w":"你好"}]},...]} gives the words in
     * order. A result that is not valid JSON gives the words read before the error.
     */
    public static String parseIatResult(String json) {
        StringBuilder ret = new StringBuilder();
        try {
            JSONObject joResult = new JSONObject(json);
            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 转写结果词，默认使用第一个结果
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }
}

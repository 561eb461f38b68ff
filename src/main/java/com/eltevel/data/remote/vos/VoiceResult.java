/*
 * Holds the raw text, a success flag and a duration in milliseconds for a voice item.
 */
package com.eltevel.data.remote.vos;

//![1]://CDN服务器地址/CDN服务器文件名/文件名
public class VoiceResult {
	public String html;// 原始文字
	public boolean succ;
	/**
	 * A primitive long, so the duration reads as 0 when it is missing.
	 */
	public long duration;// 时长（毫秒）
}

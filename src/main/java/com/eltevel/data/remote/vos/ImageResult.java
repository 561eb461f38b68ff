package com.eltevel.data.remote.vos;

//![1]://CDN服务器地址/CDN服务器文件名/文件名
public class ImageResult {
	public String html;// 原始文字
	public boolean succ;
	/**
	 * Width and height stay 0 when the JSON has no matching field.
	 */
	public float width;// 宽度
	public float height;// 高度
}

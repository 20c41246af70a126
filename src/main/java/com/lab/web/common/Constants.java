package com.lab.web.common;

import android.os.Environment;

/**
 * apiRoot must end with a slash, because request addresses append subUrl to it directly.
 */
public class Constants {
	// 本地存储根目录，拍照、缩略图与缓存图片放在其下的 cache 目录
	public static String baseRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/limi";

	// 接口根地址，请求地址为 apiRoot + subUrl
	public static String apiRoot = "http://api.example/";
}

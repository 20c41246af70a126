/*
 * Two small file helpers: one takes a file's lowercase extension and the other reads a whole file
 * into memory, giving null on any read error.
 */
package com.lab.web.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Common {

	/**
	 * 图片后缀（小写，不含点），作为上传参数 EnumImgSuffix
	 */
	public static String getFileType(File file) {
		String name = file.getName();
		int index = name.lastIndexOf('.');
		// Takes the text after the last dot, so "a.tar.GZ" gives "gz"; a name with no dot, or one
		// ending in a dot, gives an empty string.
		return index < 0 ? "" : name.substring(index + 1).toLowerCase();
	}

	/**
	 * 读取文件内容，失败时返回 null
	 */
	public static byte[] getBytesFromFile(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads 4 KB at a time until read returns -1; the finally block closes the stream
			// whether or not reading failed, and a failed close is ignored.
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}

/*
 * Resolves picked images to file paths, writes downscaled copies, and downloads images into the
 * local cache. When a content Uri has no usable media-store path, or an image comes from a URL,
 * saveStream copies its bytes into baseRoot/cache/image/ and returns the absolute path there. The
 * path and download helpers print failures and return null, while createImageThumbnail reports
 * them as IOException.
 */
package com.lab.web.common;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageHelper {

	/**
	 * file:// 形式的地址直接取路径，其他形式返回 null
	 */
	public static String getAbsolutePathFromNoStandardUri(Uri uri) {
		// Only file-scheme Uris yield a path; content Uris and null give null.
		if (uri != null && "file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	/**
	 * 从媒体库查询图片路径；查不到时把图片内容复制到缓存目录
	 */
	public static String getAbsoluteImagePath(Activity context, Uri uri) {
		if (uri == null) {
			return null;
		}
		Cursor cursor = null;
		try {
			// Asks the content resolver for the media-store DATA column; that path is used only if
			// the file it names exists.
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				if (path != null && new File(path).exists()) {
					return path;
				}
			}
		} catch (Exception e) {
			// A failed query falls through to the stream copy below, as do a missing row and a
			// missing file.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		try {
			// The fallback copies the image content into the cache under a timestamped name; if
			// openInputStream fails, null is returned.
			return saveStream(context.getContentResolver().openInputStream(uri), "pick_" + System.currentTimeMillis() + ".jpg");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 生成缩略图：长边不超过 maxSize，按目标文件后缀保存为 png 或 jpg
	 */
	public static void createImageThumbnail(Context context, String srcPath, String dstPath, int maxSize, int quality) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass decodes only the bounds, so no pixels are allocated; an unreadable file
		// leaves the size non-positive, which the check below turns into an IOException.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int max = Math.max(options.outWidth, options.outHeight);
		if (max <= 0) {
			throw new IOException("无法读取图片：" + srcPath);
		}
		// Picks the largest power of two that keeps the decoded long side at or above maxSize: for
		// 4000 px and maxSize 800, 4000/2=2000 and 4000/4=1000 pass but 4000/8=500 fails, so
		// sample is 4 and decoding yields 1000 px.
		int sample = 1;
		while (max / (sample * 2) >= maxSize) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			throw new IOException("无法读取图片：" + srcPath);
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Exact scale to the target: 800/1000 = 0.8 in that example, giving an 800 px long side;
		// images already at or under maxSize are not enlarged.
		float scale = (float) maxSize / Math.max(width, height);
		if (scale < 1) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
			// The larger bitmap is recycled as soon as the scaled copy exists, freeing its pixels
			// early.
			bitmap.recycle();
			bitmap = scaled;
		}
		File dst = new File(dstPath);
		dst.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(dst);
		try {
			// The format follows the destination name: a .png ending in any case gives PNG and
			// anything else gives JPEG; PNG ignores quality.
			Bitmap.CompressFormat format = dstPath.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			bitmap.compress(format, quality, out);
		} finally {
			// The stream is closed and the bitmap recycled even if compress throws.
			out.close();
			bitmap.recycle();
		}
	}

	/**
	 * 下载图片到缓存目录（同步），返回本地路径，失败时返回 null
	 */
	public static String SaveImageFromUrl(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// 15 s to connect and 30 s allowed between reads.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			// The cache name prefixes the URL's hash in hex to the name AppInfo.getFileName gives,
			// so one URL always maps to the same prefix and a second download overwrites the
			// first.
			String name = Integer.toHexString(url.hashCode()) + "_" + AppInfo.getFileName(AppInfo.getPageByUrl(url));
			return saveStream(conn.getInputStream(), name);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies the stream into baseRoot/cache/image/name, overwriting any file of that name and
	 * closing both streams even when copying fails, then returns the absolute path.
	 */
	private static String saveStream(InputStream in, String name) throws IOException {
		File dir = new File(Constants.baseRoot + "/cache/image/");
		dir.mkdirs();
		File file = new File(dir, name);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
			in.close();
		}
		return file.getAbsolutePath();
	}
}

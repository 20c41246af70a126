/*
 * Runs HTTP POST calls and image downloads on new background threads and hands each result to its
 * callback on the main thread through one Handler, with null meaning failure. Both request methods
 * go through request, which serializes the params map with a Gson that writes any CharSequence as
 * a plain string, POSTs it as UTF-8 JSON, and returns the body only for HTTP 200. The two request
 * methods differ only in their read timeout.
 */
package com.lab.web.common.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lab.web.common.Constants;
import com.lab.web.common.ImageHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 接口请求：参数以 JSON 提交到 Constants.apiRoot + subUrl，结果在主线程回调，失败时回调 null
 */
public class NetManager {
	private static final String TAG = "NetManager";

	/**
	 * Created lazily on the first call to the synchronized Instance().
	 */
	private static NetManager mInstance = null;

	/**
	 * Bound to the main looper, so callbacks run on the UI thread whichever worker thread posts
	 * them.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Makes every CharSequence value in params, not only String, serialize as its toString text
	 * instead of through its fields.
	 */
	private Gson mGson = new GsonBuilder().registerTypeHierarchyAdapter(CharSequence.class,
			new JsonSerializer<CharSequence>() {
				@Override
				public JsonElement serialize(CharSequence src, Type type, JsonSerializationContext context) {
					return new JsonPrimitive(src.toString());
				}
			}).create();

	public interface ResultCallback {
		void resultData(String result);
	}

	public static synchronized NetManager Instance() {
		if (mInstance == null)
			mInstance = new NetManager();

		return mInstance;
	}

	public void JSONRequestData(Context context, String subUrl, Map<String, Object> params, ResultCallback callback) {
		// 20 s read timeout; the connect timeout is fixed at 15 s inside request.
		request(subUrl, params, 20000, callback);
	}

	/**
	 * 图片上传（Base64 内容在参数中），超时更长
	 */
	public void ImgJSONRequestData(Context context, String subUrl, Map<String, Object> params, ResultCallback callback) {
		// 60 s read timeout for bodies that carry Base64 image data.
		request(subUrl, params, 60000, callback);
	}

	/**
	 * 下载图片到本地缓存，回调本地路径，失败时回调 null
	 */
	public void reqquestImage(Context context, final String src, final ResultCallback callback) {
		// Downloads on its own thread through ImageHelper.SaveImageFromUrl, which yields null on
		// any failure, then posts the path to the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				callBack(callback, ImageHelper.SaveImageFromUrl(src));
			}
		}).start();
	}

	private void request(final String subUrl, final Map<String, Object> params, final int timeout, final ResultCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null unless a 200 response is read in full, so timeouts, exceptions and
				// other status codes all reach the callback as null.
				String result = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(Constants.apiRoot + subUrl).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(timeout);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream out = conn.getOutputStream();
					// Encoded as UTF-8 to match the charset in the Content-Type header.
					out.write(mGson.toJson(params).getBytes("UTF-8"));
					out.close();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						int len;
						while ((len = in.read(buffer)) != -1) {
							body.write(buffer, 0, len);
						}
						in.close();
						// The response is decoded as UTF-8 whatever charset the server declares.
						result = body.toString("UTF-8");
					} else {
						Log.e(TAG, subUrl + " HTTP " + conn.getResponseCode());
					}
				} catch (Exception e) {
					Log.e(TAG, subUrl + " failed", e);
				} finally {
					if (conn != null) {
						// Disconnecting in finally releases the connection on success and failure
						// alike.
						conn.disconnect();
					}
				}
				// Each request posts exactly one callback, including on failure.
				callBack(callback, result);
			}
		}).start();
	}

	/**
	 * callback must not be null, because it is invoked on the main thread without a check.
	 */
	private void callBack(final ResultCallback callback, final String result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.resultData(result);
			}
		});
	}
}

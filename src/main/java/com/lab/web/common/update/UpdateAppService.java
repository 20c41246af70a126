/*
 * Downloads the new APK on a worker thread, shows progress in an ongoing notification, and then,
 * on the main thread, opens the installer, posts a failure notice, or clears the notification
 * after a cancel. The static isUpdating flag makes starts ignored while a download runs;
 * onStartCommand sets it and finishDownload clears it before stopping the service. onDestroy sets
 * canceled, which ends the read loop early and makes download return null.
 */
package com.lab.web.common.update;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.lab.web.MyApplication;
import com.lab.web.data.UpdateAppData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包，通知栏显示进度，完成后打开安装界面
 */
public class UpdateAppService extends Service {
	/**
	 * Shared by all instances; true from the start of a download until finishDownload runs.
	 */
	public static boolean isUpdating = false;

	private static final int NOTIFY_ID = 1001;

	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * volatile because onDestroy writes it on the main thread while the download thread reads it
	 * in its loop.
	 */
	private volatile boolean canceled = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Ignores a null intent and any start that arrives while a download is running.
		if (intent != null && !isUpdating) {
			final UpdateAppData data = (UpdateAppData) intent.getSerializableExtra("data");
			isUpdating = true;
			canceled = false;
			showProgress(0);
			new Thread(new Runnable() {
				@Override
				public void run() {
					final File apk = download(data);
					// finishDownload runs on the main thread, so the installer start and stopSelf
					// happen there.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							finishDownload(apk);
						}
					});
				}
			}).start();
		}
		// Not sticky: if the process is killed, the service is not recreated and the download does
		// not resume.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 退出程序时停止下载
		canceled = true;
	}

	private File download(UpdateAppData data) {
		File dir = new File(UpdateManager.getAppPath());
		dir.mkdirs();
		// Named from the package name and version code, such as <package>_42.apk, so downloading
		// the same version again overwrites the same file.
		File apk = new File(dir, getPackageName() + "_" + data.VersionCode + ".apk");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(data.DownloadUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// getContentLength gives -1 when the server sends no length; progress then stays at 0
			// throughout.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			long count = 0;
			int lastProgress = 0;
			int len;
			try {
				while (!canceled && (len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					count += len;
					// Percent done: 2,600,000 of 5,000,000 bytes gives 52. A notification goes out
					// only once progress has risen 5 points since the last one, which limits
					// updates.
					int progress = total > 0 ? (int) (count * 100 / total) : 0;
					if (progress - lastProgress >= 5) {
						lastProgress = progress;
						showProgress(progress);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A canceled download yields null even though the loop ended without error.
			return canceled ? null : apk;
		} catch (Exception e) {
			Log.e("UpdateAppService", "download failed", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void showProgress(int progress) {
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle("正在下载新版本")
				.setContentText(progress + "%")
				.setProgress(100, progress, false)
				.setOngoing(true)
				.build();
		// Reusing NOTIFY_ID replaces the previous progress notification instead of adding another.
		MyApplication.getNotificationManager().notify(NOTIFY_ID, notification);
	}

	private void finishDownload(File apk) {
		// Cleared first, so a new start is accepted even if the code below throws.
		isUpdating = false;
		if (apk != null) {
			MyApplication.getNotificationManager().cancel(NOTIFY_ID);
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			// NEW_TASK is required to start an activity from a Service context.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(install);
		} else if (!canceled) {
			Notification notification = new Notification.Builder(this)
					.setSmallIcon(android.R.drawable.stat_notify_error)
					.setContentTitle("新版本下载失败")
					.setContentText("请稍后重试")
					.setAutoCancel(true)
					.build();
			MyApplication.getNotificationManager().notify(NOTIFY_ID, notification);
		} else {
			MyApplication.getNotificationManager().cancel(NOTIFY_ID);
		}
		stopSelf();
	}
}

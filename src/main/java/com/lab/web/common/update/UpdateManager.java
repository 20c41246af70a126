/*
 * Checks the server for a newer build of the installed app and tells the rest of the app when one
 * exists. checkUpdate first checks connectivity and whether UpdateAppService is already
 * downloading. It then stores the caller's context, mode and a cleared cancel flag, reads the
 * installed version, and posts a version request through NetManager. The callback parses the reply
 * into mData and posts a message to mHandler, which compares version codes, sends a broadcast and
 * records the result in the UPDATE_APP preferences. Manual checks (auto false) show a cancelable
 * progress dialog and toasts; automatic checks stay silent.
 */
package com.lab.web.common.update;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lab.web.activity.BaseActivity;
import com.lab.web.common.AppInfo;
import com.lab.web.common.net.NetManager;
import com.lab.web.data.UpdateAppData;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
	/**
	 * Message codes passed from the network callback to mHandler; only OK and FAILED have handler
	 * cases, and the rest fall to the default branch.
	 */
	private final int MSG_WHAT_OK = 1;
	private final int MSG_WHAT_FAILED = 2;
	private final int MSG_WHAT_TIMEOUT = 3;
	private final int MSG_WHAT_LOGINOUTTIM = 4;
	private final int MSG_WHAT_NET_ERROR=7;

	private ProgressDialog mProgressDialog;

	private static UpdateManager mInstance = null;

	private Context mContext;
	private int curVersionCode;
	private String curVersionName;
	private UpdateAppData mData;

	// 是否是自动升级
	private boolean isAuto = false;

	/**
	 * Set when the user cancels the check dialog; the network callback then drops the reply
	 * without posting anything.
	 */
	private boolean canceled = false;

	private final static String PREFERENCE_NAME = "UPDATE_APP";
	private final static String KEY_HAS_UPADTE = "HAS_UPDATE";
	private final static String KEY_SHOW_UPDATE = "SHOW_UPDATE_TIME";

	/**
	 * The first call builds the instance and with it mHandler, which binds to the looper of the
	 * calling thread.
	 */
	public static UpdateManager Instance() {
		if (mInstance == null)
			mInstance = new UpdateManager();

		return mInstance;
	}

	/**
	 * 保存是否有更新
	 */
	public void saveHasUpdate(Context context, boolean has) {
		// Saved with commit(), which writes synchronously, so the flag is stored before the method
		// returns.
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_HAS_UPADTE, has);
		editor.commit();
	}

	/**
	 * 获取是否有更新
	 */
	public boolean getHasUpdate(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		return sp.getBoolean(KEY_HAS_UPADTE, false);
	}

	/**
	 * 保存更新提示时间
	 */
	public void saveUpdateTime(Context context, long time) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(KEY_SHOW_UPDATE, time);
		editor.commit();
	}

	/**
	 * 获取更新提示时间
	 */
	public long getUpdateTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// Returns 0 when no prompt time has been saved yet.
		return sp.getLong(KEY_SHOW_UPDATE, 0);
	}

	/**
	 * 获取是否有新版
	 */
	public void checkUpdate(Context context, boolean auto) {
		if(!AppInfo.checkConnection(context))
		{
			// mHandler has no case for MSG_WHAT_NET_ERROR, so this message causes no action; the
			// toast is the only feedback, and only for manual checks.
			mHandler.sendEmptyMessage(MSG_WHAT_NET_ERROR);
			// Manual checks cast the context to BaseActivity, so a manual caller must pass an
			// activity of that type.
			if(auto==false)
			{
				((BaseActivity)context).showToast(context, "请检查网络是否连接");
			}
			return;
		}
		
		// While a download is running, no new check starts; a manual caller is pointed to the
		// notification instead.
		if (UpdateAppService.isUpdating) 
		{
			if (!auto) 
			{
				((BaseActivity)context).showToast(context, "正在下载安装包，通过通知栏查看进度");
			}
			
			return;
		}
		
		mContext = context;
		isAuto = auto;
		// Must be reset each run, because closeProgressDialog() calls cancel(), which fires the
		// cancel listener and leaves canceled true after every manual check that reaches the
		// handler.
		canceled = false;

		// Needs mContext set first, since the package info is read through it.
		getCurVersion();

		if (!isAuto)
			showProgressDialog(mContext, "正在检查更新...");

		String subUrl = "FVersionInfo/VersionGet";

		Map<String, Object> params = AppInfo.getCommonParams();
		params.put("VersionType", 1);

		NetManager.Instance().JSONRequestData(mContext, subUrl, params, new NetManager.ResultCallback(){

			@Override
			public void resultData(String json) 
			{
				if (json != null) 
				{
					try
					{
						JSONObject json_data = new JSONObject(json);
						boolean success = json_data.getBoolean("IsBizSuccess");
						// If the user cancelled the dialog, the result is dropped: no update is
						// announced and no failure is shown.
						if (success&&!canceled) 
						{
							JSONObject obj_data = json_data.getJSONObject("Data");
							
							Gson gson = new Gson();
							Type type = new TypeToken<UpdateAppData>() {}.getType();
							// The version comparison in mHandler depends on the version code
							// parsed here.
							mData = gson.fromJson(obj_data.toString(), type);

							mHandler.sendEmptyMessage(MSG_WHAT_OK);
						} 
						else if (!canceled)
						{
							mHandler.sendEmptyMessage(MSG_WHAT_FAILED);
						}
					} 
					catch (JSONException e)
					{
						e.printStackTrace();
					}

				}
			}
		});
	}

	/**
	 * Runs handleMessage on the looper it was bound to when the instance was built, and reads
	 * fields that the callback set before posting.
	 */
	@SuppressLint("HandlerLeak") 
	private Handler mHandler = new Handler() 
	{

		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case MSG_WHAT_OK:
					if (!isAuto)
						closeProgressDialog();

					Log.d("UpdateCheck", "Vercode = " + mData.getVersionCode());

					// Example: server code 12 against installed 11 announces an update; 11 against
					// 11, or a lower server code, counts as no update.
					if (mData.getVersionCode() > curVersionCode) 
					{	
						Intent in_broadcast=new Intent();
						in_broadcast.setAction("ation.update.wholesale.app.check");
						in_broadcast.putExtra("CurVersion", curVersionName);
						in_broadcast.putExtra("data", mData);
						// Receivers of this action get the installed version name and the parsed
						// UpdateAppData as extras; putExtra needs that type to be Parcelable or
						// Serializable.
						mContext.getApplicationContext().sendBroadcast(in_broadcast);
						
						saveHasUpdate(mContext, true);
						long curtime = System.currentTimeMillis();
						// Stored as milliseconds since the epoch and read back through
						// getUpdateTime.
						saveUpdateTime(mContext, curtime);

					} 
					else 
					{
						if (!isAuto) 
						{
							((BaseActivity)mContext).showToast(mContext, "没有更新");
						}
						
						// Clears a flag left by an earlier check that found an update.
						saveHasUpdate(mContext, false);
					}
					break;
				case MSG_WHAT_FAILED:
					// Automatic checks show no dialog, so a failure is silent and there is nothing
					// to close.
					if (!isAuto) 
					{
						closeProgressDialog();
						
						((BaseActivity)mContext).showToast(mContext, "检查更新失败，请检查网络是否连接");
					}
					break;
				default:
					break;
			}

		}
	};

	/**
	 * 获取当前版本信息
	 */
	private void getCurVersion() {
		try 
		{
			
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			curVersionName = pInfo.versionName;
			curVersionCode = pInfo.versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			Log.e("update", e.getMessage());

			// Fallback version code 1, so any server code above 1 counts as newer.
			curVersionName = "1.0";
			curVersionCode = 1;
		}
	}

	/**
	 * 获取更新包存放路径
	 */
	public static String getAppPath() {
		// The trailing slash lets callers append a file name directly.
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/limi/APK/";
	}

	/**
	 * 显示检查更新进度对话框
	 */
	private void showProgressDialog(Context context, String msg) {
		// Shown on mContext, which checkUpdate sets before calling. The dialog is indeterminate
		// and cancelable, so back cancels it.
		mProgressDialog = ProgressDialog
				.show(mContext, null, msg, true, true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				canceled = true;
			}
		});
	}

	/**
	 * 关闭检查更新进度对话框
	 */
	private void closeProgressDialog() {
		if (mProgressDialog != null) {
			// cancel() rather than dismiss(), so the OnCancelListener runs and sets canceled to
			// true.
			mProgressDialog.cancel();
		}
	}
}

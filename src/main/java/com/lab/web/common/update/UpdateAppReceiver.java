/*
 * On an update broadcast, shows the current version from CurVersion and the new VersionName from
 * the data extra; the positive button starts UpdateAppService with that same data.
 */
package com.lab.web.common.update;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.lab.web.data.UpdateAppData;

/**
 * 收到新版本广播后提示更新，确认后启动 UpdateAppService 下载
 */
public class UpdateAppReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		// The intent must carry a data extra, since its VersionName is read below.
		final UpdateAppData data = (UpdateAppData) intent.getSerializableExtra("data");
		String curVersion = intent.getStringExtra("CurVersion");

		new AlertDialog.Builder(context)
				.setTitle("版本更新")
				.setMessage("当前版本：" + curVersion + "\n最新版本：" + data.VersionName + "\n是否下载更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent service = new Intent(context, UpdateAppService.class);
						service.putExtra("data", data);
						context.startService(service);
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}
}

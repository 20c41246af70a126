/*
 * A single main screen without the nav bar. On create it runs the same twelve-hourly update check
 * and opens any notification URL in a new BaseActivity through mHandler message 2. Back uses the
 * same double-press rule but only finishes the activity, without killing the process.
 */
package com.lab.web.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.lab.web.MyApplication;
import com.lab.web.common.AppInfo;
import com.lab.web.common.update.UpdateAppService;
import com.lab.web.common.update.UpdateManager;

/**
 * 不带导航栏Activity
 */
public class MainSingleActivity extends BaseActivity {
	
	private long mWaitTime = 2000;
	private long mTouchTime = 0;
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
			}else if(msg.what == 2){
				// Message 2 carries the notification URL, which is passed to BaseActivity under
				// "url".
				String url = (String) msg.obj;
				Intent intent = new Intent();
				intent.putExtra("url", url);
				intent.setClass(myContext,BaseActivity.class);
				startActivity(intent);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String userId = MyApplication.getInstance().getSpUtil().getUserId();
		if(!AppInfo.isEmpty(userId)){
			mHandler.sendEmptyMessageDelayed(1, 2000);
		}
		
		//自定检查是否有新版本发布
        long currtime = System.currentTimeMillis();
		long pretime = UpdateManager.Instance().getUpdateTime(myContext);
		// More than 43,200,000 ms (twelve hours) since the time UpdateManager stored triggers an
		// automatic check.
		if((currtime-pretime)>(12*60*60*1000)){
			System.out.println("自动检查更新！");
			UpdateManager.Instance().checkUpdate(myContext, true);
		}
        
		String notificationUrl = getIntent().getStringExtra("notificationUrl");
		if(!AppInfo.isEmpty(notificationUrl)){
			Message msg = new Message();
			msg.what = 2;
			msg.obj = notificationUrl;
			// Posted 100 ms later rather than started directly.
			mHandler.sendMessageDelayed(msg, 100);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
	        long currentTime = System.currentTimeMillis();
	        // A first press, or one 2,000 ms or more after the last, shows the toast; a second
	        // press sooner stops UpdateAppService and finishes.
	        if ((currentTime - mTouchTime) >= mWaitTime) {
	            Toast.makeText(myContext, "再按一次退出程序", Toast.LENGTH_SHORT).show();
	            mTouchTime = currentTime;
	        } else { 
	        	Intent mintent = new Intent(myContext, UpdateAppService.class);
	        	getApplicationContext().stopService(mintent);
	        	finish();
	        }
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}

/*
 * A splash screen that decides where the app goes next. On the first open it requests the guide
 * image list, downloads each image and, once every download has reported back, hands the local
 * paths to GuidActivity. A failed or empty result, or any later open, goes straight to
 * MainMultiActivity. Either way mHandler starts the next screen and finishes this one.
 */
package com.lab.web.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.lab.web.MyApplication;
import com.lab.web.common.AppInfo;
import com.lab.web.common.net.NetManager;
import com.lab.web.common.net.NetManager.ResultCallback;
import com.tonglu.lab.yitaitai.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载页面
 */
public class WelcomeActivity extends BaseActivity{
	private ArrayList<String> mGuidSrcList = new ArrayList<String>();
	/**
	 * Counts image callbacks received; when it reaches the list length, the guide opens.
	 */
	private int mGuidLoaded = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// A first open loads the guide (message 2); a later one only posts message 1 from a
		// thread. The screen change itself runs on the main thread through mHandler.
		loadGuidData();
	}
	
	@Override
	protected void initView() {
		super.initView();

		mTitleLayout.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() { 
        super.onResume(); 
	}
	
	private void loadGuidData() {
		boolean isFirstOpen = MyApplication.getInstance().getSpUtil().getIsFirstOpen();
		if(isFirstOpen){
			String subUrl = "FAdvertisingPlace/GetList";
			Map<String,Object> params = AppInfo.getCommonParams();
			params.put("AdLocationCode", "3300");
		    NetManager.Instance().JSONRequestData(myContext, subUrl, params, new ResultCallback() {
		    	@Override
		    	public void resultData(String response) {
		    		System.out.println(""+response);
		    		// A null response leaves the list empty, so the check below sends message 1.
		    		if(response!=null){
		    			try {
							JSONObject responseObj = new JSONObject(response);
							// A missing field throws JSONException, which the catch below handles.
							boolean isBizSuccess = responseObj.getBoolean("IsBizSuccess");
		    				if(isBizSuccess){
		    					JSONObject dataObj = responseObj.getJSONObject("Data");
		    					JSONArray array =  dataObj.getJSONArray("AdverPlaceResultList");
		    					if(array!=null){
		    						// The Src values are collected first, so every index exists
		    						// before the downloads overwrite it.
		    						mGuidSrcList.clear();
		    						int length = array.length();
		    						for(int i=0;i<length;i++)
		    							mGuidSrcList.add(array.getJSONObject(i).getString("Src"));
		    						for(int i=0;i<length;i++){
		    							final int index = i;
	    								// Images load asynchronously; each one takes the place of
	    								// its Src, so the guide keeps the order of the list.
	    								NetManager.Instance().reqquestImage(myContext, mGuidSrcList.get(i), new ResultCallback() {
	    									@Override
	    									public void resultData(String path) {
	    										mGuidSrcList.set(index, path);
	    										// With three sources, message 2 goes on the third
	    										// callback, whatever order they arrive in. An empty
	    										// array starts no downloads and leaves the list
	    										// empty, so message 1 is sent.
	    										if(++mGuidLoaded==length)
	    											mHandler.sendEmptyMessage(2);
	    									}
				    					});
		    						}
		    					}
		    				}else{
		    					// The server's error message is shown; the list stays empty, so
		    					// the app moves on to the main screen.
		    					showToast(myContext,responseObj.getString("BizErrorMsg"));
		    				}
		    			} catch (JSONException e) {
		    				e.printStackTrace();
		    				// A parse error partway through the Src loop would leave a partial
		    				// list; clearing it sends the app to the main screen, and no downloads
		    				// have started yet.
		    				mGuidSrcList.clear();
		    			}
		    		}
		    		// No guide to show: go on to the main screen as a later open does.
		    		if(mGuidSrcList.isEmpty())
		    			mHandler.sendEmptyMessage(1);
		    	}
		    });
		}else{
			new Thread(initDataRunnable).start();
		}
	}
	
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent();
			switch (msg.what) {
			case 1:
				intent.setClass(WelcomeActivity.this,MainMultiActivity.class);
			    startActivity(intent);
			    // Finishing here means back does not return to the splash screen.
			    finish();
				break;
			case 2:
				intent.setClass(WelcomeActivity.this,GuidActivity.class);
				// By now the list holds local image paths, one per guide page, in the server's
				// order.
				intent.putStringArrayListExtra("srcList", mGuidSrcList);
			    startActivity(intent);
			    finish();
				break;
			}
		};
	};
	
	private Runnable initDataRunnable = new Runnable() {
		@Override
		public void run() {
			  mHandler.sendEmptyMessage(1);
		}
	};
}

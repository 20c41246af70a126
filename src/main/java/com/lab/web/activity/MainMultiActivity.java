/*
 * Hosts four tabs behind a bottom NavView, each a fragment kept in mFragments at the tab's
 * position and added to the manager only when first shown, tagged with that position. A switch
 * hides every added fragment, then adds or shows the target, after which mHandler message 1 points
 * the base activity's current web view at the new tab and may reload the home tab after a login.
 * onCreate also restores fragments after a recreation, runs the twelve-hourly update check, queues
 * a notification URL as message 3 and logs into YunZhiXunIM when a token is stored. Pressing back
 * twice within two seconds exits and kills the process.
 */
package com.lab.web.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lab.web.MyApplication;
import com.lab.web.common.AppInfo;
import com.lab.web.common.update.UpdateAppService;
import com.lab.web.common.update.UpdateManager;
import com.lab.web.fragment.BaseFragment;
import com.lab.web.fragment.BaseFragment.BackHomeListener;
import com.lab.web.fragment.FindFragment;
import com.lab.web.fragment.HomeSecFragment;
import com.lab.web.view.NavView;
import com.lab.web.view.NavView.NavType;
import com.tonglu.lab.yitaitai.R;
import com.umeng.analytics.MobclickAgent;
import com.welrato.data.UcsReason;
import com.welrato.listener.ILoginListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lab.tonglu.com.yunzhixunlib.YunZhiXunIM;

/**
 * 带导航栏Activity
 */
public class MainMultiActivity extends BaseActivity implements BackHomeListener{
	private NavView mNavView;
	private FragmentManager mFragmentManager;
	private Fragment mCurFragment;
	/**
	 * Web paths indexed by tab position; entry 1 is empty because tab 1 is HomeSecFragment, which
	 * a tab switch never gives a URL.
	 */
	private String mWebSubUrls[] = {
			"site/index",
			"",
			"site/find",
			"personal/index",
			};
	/**
	 * The order is fixed: 0 BaseFragment, 1 HomeSecFragment, 2 FindFragment, 3 BaseFragment,
	 * matching mWebSubUrls, uNavEvent and the entries initData adds.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	List<Object> mNavData = new ArrayList<Object>();
	/**
	 * Position of the tab on show; starts from the intent's "index" and is updated on each switch.
	 */
	private int index = 0;
	
	private long mWaitTime = 2000;
	private long mTouchTime = 0;
	/**
	 * True when the last switch showed an already added fragment, false when it added a new one;
	 * message 1 reloads home only when this is true.
	 */
	private boolean isAdd = false;
	
	/**
	 * Analytics event name for each tab position.
	 */
	private String[] uNavEvent = {"navHome","navCircle","navFind","navMy"};
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				if(!(mCurFragment instanceof HomeSecFragment)){
					// Every tab except HomeSecFragment is handled as a BaseFragment, and its web
					// view is paired with its path; HomeSecFragment clears the pair with nulls.
					setCurWebView(((BaseFragment) mCurFragment).getWebView(),
							mWebSubUrls[index]);
				}else{
					setCurWebView(null, null);
				}
				if(isAdd && index == 0){
					// Only on a return to the already added home tab: a login completed since the
					// flag was last cleared reloads the page once, then the flag is cleared.
					boolean isNowCompleteLogin = MyApplication.getInstance()
							.getSpUtil().getNowCompleteLogin();
					if(isNowCompleteLogin){
						reloadPage();
						MyApplication.getInstance().getSpUtil().setNowCompleteLogin(false);
					}
				}
			}else if(msg.what == 3){
				// Message 3 carries a URL from a notification, which opens in a new BaseActivity
				// under "url".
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
		Intent intent = getIntent();
		// Read before super.onCreate so index already holds the requested tab when the base setup
		// runs.
		index = intent.getIntExtra("index", 0);
		super.onCreate(savedInstanceState);
		// Cleared at start so only a login finished while this screen lives triggers the home
		// reload in message 1.
		MyApplication.getInstance().getSpUtil().setNowCompleteLogin(false);
		mFragments.add(new BaseFragment());
		mFragments.add(new HomeSecFragment());
		mFragments.add(new FindFragment());
		mFragments.add(new BaseFragment());
		
		mFragmentManager = getSupportFragmentManager();
		// After a recreation the manager has restored the tabs added before, tagged with their
		// position; those are taken instead of new ones.
		for (int i = 0; i < mFragments.size(); i++) {
			if (mFragmentManager.findFragmentByTag("" + i) != null) {
				mFragments.set(i, mFragmentManager.findFragmentByTag("" + i));
			}
		}
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		// Restored tabs all come back shown; as on a tab switch, only the one at index stays.
		for (Fragment fragment : mFragments) {
			if (fragment.isAdded()) {
				ft.hide(fragment);
			}
		}
		if (mFragments.get(index).isAdded()) {
			ft.show(mFragments.get(index));
		} else {
			Bundle data = new Bundle();
			data.putString("url", mWebSubUrls[index]); 
			mFragments.get(index).setArguments(data);
			// The tag "" + index is the one findFragmentByTag looks for after a recreation, and
			// tab switches use the same form.
			ft.add(R.id.base_content_container, mFragments.get(index), "" + index);
		}
        ft.commit();
        mCurFragment = mFragments.get(index);
        
        // commit() is applied later on the main thread, so the web view lookup in message 1 is
        // delayed by one second.
        mHandler.sendEmptyMessageDelayed(1, 1000);
        
        //自定检查是否有新版本发布
        long currtime = System.currentTimeMillis();
		long pretime = UpdateManager.Instance().getUpdateTime(myContext);
		// 12*60*60*1000 is 43,200,000 ms; the check runs only when more than twelve hours have
		// passed since the time UpdateManager stored.
		if((currtime-pretime)>(12*60*60*1000)){
			System.out.println("自动检查更新！");
			UpdateManager.Instance().checkUpdate(myContext, true);
		}
		
		String notificationUrl = getIntent().getStringExtra("notificationUrl");
		// A notification URL is handed to message 3 after 100 ms rather than opened directly.
		if(!AppInfo.isEmpty(notificationUrl)){
			Message msg = new Message();
			msg.what = 3;
			msg.obj = notificationUrl;
			mHandler.sendMessageDelayed(msg, 100);
		}
		
		if(YunZhiXunIM.readImToken(getApplicationContext()) != null){
			YunZhiXunIM.login(YunZhiXunIM.readImToken(getApplicationContext()),
					new ILoginListener() {
						@Override
						public void onLogin(UcsReason reason) {
							// The code treats reason 300107 as success; any other reason logs its
							// code and message.
							if (reason.getReason() == 300107) {
								Log.d("YZX", "login success");
							} else {
								Log.d("YZX", "login fail errorCode = " +
							reason.getReason() + ",errorMsg = " + reason.getMsg());
							}
						}
					});
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
    }
    
	@Override  
    protected void onResume() { 
        super.onResume(); 
        System.out.println("onResume Fragment !!  ");
    }
	
	@Override
	protected void initView() {
		super.initView();
		
		// initData must fill mNavData before the NavView is built from it.
		initData();
		if(mBackView!=null){
			mBackView.setVisibility(View.GONE);
		}
		
		mNavView = new NavView(myContext, mNavData, NavType.BOTTOM);
		// Highlights the tab whose fragment onCreate shows.
		mNavView.setChoosePos(index);
		mNavView.show();
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mNavigationLayout.addView(mNavView, params1);
		mNavView.setOnCheckedChangeListener(new NavView.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(View view, int pos) {
				MobclickAgent.onEvent(myContext, uNavEvent[pos]);
				Fragment to = mFragments.get(pos);
				FragmentTransaction ft = obtainFragmentTransaction(pos);
				// Every added fragment is hidden, the current one included, so only the target is
				// visible after the commit.
				for(Fragment fragment : mFragments) {
                    if(fragment.isAdded()) {
                        ft.hide(fragment);
                    }
                }
				// Reselecting the current tab skips this block, and the transaction holding the
				// hides is never committed, so nothing changes.
				if(mCurFragment != to) {
					if(!to.isAdded()) {
						clearTitle();
						isAdd = false;
						// Arguments are set before the add, since a fragment's arguments cannot be
						// changed once it is attached.
						if(!(to instanceof HomeSecFragment)){
							Bundle data = new Bundle();
							data.putString("url", mWebSubUrls[pos]); 
							mFragments.get(pos).setArguments(data);
						}
                        // commitAllowingStateLoss lets the switch go through even after the
                        // activity state has been saved.
                        ft.hide(mCurFragment).add(R.id.base_content_container, to, "" + pos).commitAllowingStateLoss();
                    } else {
                    	isAdd =true;
                        ft.hide(mCurFragment).show(to).commitAllowingStateLoss();
                        if(to instanceof HomeSecFragment){
                        	((HomeSecFragment)to).updateTitle();
                        }else if(to instanceof FindFragment){
                        	((FindFragment)to).updateTitle();
                        }else{
                        	((BaseFragment)to).updateTitle();
                        }
                    }
					mCurFragment = to;
					index = pos;
					// The same web view update as in onCreate, with a shorter delay.
					mHandler.sendEmptyMessageDelayed(1, 100);
				}
				
			}
		});
	}
	
	private void initData() {
		Map<Object,Object> map = new HashMap<Object,Object>();
		map.put("image", "\uea04");
		map.put("selImage", "\uea05");
		map.put("imgsize", 20);
		map.put("text", "首页");
		mNavData.add(map);
		
		Map<Object,Object> map1 = new HashMap<Object,Object>();
		map1.put("image", "\ue973");
		map1.put("selImage", "\ue970");
		map1.put("imgsize", 20);
		map1.put("text", "太太圈");
		mNavData.add(map1);
		
		Map<Object,Object> map2 = new HashMap<Object,Object>();
		map2.put("image", "\ue96f");
		map2.put("selImage", "\ue93c");
		map2.put("imgsize", 20);
		map2.put("text", "发现");
		mNavData.add(map2);
		
		Map<Object,Object> map3 = new HashMap<Object,Object>();
		map3.put("image", "\ue972");
		map3.put("selImage", "\ue971");
		map3.put("imgsize", 20);
		map3.put("text", "我的");
		mNavData.add(map3);
	}
	/**
	 * The position argument is not used; each call opens a new transaction.
	 */
	private FragmentTransaction obtainFragmentTransaction(int index) {
		return mFragmentManager.beginTransaction();
	}

	@Override
	public void backHome() {
		// Selects the home tab in the nav bar.
		mNavView.setCheckedState(0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
	        long currentTime = System.currentTimeMillis();
	        // mTouchTime starts at 0, so the first press always shows the toast. A press at 10,000
	        // ms shows it, a press at 11,500 (1,500 < 2,000) exits, and a press at 12,500 would
	        // show it again.
	        if ((currentTime - mTouchTime) >= mWaitTime) {
	            Toast.makeText(myContext, "再按一次退出程序", Toast.LENGTH_SHORT).show();
	            mTouchTime = currentTime;
	        } else { 
	        	// Stops the update service before finishing and killing this app's own process.
	        	Intent mintent = new Intent(myContext, UpdateAppService.class);
	        	getApplicationContext().stopService(mintent);
	        	finish();
	        	android.os.Process.killProcess(android.os.Process.myPid());
	        }
	        return true;
	    }
	    // Other keys and key actions get the default handling.
	    return super.onKeyDown(keyCode, event);
	}
}

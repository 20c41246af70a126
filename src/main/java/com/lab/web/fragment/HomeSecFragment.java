/*
 * Builds a custom title bar and hosts two child pages, a contact list and a message list, inside
 * R.id.home_sec_main, with one shown at a time. The title bar is created in code and handed to the
 * hosting BaseActivity. It has a publish icon on the left, a two-item tab switcher in the centre
 * and a "发起群聊" button on the right. The field index is the selected position and is shared by the
 * switcher, the analytics event names and the child list. Activity results are forwarded to
 * whichever children are added.
 */
package com.lab.web.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.lab.web.activity.BaseActivity;
import com.lab.web.activity.circle.CreateGroupActivity;
import com.lab.web.activity.publish.PublishActivity;
import com.lab.web.common.AppInfo;
import com.lab.web.view.IconFontView;
import com.lab.web.view.NavView;
import com.tonglu.lab.yitaitai.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 带有title的首页模块，包括消息、通讯录
 *
 */
public class HomeSecFragment extends Fragment {
	
	/**
	 * Set in onCreateView by casting the host, so the host activity must be a BaseActivity.
	 */
	private BaseActivity mActivity;
	private Context mContext;
	private RelativeLayout mFragmentTitleLayout;
	private NavView mNavView;
	private FragmentManager mFragmentManager;
	/**
	 * The child currently visible; the tab listener compares the tapped page against it to tell a
	 * real switch from a repeat tap.
	 */
	private Fragment mCurFragment;
	private MessageFragment mMessageFragment;
	private ContactFragment mContactFragment;
	/**
	 * Positions match the tab items built in initTitle and the entries of uTabEvent: 0 is
	 * contacts, 1 is messages.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private Map<Object, Object> mData = null;
	private List<String> mUrls = new ArrayList<String>();
	private int index = 0;//默认为通讯录

	
    /** Umeng 统计，顺序与标签一致 */
    private String[] uTabEvent = {"TabContact", "TabMessage"};

	
	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public HomeSecFragment() {
		
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		mActivity = (BaseActivity) getActivity();
		View view = inflater.inflate(R.layout.frament_home_sec, null);
		
		// initTitle runs before initView, but its tab listener reads mFragments and
		// mFragmentManager only on a tap, by which time initView has filled them.
		initTitle();
		initView();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("yitaitai", "onResume: ");
	}
	
	@Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

	/**
	 * Only children that are currently added receive the result; a page never opened gets nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 子fragment经本fragment启动的页面，结果交给子fragment
		for (Fragment fragment : mFragments) {
			if (fragment.isAdded()) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/** 通知title内容更新 */
	public void updateTitle() {
		mActivity.updateTitle(mFragmentTitleLayout);
		if (mNavView != null) {
			mNavView.setCheckedState(index);
		}
		if (mContactFragment.isAdded()) {
			mContactFragment.getContactList();
		}
	}

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Fills mFragments, then commits a transaction that leaves only the page at index visible. The
	 * page is added to the container if it is not already there.
	 */
	protected void initView() {
		mMessageFragment = new MessageFragment();
		mContactFragment = new ContactFragment();
		// After a recreation the child manager has restored the children added before; those are
		// taken instead of new ones.
		if (getChildFragmentManager().getFragments() != null) {
			for (Fragment fragment : getChildFragmentManager().getFragments()) {
				if (fragment instanceof MessageFragment) {
					mMessageFragment = (MessageFragment) fragment;
				} else if (fragment instanceof ContactFragment) {
					mContactFragment = (ContactFragment) fragment;
				}
			}
		}
		// Insertion order fixes the tab positions: contacts first, messages second.
		mFragments.add(mContactFragment);
		mFragments.add(mMessageFragment);
		
		mFragmentManager = this.getChildFragmentManager();
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		// Restored children all come back shown; as on a tab switch, only the one at index stays.
		for (Fragment fragment : mFragments) {
			if (fragment.isAdded()) {
				ft.hide(fragment);
			}
		}
		if (mFragments.get(index).isAdded()) {
			ft.show(mFragments.get(index));
		} else {
			ft.add(R.id.home_sec_main, mFragments.get(index));
		}
		// Plain commit is used here because this runs inside onCreateView, before any saved state
		// exists.
		ft.commit();
		mCurFragment = mFragments.get(index);
	}
	
	/**
	 * 初始化title
	 */
	private void initTitle() {
        // Built in code, not inflated into this fragment's view; the activity places it via
        // updateTitle.
        mFragmentTitleLayout = new RelativeLayout(mContext);
        // left
        LinearLayout leftLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        IconFontView publishView = new IconFontView(mContext);
        // 15 dp converted to pixels; the same horizontal padding is reused for the right-hand
        // button.
        int padding = AppInfo.dipTopx(mContext, 15f);
        publishView.setPadding(padding, 0, padding, 0);
        publishView.setTextSize(16);
        publishView.setTextColor(Color.parseColor("#b4b4b4"));
        publishView.setGravity(Gravity.CENTER);
        publishView.setText("\uE934");
        publishView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, PublishActivity.class);
				startActivity(intent);
			}
		});
			
        leftLayout.addView(publishView, leftLayoutParams);
        LayoutParams leftTitleParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        leftTitleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mFragmentTitleLayout.addView(leftLayout, leftTitleParams);
        // center
        List<Object> list = new ArrayList<Object>();
        Map<String , Object> tabMap1 = new HashMap<String , Object>();
        tabMap1.put("text", "通讯录");
        list.add(tabMap1);
        Map<String , Object> tabMap2 = new HashMap<String , Object>();
        tabMap2.put("text", "消息");
        list.add(tabMap2);
        
       
        mNavView = new NavView(mContext, list, NavView.NavType.TOP);
        mNavView.setChoosePos(index);
        mNavView.show();
        // The switcher takes 40% of the screen width, so a 1080-pixel screen gives (int)(1080 *
        // 0.4) = 432 pixels.
        LayoutParams navViewParams = new LayoutParams((int)(AppInfo.screenWidth * 0.4), ViewGroup.LayoutParams.MATCH_PARENT);
        navViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mFragmentTitleLayout.addView(mNavView, navViewParams);
        mNavView.setOnCheckedChangeListener(new NavView.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(View v, int pos) {
				// Stored first so a later updateTitle restores this tab as checked.
				index = pos;
				// The event name comes from the tapped position, so position 1 records
				// "TabMessage".
				MobclickAgent.onEvent(mContext, uTabEvent[pos]);
				
				Fragment to = mFragments.get(pos);
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				// Every added child is hidden in this transaction, so after it commits only the
				// target is visible.
				for (Fragment fragment : mFragments) {
            		if (fragment.isAdded()) {
            			ft.hide(fragment);
            		}
        		}
				// On a repeat tap the transaction is never committed, so the queued hides have no
				// effect.
				if (mCurFragment != to) {
					if (!to.isAdded()) {
						// commitAllowingStateLoss lets the switch go through even after the
						// activity has saved its state. The change may then be missing after a
						// restore.
						ft.hide(mCurFragment).add(R.id.home_sec_main, to).commitAllowingStateLoss();
					} else {
						ft.hide(mCurFragment).show(to).commitAllowingStateLoss();
					}
					mCurFragment = to;
				}
			}
			
		});
        
        // right 
        LinearLayout rightLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams rightLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        IconFontView createView = new IconFontView(mContext);
        createView.setPadding(padding, 0, padding, 0);
        createView.setTextSize(13);
        createView.setTextColor(Color.parseColor("#00b6e3"));
        createView.setGravity(Gravity.CENTER);
        createView.setText("发起群聊");
        createView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, CreateGroupActivity.class);
				// Started from the fragment so the result comes back to this fragment's
				// onActivityResult with request code 14, which no child fragment handles.
				HomeSecFragment.this.startActivityForResult(intent, 14); 
			}
		});
			
        rightLayout.addView(createView, rightLayoutParams);
        LayoutParams rightTitleParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rightTitleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mFragmentTitleLayout.addView(rightLayout, rightTitleParams);    
        
        // Hands the finished bar to the activity so it appears as soon as the view is created.
        mActivity.updateTitle(mFragmentTitleLayout);
	}

}

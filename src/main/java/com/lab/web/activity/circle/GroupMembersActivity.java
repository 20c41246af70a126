/*
 * Shows a chat group's members and lets the user open a member's home page or go to the add-member
 * screen. The list passed in is shown at once and then replaced by a fresh server fetch. onCreate
 * reads the extras and builds the view (setContentView runs initView) before calling
 * getGroupMember, so the adapter exists when the response arrives. A successful result from the
 * add screen is forwarded to this screen's caller, which then closes.
 */
package com.lab.web.activity.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lab.web.MyApplication;
import com.lab.web.activity.BaseActivity;
import com.lab.web.adapter.GroupMember2Adapter;
import com.lab.web.common.AppInfo;
import com.lab.web.common.net.NetManager;
import com.lab.web.data.GroupMemeberData;
import com.tonglu.lab.yitaitai.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMembersActivity extends IMBaseActivity {
	private ListView mListView;
	/**
	 * Replaced by the intent extra in onCreate and again by each successful fetch; the click
	 * handlers read whatever list this field holds at the time of the tap.
	 */
	private ArrayList<GroupMemeberData> mData = new ArrayList<GroupMemeberData>();
	private GroupMember2Adapter mAdapter;
	private String mGroupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read after super.onCreate but before setContentView, which is where initView first needs
		// them.
		mGroupId = getIntent().getStringExtra("GroupId");
		mData = getIntent().getParcelableArrayListExtra("MembersInfo");
		setContentView(R.layout.activity_common_list);
		getGroupMember(mGroupId);
	}

	@Override
	protected void initView() {
		super.initView();
		// The count comes from the list passed in and is set only here; the server refresh does
		// not change the title.
		mTitleView.setText("群成员(" + mData.size() +")");
		mRightTextView.setVisibility(View.VISIBLE);
		mRightTextView.setText("添加");
		mListView = (ListView) findViewById(R.id.common_list);
		mListView.setDivider(null);
		mAdapter = new GroupMember2Adapter(mContext, mData);
		mListView.setAdapter(mAdapter);
		mRightTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, AddGroupMemberActivity.class);
				intent.putExtra("GroupId", mGroupId);
				// The current list goes to the add screen; request code 1 is the one
				// onActivityResult forwards.
				intent.putParcelableArrayListExtra("MembersInfo", mData);
				GroupMembersActivity.this.startActivityForResult(intent, 1);
				
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Opens the member's home page path in BaseActivity under request code 2, which
				// onActivityResult does not act on.
				intent.putExtra("url", "site/homepage?personid=" + mData.get(position).MemberUserId);
				intent.setClass(mContext, BaseActivity.class);
				((Activity) mContext).startActivityForResult(intent, 2);
				
			}
		});
	}
	
	//获取聊天组成员
	private void getGroupMember(String groupId) {
		Map<String, Object> param = AppInfo.getCommonParams();
		param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
		param.put("ChatGroupId", groupId);
		// No dialog is shown for this fetch; a null response, IsBizSuccess false or a JSON error
		// leaves the passed-in list on screen without any message.
		NetManager.Instance().JSONRequestData(mContext, "FInstantMessage/GetChatGroupMembers", param, new NetManager.ResultCallback() {
			
			@Override
			public void resultData(String response) {
				if (response != null) {
					try {
						JSONObject jsonObj = new JSONObject(response);
						boolean isBizSuccess = jsonObj.getBoolean("IsBizSuccess");
						if (isBizSuccess) {
							String arrayStr = jsonObj.getJSONArray("Models").toString();
							Gson gson = new Gson();
							// The TypeToken carries the element type that a plain List class would
							// lose to erasure, so Gson builds GroupMemeberData objects.
							Type type = new TypeToken<List<GroupMemeberData>>() {}.getType();
							mData = gson.fromJson(arrayStr, type);
							// mData now points to a new list, so the adapter must be given it too;
							// otherwise the click handlers would index a different list than the
							// one shown.
							mAdapter.setData(mData);
							mAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful result of the add screen (request 1) is passed straight back to this
		// screen's caller and this screen closes.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			GroupMembersActivity.this.setResult(Activity.RESULT_OK, data);
			GroupMembersActivity.this.finish();
		}
	}
}

/*
 * Lets the user pick members of a chat group and delete them on the server, then hands the
 * remaining members back to the caller. The member list and group id arrive as intent extras and
 * are shown through DelGroupMemeberAdapter. Each row tap flips that member's isChoose flag and
 * keeps mDelMemberIds in step, and the right title text shows the count. Tapping that text posts
 * the ids to FInstantMessage/DeleteMember. On success the chosen rows are dropped and the trimmed
 * list is returned under "membersData" with RESULT_OK.
 */
package com.lab.web.activity.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lab.web.MyApplication;
import com.lab.web.adapter.DelGroupMemeberAdapter;
import com.lab.web.common.AppInfo;
import com.lab.web.common.net.NetManager;
import com.lab.web.data.GroupMemeberData;
import com.tonglu.lab.yitaitai.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DelGroupMemberActivity extends IMBaseActivity {
	private ListView mListView;
	private ArrayList<GroupMemeberData> mMemberData = new ArrayList<GroupMemeberData>();
	private DelGroupMemeberAdapter mAdapter;
	private String mGroupId;

	/**
	 * Grows and shrinks with each row tap, so its size is the count shown on the delete text and
	 * the click check.
	 */
	private ArrayList<String> mDelMemberIds = new ArrayList<String>();
	/**
	 * The signed-in user, whose own row cannot be selected.
	 */
	private String mUserId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Extras must be in place before setContentView, which runs initView and hands mMemberData
		// to the adapter; the extra replaces the field's initial empty list.
		mGroupId = getIntent().getStringExtra("GroupId");
		mMemberData = getIntent().getParcelableArrayListExtra("MembersInfo");
		mUserId = MyApplication.getInstance().getSpUtil().getUserId();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_list);
	}

	@Override
	protected void initView() {
		super.initView();
		mTitleView.setText("删除成员");
		mRightTextView.setVisibility(View.VISIBLE);
		mRightTextView.setText("删除");
		// Starts in the zero-selection state, with the plain label and the no-delete color.
		changeRightTextColor(0);
		mListView = (ListView) findViewById(R.id.common_list);
		mListView.setDivider(null);
		mAdapter = new DelGroupMemeberAdapter(mContext, mMemberData);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GroupMemeberData member = mMemberData.get(position);
				// Taps on the user's own row are ignored, so the user cannot select themself for
				// removal.
				if (!member.MemberUserId.equals(mUserId)) {
					member.isChoose = !member.isChoose;
					mAdapter.notifyDataSetChanged();
					if (member.isChoose) {
						mDelMemberIds.add(member.MemberUserId);
					} else {
						// remove(Object) removes by value, not by index, so the id string itself
						// is matched.
						mDelMemberIds.remove(member.MemberUserId);
					}
					changeRightTextColor(mDelMemberIds.size());
				}
				
			}
		});
		mRightTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDelMemberIds.size() > 0) {
					delGroupMembers();
				} else {
					Toast.makeText(mContext, "请选择要删除的成员！", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
	}
	
	//选中个数改变删除按钮文字和文字颜色
	private void changeRightTextColor(int num) {
		// For example, three selected members give the label 删除(3) in the can-delete color, and
		// zero restores the plain label.
		if (num > 0) {
			mRightTextView.setText("删除(" + num + ")");
			mRightTextView.setTextColor(getResources().getColor(R.color.text_color_can_del));
		} else {
			mRightTextView.setText("删除");
			mRightTextView.setTextColor(getResources().getColor(R.color.text_color_no_del));
		}
	}
	
	//删除聊天组成员
	private void delGroupMembers() {
		// The dialog is closed in the callback before the response is checked, so it also closes
		// on a null response, which otherwise shows nothing.
		showDialog(mContext, "数据加载中... ");
		Map<String, Object> param = AppInfo.getCommonParams();
		param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
		param.put("ChatGroupId", mGroupId);
		param.put("MemberIds", mDelMemberIds);
		NetManager.Instance().JSONRequestData(mContext, "FInstantMessage/DeleteMember", param, new NetManager.ResultCallback() {

			@Override
			public void resultData(String response) {
				closeDialog();
				if (response != null) {
					try {
						JSONObject jsonObj = new JSONObject(response);
						boolean isBizSuccess = jsonObj.getBoolean("IsBizSuccess");
						if (isBizSuccess) {
							Toast.makeText(mContext, "删除成功！", Toast.LENGTH_LONG).show();
							// An Iterator lets rows be removed while walking the list without a
							// ConcurrentModificationException; rows are picked by their isChoose
							// flag, not by the id list.
							Iterator<GroupMemeberData> iterator = mMemberData.iterator();
							while (iterator.hasNext()) {
								if (iterator.next().isChoose) {
									iterator.remove();
								}
							}
							// The caller receives the list without the deleted members, under the
							// key membersData.
							Intent intent = new Intent();
							intent.putParcelableArrayListExtra("membersData", mMemberData);
							DelGroupMemberActivity.this.setResult(Activity.RESULT_OK, intent);
							DelGroupMemberActivity.this.finish();
						} else {
							Toast.makeText(mContext, "删除失败！", Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(mContext, "删除失败！", Toast.LENGTH_LONG).show();
					}	
				}
			}
		});
	}
}

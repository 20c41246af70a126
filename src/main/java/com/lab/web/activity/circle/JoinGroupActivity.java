/*
 * Shows a group passed in as "groupData", loads its member count from the server and lets the user
 * join it. Joining calls the invite endpoint with the current user as the only invitee. On success
 * it opens the group chat under request code 12. When that chat returns, its result is passed
 * straight back to this screen's caller and the screen closes.
 */
package com.lab.web.activity.circle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lab.web.MyApplication;
import com.lab.web.common.AppInfo;
import com.lab.web.common.net.NetManager;
import com.lab.web.data.GroupInfoData;
import com.lab.web.view.RoundRectImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tonglu.lab.yitaitai.R;
import com.velleRia.data.CategoryId;
import com.velleRia.data.db.ConversationInfo;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示群聊信息，用户可以选择加入群聊
 */
public class JoinGroupActivity extends IMBaseActivity {

	private RoundRectImageView mHeadView;
	private TextView mNameView, mNumView;
	private Button mJoinView;
	/**
	 * Image options with the default group picture for loading, for an empty URI and on failure.
	 */
	private DisplayImageOptions options;

	private GroupInfoData mGroupData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mGroupData = getIntent().getParcelableExtra("groupData");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_group);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.nor_group_head)
				.showImageForEmptyUri(R.mipmap.nor_group_head)
				.showImageOnFail(R.mipmap.nor_group_head)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();
		// Runs at the end of onCreate, after the image options it passes to the loader are built.
		initData();
	}

	@Override
	protected void initView() {
		super.initView();
		mTitleView.setText("加入该群");
		mHeadView = (RoundRectImageView) findViewById(R.id.join_group_head);
		mNameView = (TextView) findViewById(R.id.join_group_name);
		mNumView = (TextView) findViewById(R.id.join_group_num);
		mJoinView = (Button) findViewById(R.id.join_group_join);

		mJoinView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The group id comes from the passed-in data; joinGroup adds the current user.
				joinGroup(mGroupData.ChatGroupId);
			}
		});
	}

	private void initData() {
		if (mGroupData != null) {
			ImageLoader.getInstance().displayImage(mGroupData.GroupPhoto, mHeadView, options);
			mNameView.setText(mGroupData.GroupName + "");
			// The member request is sent only when group data was passed; without it the name,
			// picture and count keep their layout defaults.
			Map<String, Object> param = AppInfo.getCommonParams();
			param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
			param.put("ChatGroupId", mGroupData.ChatGroupId);
			NetManager.Instance().JSONRequestData(mContext, "FInstantMessage/GetChatGroupMembers", param, new NetManager.ResultCallback() {
				@Override
				public void resultData(String result) {
					if (result != null) {
						try {
							JSONObject res = new JSONObject(result);
							if (res.getBoolean("IsBizSuccess")) {
								// The count is the length of the Models array, e.g. five entries
								// show as (共5人); on failure the count view keeps its previous
								// text.
								mNumView.setText("(共" + res.getJSONArray("Models").length() + "人)");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	/*
	 * FInstantMessage/InviteGroupChat 邀请好友加入群
	 */
	private void joinGroup(final String groupId ) {
		showDialog(mContext, getString(R.string.loading));
		Map<String, Object> param = AppInfo.getCommonParams();
		param.put("ChatGroupId", groupId);
		// Joining is sent as an invitation whose list holds only the current user's id.
		ArrayList<String> inviteUserIds = new ArrayList<String>();
		inviteUserIds.add(MyApplication.getInstance().getSpUtil().getUserId());
		param.put("InviteUserIds", inviteUserIds);

		NetManager.Instance().JSONRequestData(mContext, "FInstantMessage/InviteGroupChat", param, new NetManager.ResultCallback() {
			@Override
			public void resultData(String result) {
				closeDialog();

				if (result != null) {

					try {
						JSONObject res = new JSONObject(result);
						boolean status = res.getBoolean("IsBizSuccess");

						if (status) {
							Intent intent = new Intent();
							intent.setClass(mContext, IMMessageActivity.class);
							// The conversation is built from the group id and name with the GROUP
							// category, the same way MyGroupActivity builds one when a listed
							// group is tapped.
							ConversationInfo conversationInfo = new ConversationInfo();
							conversationInfo.setTargetId(groupId);
							conversationInfo.setCategoryId(CategoryId.GROUP);
							conversationInfo.setConversationTitle(mGroupData.GroupName);
							intent.putExtra("conversation", conversationInfo);
							startActivityForResult(intent, 12);
						} else {
							// A false IsBizSuccess shows the server's ErrMsg; a null result or
							// malformed JSON shows nothing.
							Toast.makeText(mContext, res.getString("ErrMsg"), Toast.LENGTH_SHORT).show();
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

		// The chat screen's result code and data are forwarded unchanged, so the caller sees them
		// as if it had opened the chat itself.
		if (requestCode == 12){
			setResult(resultCode, data);
			finish();
		}

	}
}

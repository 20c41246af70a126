/*
 * Lists the groups the current user belongs to, fetched from the server, and opens a group's chat
 * when a row is tapped. The add icon opens group creation under request code 14, and the chat
 * opens under code 12. The list is fetched again after any return from group creation, or when the
 * chat returns result code 3. Each successful fetch replaces mData and gives that same list to the
 * adapter, so tap positions match the rows shown.
 */
package com.lab.web.activity.circle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lab.web.MyApplication;
import com.lab.web.adapter.MyGroupAdapter;
import com.lab.web.common.AppInfo;
import com.lab.web.common.net.NetManager;
import com.lab.web.data.ChatGroupData;
import com.tonglu.lab.yitaitai.R;
import com.velleRia.data.CategoryId;
import com.velleRia.data.db.ConversationInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGroupActivity extends IMBaseActivity {

	private ListView mListView;
	/**
	 * Backing list for item clicks; each successful fetch replaces it, and position indexes into
	 * the list the adapter was given.
	 */
	private ArrayList<ChatGroupData> mData = new ArrayList<ChatGroupData>();
	private MyGroupAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_list);
		// Loads the list once on creation; later loads come only from onActivityResult.
		getMyGroup();
	}

	@Override
	protected void initView() {
		super.initView();
		mTitleView.setText("我的群聊");
		mRightView.setVisibility(View.VISIBLE);
		mRightView.setImageResource(R.mipmap.icon_add2);

		mListView = (ListView) findViewById(R.id.common_list);
		mListView.setDivider(null);
		mAdapter = new MyGroupAdapter(mContext);
		mListView.setAdapter(mAdapter);

		mRightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, CreateGroupActivity.class);
				startActivityForResult(intent, 14);
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Until the first fetch succeeds, mData is the empty list created with the field.
				ChatGroupData data = mData.get(position);
				ConversationInfo conversation = new ConversationInfo();
				conversation.setTargetId(data.ChatGroupId);
				// CategoryId.GROUP marks a group conversation.
				conversation.setCategoryId(CategoryId.GROUP);
				conversation.setConversationTitle(data.GroupName);
				Intent intent = new Intent(mContext, IMMessageActivity.class);
				intent.putExtra("conversation", conversation);
				startActivityForResult(intent, 12);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 建群后或退出群聊后重新加载
		if (requestCode == 14 || (requestCode == 12 && resultCode == 3)) {
			getMyGroup();
		}
	}

	private void getMyGroup(){
		showDialog(mContext, "数据加载中...");
		Map<String, Object> param = AppInfo.getCommonParams();
		param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
		NetManager.Instance().JSONRequestData(mContext, "FContactNote/ChatGroupOfMe", param, new NetManager.ResultCallback() {
			@Override
			public void resultData(String result) {
				closeDialog();

				if (result != null) {
					try {
						JSONObject res = new JSONObject(result);
						boolean status = res.getBoolean("IsBizSuccess");
						// On a false IsBizSuccess, a null result or malformed JSON, the previous
						// list stays on screen.
						if (status) {
							String dataStr = res.getJSONArray("Models").toString();
							Gson gson = new Gson();
							Type type = new TypeToken<List<ChatGroupData>>() {
							}.getType();
							// This works because Gson turns a List type into an ArrayList.
							mData = gson.fromJson(dataStr, type);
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
}

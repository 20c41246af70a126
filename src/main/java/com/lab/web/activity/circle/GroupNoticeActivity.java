/*
 * Edits a chat group's notice and saves it to the server. The group id and current notice arrive
 * as extras. initView puts the notice in an EditText and keeps the save text's color in step with
 * whether the field has text. Saving posts the text to FInstantMessage/UpdateChatGroupInfo and, on
 * success, returns it under "notice" with RESULT_OK and closes.
 */
package com.lab.web.activity.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lab.web.MyApplication;
import com.lab.web.common.AppInfo;
import com.lab.web.common.net.NetManager;
import com.tonglu.lab.yitaitai.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupNoticeActivity extends IMBaseActivity {
	
	private EditText mEditText;
	private String mGroupId;
	private String mNoticeContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before setContentView because initView, which that call runs, fills the edit field
		// from mNoticeContent.
		mGroupId = getIntent().getStringExtra("GroupId");
		mNoticeContent = getIntent().getStringExtra("NoticeContent");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_notice);
	}

	@Override
	protected void initView() {
		super.initView();
		mTitleView.setText("群公告");
		mRightTextView.setVisibility(View.VISIBLE);
		mRightTextView.setText("保存");
		mEditText = (EditText) findViewById(R.id.group_notice_edit);
		if (mNoticeContent != null) {
			mEditText.setText(mNoticeContent);
			// Moves the cursor to the end of the loaded notice so typing appends to it.
			mEditText.setSelection(mEditText.getText().length());
		}
		// Sets the initial color from the incoming notice; a null or empty notice gives the
		// no-click color.
		changeRightTextColor(mNoticeContent);
		mEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so clearing the field greys the save text again.
				changeRightTextColor(mEditText.getText().toString());
				
			}
		});
		mRightTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String content = mEditText.getText().toString();
				// The color is only a hint; this is the real check, and content that
				// AppInfo.isEmpty rejects gets a prompt instead of a request.
				if (!AppInfo.isEmpty(content)) {
					alertNotice(content);
				} else {
					Toast.makeText(mContext, "请输入群公告！", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	//保存按钮是否可点击
	private void changeRightTextColor(String content) {
		// Only the color changes; the save text stays clickable either way.
		if (content != null && content.length() > 0) {
			mRightTextView.setTextColor(getResources().getColor(R.color.text_color_can_click));
		} else {
			mRightTextView.setTextColor(getResources().getColor(R.color.text_color_no_click));
		}
	}
	
	//保存群组公告
	private void alertNotice(final String notice) {
		// notice is final so the callback can send the saved text back in the result.
		this.showDialog(mContext, "数据加载中... ");
		Map<String, Object> param = AppInfo.getCommonParams();
		param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
		param.put("ChatGroupId", mGroupId);
		param.put("GroupNotice", notice);
		NetManager.Instance().JSONRequestData(mContext, "FInstantMessage/UpdateChatGroupInfo", param, new NetManager.ResultCallback() {
			
			@Override
			public void resultData(String response) {
				// The dialog is closed first so it goes away on every outcome, including a null
				// response, which shows no message.
				GroupNoticeActivity.this.closeDialog();
				if (response != null) {
					try {
						JSONObject jsonObj = new JSONObject(response);
						boolean isBizSuccess = jsonObj.getBoolean("IsBizSuccess");
						if (isBizSuccess) {
							Toast.makeText(mContext, "保存成功！", Toast.LENGTH_LONG).show();
							Intent intent = new Intent();
							intent.putExtra("notice", notice);
							GroupNoticeActivity.this.setResult(Activity.RESULT_OK, intent);
							GroupNoticeActivity.this.finish();
						} else {
							Toast.makeText(mContext, "保存失败！", Toast.LENGTH_LONG).show();	
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(mContext, "保存失败！", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}
}

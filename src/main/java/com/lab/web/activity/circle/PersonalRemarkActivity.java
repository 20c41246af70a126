/*
 * Edits the remark for one contact, whose id and current remark arrive as the "userId" and "name"
 * extras. The Save label is tinted clickable only while the text is non-empty, and editTextChange
 * updates the tint on every edit. Saving posts the remark to the server. Only on success does the
 * screen return RESULT_OK with the text under "remark" and close, which IMPersonInfoActivity reads
 * under request code 13.
 */
package com.lab.web.activity.circle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lab.web.MyApplication;
import com.lab.web.common.AppInfo;
import com.lab.web.common.net.NetManager;
import com.lab.web.view.CleanableEditText;
import com.tonglu.lab.yitaitai.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalRemarkActivity extends IMBaseActivity implements CleanableEditText.EditTextChangeListener {

	private CleanableEditText mEditText;
	private String mNameStr;
	private String mContactUserId;	//联系人userid

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContactUserId = getIntent().getStringExtra("userId");
		mNameStr = getIntent().getStringExtra("name");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_remark);
	}

	@Override
	protected void initView() {
		super.initView();
		mTitleView.setText("添加备注与标签");
		mRightTextView.setVisibility(View.VISIBLE);
		mRightTextView.setText("保存");
		// Tints Save from the passed-in remark before the field is filled, so a screen opened with
		// no remark starts not-clickable.
		changeRightTextColor(mNameStr);
		mEditText = (CleanableEditText) findViewById(R.id.personal_remark_name);
		mEditText.setEditTextChangeListener(this);
		if (mNameStr != null) {
			mEditText.setText(mNameStr);
			// Puts the cursor after the prefilled remark, e.g. at index 3 for a three-character
			// name.
			mEditText.setSelection(mNameStr.length());
		}
		mRightTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Like its colour, the save does nothing while the remark is empty.
				if (mEditText.length() > 0) {
					alertRemark(mEditText.getText().toString());
				}
			}
		});
	}

	/**
	 * Null and empty both give the not-clickable colour; any non-empty text, even a single space,
	 * gives the clickable one.
	 */
	private void changeRightTextColor(String nameStr) {
		if (nameStr != null) {
			if (nameStr.length() > 0) {
				mRightTextView.setTextColor(getResources().getColor(R.color.text_color_can_click));
			} else {
				mRightTextView.setTextColor(getResources().getColor(R.color.text_color_no_click));
			}
		} else {
			mRightTextView.setTextColor(getResources().getColor(R.color.text_color_no_click));
		}
	}

	@Override
	public void editTextChange(View view, String string) {
		changeRightTextColor(string);
	}

	/*
	 * FContactNote/ContactNoteUserBak 设置联系人备注
	 */
	private void alertRemark(final String remark) {
		showDialog(mContext, "数据加载中... ");
		Map<String, Object> param = AppInfo.getCommonParams();
		param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
		param.put("ContactUserId", mContactUserId);
		// Bak carries the new remark text for the pair named by UserId and ContactUserId.
		param.put("Bak", remark);

		NetManager.Instance().JSONRequestData(mContext, "FContactNote/ContactNoteUserBak", param, new NetManager.ResultCallback() {
			@Override
			public void resultData(String result) {
				closeDialog();
				if (result != null) {
					try {
						JSONObject res = new JSONObject(result);
						boolean status = res.getBoolean("IsBizSuccess");
						if (status) {
							Toast.makeText(mContext, "保存成功！", Toast.LENGTH_LONG).show();
							//通知更新
							Intent intent = new Intent();
							intent.putExtra("remark", remark);
							setResult(RESULT_OK, intent);
							finish();
						} else {
							// On failure the screen stays open with the typed text kept; a null
							// result or malformed JSON shows no message.
							Toast.makeText(mContext, "保存失败！", Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

}

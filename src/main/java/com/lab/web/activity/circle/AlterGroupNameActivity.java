/*
 * Edits a chat group's name. The group id and current name come from intent extras and the name is
 * pre-filled in the editor. The Save label's colour follows whether the text is empty. On Save the
 * name is posted to "FInstantMessage/UpdateChatGroupInfo", and on business success the screen
 * returns the new name under "groupName" with RESULT_OK and closes.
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

/**
 * 修改群名称
 */
public class AlterGroupNameActivity extends IMBaseActivity implements CleanableEditText.EditTextChangeListener {
    private CleanableEditText mEditText;
    private String mGroupId;
    private String mGroupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView reads mGroupName, so both extras are taken before the base onCreate and the
        // layout setup run.
        mGroupId = getIntent().getStringExtra("GroupId");
        mGroupName = getIntent().getStringExtra("GroupName");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_group_name);
    }

    @Override
    protected void initView() {
        super.initView();
        mTitleView.setText("群聊名称");
        mRightTextView.setVisibility(View.VISIBLE);
        mRightTextView.setText("保存");
        mEditText = (CleanableEditText) findViewById(R.id.alert_group_name_edittext);
        mEditText.setEditTextChangeListener(this);
        if(mGroupName != null){
            mEditText.setText(mGroupName);
            // Puts the caret after the pre-filled name.
            mEditText.setSelection(mEditText.getText().length());
        }
        // Sets the starting colour from the incoming name; a missing or empty name starts greyed.
        changeRightTextColor(mGroupName);
        mRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = mEditText.getText().toString();
                // Empty text sends no request and only shows a toast.
                if(s != null && s.length() > 0){
                    alertGroupName(s);
                }else{
                    Toast.makeText(mContext,"请输入昵称！",Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * 改变保存颜色
     */
    private void changeRightTextColor(String s){
        // Only the colour changes; the Save click checks the length again on its own.
        if(s != null && s.length() > 0){
            mRightTextView.setTextColor(getResources().getColor(R.color.text_color_can_click));
        }else{
            mRightTextView.setTextColor(getResources().getColor(R.color.text_color_no_click));
        }
    }

    @Override
    public void editTextChange(View v, String s) {
       // Listener registered in initView; it recolours Save from the editor's current text.
       changeRightTextColor(s);
    }

    /**
     * 修改群名称
     */
    private void alertGroupName(final String groupName){
        // The callback closes this dialog before looking at the result, whatever the outcome.
        showDialog(mContext,"数据加载中... ");
        Map<String, Object> map = AppInfo.getCommonParams();
        map.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
        map.put("ChatGroupId", mGroupId);
        map.put("GroupName",groupName);
        NetManager.Instance().JSONRequestData(mContext, "FInstantMessage/UpdateChatGroupInfo", map, new NetManager.ResultCallback() {
            @Override
            public void resultData(String result) {
                closeDialog();
                try {
                    // A null result leaves the screen open with no message.
                    if(result != null){
                        JSONObject object = new JSONObject(result);
                        // A missing "IsBizSuccess" key throws JSONException, which is caught
                        // below, and the screen stays open.
                        boolean IsBizSuccess = object.getBoolean("IsBizSuccess");
                        if(IsBizSuccess){
                            Toast.makeText(mContext,"保存成功！",Toast.LENGTH_LONG).show();
                            Intent intent = new Intent();
                            // The caller reads the saved name back under "groupName".
                            intent.putExtra("groupName",groupName);
                            setResult(RESULT_OK,intent);
                            finish();
                        }else{
                            Toast.makeText(mContext,"保存失败！",Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

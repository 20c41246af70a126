/*
 * Edits the user's own nickname within one chat group. The group id and current nickname arrive as
 * intent extras and the nickname pre-fills the editor. Typing recolours the Save label by whether
 * the text is empty. Saving posts the value as "Name" to
 * "FInstantMessage/UpdateUserChatGroupName", and on business success the screen hands back
 * "nickName" with RESULT_OK and finishes.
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
 * 修改在本群昵称
 */
public class AlterGroupNickNameActivity  extends IMBaseActivity  implements CleanableEditText.EditTextChangeListener{
    private CleanableEditText mEditText;
    private String mGroupId;
    private String mNickName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both fields are set before super.onCreate and setContentView, because initView reads
        // mNickName.
        mGroupId = getIntent().getStringExtra("GroupId");
        mNickName = getIntent().getStringExtra("NickName");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_group_nickname);
    }

    @Override
    protected void initView() {
        super.initView();
        mTitleView.setText("我在本群的昵称");
        mRightTextView.setVisibility(View.VISIBLE);
        mRightTextView.setText("保存");
        mEditText = (CleanableEditText) findViewById(R.id.alert_group_nickname_edittext);
        mEditText.setEditTextChangeListener(this);
        if(mNickName != null){
            mEditText.setText(""+mNickName);
            // Moves the caret to the end of the pre-filled nickname.
            mEditText.setSelection(mEditText.getText().length());
        }
        // A null or empty starting nickname leaves Save greyed at first.
        changeRightTextColor(mNickName);
        mRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = mEditText.getText().toString();
                // Empty input sends nothing and shows a toast instead.
                if(s != null && s.length() > 0){
                    alertNickName(s);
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
        // This only changes the colour; the click handler does its own length check.
        if(s != null && s.length() > 0){
            mRightTextView.setTextColor(getResources().getColor(R.color.text_color_can_click));
        }else{
            mRightTextView.setTextColor(getResources().getColor(R.color.text_color_no_click));
        }
    }


    @Override
    public void editTextChange(View v, String s) {
        // Called through the listener set in initView each time the text changes.
        changeRightTextColor(s);
    }


    /**
     * 修改我在本群昵称
     */
    private void alertNickName(final String nickName){
        // Closed as the first step of the callback, on success and failure alike.
        showDialog(mContext, "数据加载中... ");
        Map<String, Object> map = AppInfo.getCommonParams();
        map.put("UserId",MyApplication.getInstance().getSpUtil().getUserId());
        map.put("ChatGroupId",mGroupId);
        map.put("Name",nickName);
        NetManager.Instance().JSONRequestData(mContext, "FInstantMessage/UpdateUserChatGroupName", map, new NetManager.ResultCallback() {
            @Override
            public void resultData(String result) {
                closeDialog();
                try {
                    // A null result leaves the screen open and shows no toast.
                    if(result != null){
                        JSONObject object = new JSONObject(result);
                        // If the key is absent, JSONException is caught and printed and nothing
                        // else happens.
                        boolean IsBizSuccess = object.getBoolean("IsBizSuccess");
                        if(IsBizSuccess){
                            Toast.makeText(mContext,"保存成功！",Toast.LENGTH_LONG).show();
                            Intent intent = new Intent();
                            // Returned to the caller under "nickName" together with RESULT_OK.
                            intent.putExtra("nickName",nickName);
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

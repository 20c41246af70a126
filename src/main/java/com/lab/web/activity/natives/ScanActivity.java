/*
 * Routes decoded scan text from the scanner base class by the kind of link it holds: a personal
 * homepage opens a web page for that user, a group chat code looks the group up on the server and
 * opens either its chat or a join screen, and anything else is shown as plain text. Each screen is
 * started for a result, and when it returns, its result code and data are passed back to this
 * activity's caller before it closes.
 */
package com.lab.web.activity.natives;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lab.web.MyApplication;
import com.lab.web.activity.BaseActivity;
import com.lab.web.activity.circle.IMMessageActivity;
import com.lab.web.activity.circle.JoinGroupActivity;
import com.lab.web.common.AppInfo;
import com.lab.web.common.net.NetManager;
import com.lab.web.data.GroupInfoData;
import com.velleRia.data.CategoryId;
import com.velleRia.data.db.ConversationInfo;
import com.zbar.lib.BaseScanActivity;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ScanActivity.java
 * @Description: ScanActivity
 */
public class ScanActivity extends BaseScanActivity {

    private Dialog dialog;

    @Override
    protected void scanResultCallback(String result) {
        Log.d("yitaitai", "" + result);
        // A null result only shows a toast about an invalid code.
        if (result == null) {
            Toast.makeText(mContext, "扫码的二维码不正确！", Toast.LENGTH_SHORT).show();
        } else if (result.contains("site/homepage")) {//这里是个人
            // The id is the text after the last '=', so …/site/homepage?personid=42 gives 42; with
            // no '=' the whole result is taken.
            String userId = result.substring(result.lastIndexOf("=") + 1);
            if (userId != null) {
                Intent intent = new Intent();
                intent.putExtra("url", "site/homepage?personid=" + userId);
                intent.setClass(mContext, BaseActivity.class);
                startActivityForResult(intent, 2);
            }
        } else if (result.contains("chatUserid")) {
            // The type and the chat user id are the query's "type" and "chatUserid", in either
            // order. Only type 1000, a group, is acted on; other types do nothing.
            String type = Uri.parse(result).getQueryParameter("type");
            String chatUserid = Uri.parse(result).getQueryParameter("chatUserid");
            if ("1000".equals(type)) {//群聊
                getGroupInfo(chatUserid);
            }
        } else {
            // Any other text goes to CaptureResultActivity under the "result" extra.
            Intent intent = new Intent();
            intent.putExtra("result", result);
            intent.setClass(mContext, CaptureResultActivity.class);
            startActivityForResult(intent, 20);
        }
    }

    /**
     * Asks the server for the group's base info as the current user, then routes to the group chat
     * or the join screen.
     */
    private void getGroupInfo(final String groupId) {
        Map<String, Object> param = AppInfo.getCommonParams();
        param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
        param.put("ChatGroupId", groupId);
        NetManager.Instance().JSONRequestData(mContext, "FInstantMessage/GetChatGroupBaseInfo", param, new NetManager.ResultCallback() {
            @Override
            public void resultData(String response) {
                // A null response does nothing.
                if (response != null) {
                    try {
                        // getBoolean throws JSONException when IsBizSuccess is missing or not
                        // readable as a boolean; that is caught and only printed, so nothing
                        // opens.
                        boolean isBizSuccess = new JSONObject(response).getBoolean("IsBizSuccess");
                        if (isBizSuccess) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<GroupInfoData>() {
                            }.getType();
                            // The whole response is mapped onto GroupInfoData, and ChatGroupId is
                            // set from the scanned id rather than read from the response.
                            GroupInfoData data = gson.fromJson(response, type);
                            data.ChatGroupId = groupId;
                            Intent intent = new Intent();
                            // A non-empty MemberUserName is taken as the current user being a
                            // member, which opens the group conversation; otherwise the group data
                            // goes to the join screen.
                            if (data != null && !AppInfo.isEmpty(data.MemberUserName)) {//当前用户在群里
                                intent.setClass(mContext, IMMessageActivity.class);
                                ConversationInfo info = new ConversationInfo();
                                info.setTargetId(groupId);
                                info.setCategoryId(CategoryId.GROUP);
                                info.setConversationTitle(data.GroupName);
                                intent.putExtra("conversation", info);
                                startActivityForResult(intent, 12);
                            } else {//当前用户不在群里
                                intent.setClass(mContext, JoinGroupActivity.class);
                                intent.putExtra("groupData", data);
                                startActivityForResult(intent, 19);
                            }
                        } else {
                            // A false IsBizSuccess is reported as an expired group code.
                            Toast.makeText(mContext, "群二维码已失效！", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes 2, 12, 19 and 20 are all handled alike: the returned result code and data
        // are forwarded as this activity's own result.
        super.onActivityResult(requestCode, resultCode, intent);
        setResult(resultCode, intent);
        finish();
    }
}

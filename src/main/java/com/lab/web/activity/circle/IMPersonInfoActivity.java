/*
 * Shows a contact's profile from the UserInfoData and ConversationInfo passed in the launching
 * Intent, and sends each tap on its four rows to another screen, a confirm dialog or a server
 * call. updateView paints the profile fields once, when the views are bound. After that the only
 * change is the remark, which comes back from PersonalRemarkActivity under request code 13 and is
 * written into both mData and its label. Removing the contact posts a delete request and, on
 * success, hands the conversation back to the caller with result code 5 before closing.
 */
package com.lab.web.activity.circle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lab.web.MyApplication;
import com.lab.web.activity.BaseActivity;
import com.lab.web.common.AppInfo;
import com.lab.web.common.net.NetManager;
import com.lab.web.data.UserInfoData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tonglu.lab.yitaitai.R;
import com.velleRia.data.db.ConversationInfo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IMPersonInfoActivity extends IMBaseActivity implements View.OnClickListener {

    private LinearLayout mBaseInfoLayout, mRemarkLayout, mClearMsgLayout;
    private CircleImageView mHeadView;
    private TextView mNameView, mSignatureView, mRemarkView;
    private Button mDelView;
    /**
     * Image options for the head view: the default head picture is shown while loading, for an
     * empty URI and on failure, and RGB_565 uses two bytes per pixel instead of the four of
     * ARGB_8888.
     */
    private DisplayImageOptions options;
    private UserInfoData mData;
    /**
     * Conversation with this contact; its messages are cleared through it, and it is returned to
     * the caller after the contact is deleted.
     */
    private ConversationInfo conversationinfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Either extra may be absent; a missing "data" leaves mData null, so updateView draws
        // nothing and every row tap stops at a toast.
        mData = getIntent().getParcelableExtra("data");
        conversationinfo = (ConversationInfo) getIntent().getSerializableExtra("conversation");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.nor_head)
                .showImageForEmptyUri(R.mipmap.nor_head)
                .showImageOnFail(R.mipmap.nor_head)
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    @Override
    protected void initView() {
        super.initView();
        mBaseInfoLayout = (LinearLayout) findViewById(R.id.personal_info_l_base);
        mBaseInfoLayout.setOnClickListener(this);
        mHeadView = (CircleImageView) findViewById(R.id.personal_info_head);
        mNameView = (TextView) findViewById(R.id.personal_info_name);
        mSignatureView = (TextView) findViewById(R.id.personal_info_signature);
        mRemarkLayout = (LinearLayout) findViewById(R.id.personal_info_l_remark);
        mRemarkLayout.setOnClickListener(this);
        mRemarkView = (TextView) findViewById(R.id.personal_info_remark);
        mClearMsgLayout = (LinearLayout) findViewById(R.id.personal_info_l_clear);
        mClearMsgLayout.setOnClickListener(this);
        mDelView = (Button) findViewById(R.id.personal_info_del);
        mDelView.setOnClickListener(this);

        updateView();
    }

    /**
     * Copies nickname (into both the title and the name view), signature and remark into their
     * views and starts the asynchronous head image load; does nothing when no profile was passed.
     */
    private void updateView() {
        if (mData != null) {
            ImageLoader.getInstance().displayImage(mData.Photo, mHeadView, options);
            mTitleView.setText(mData.NickName + "");
            mNameView.setText(mData.NickName + "");
            mSignatureView.setText(mData.Signature + "");
            mRemarkView.setText(mData.RemarkName + "");
        }
    }

    @Override
    public void onClick(View v) {

        // One guard covers every row, because each branch below reads mData.UserId or
        // mData.RemarkName.
        if (mData == null) {
            Toast.makeText(mContext, "获取信息失败！", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent();

        switch (v.getId()) {

            case R.id.personal_info_l_base:
                // The URL is relative and carries the contact's id, e.g. UserId "42" gives
                // site/homepage?personid=42; onActivityResult does not handle request code 2.
                intent.putExtra("url", "site/homepage?personid=" + mData.UserId);
                intent.setClass(mContext, BaseActivity.class);
                startActivityForResult(intent, 2);
                break;

            case R.id.personal_info_l_remark:
                // The remark screen gets the contact id and the current remark so it can prefill
                // its field; its answer comes back under code 13.
                intent.putExtra("userId", mData.UserId);
                intent.putExtra("name", mData.RemarkName);
                intent.setClass(mContext, PersonalRemarkActivity.class);
                startActivityForResult(intent, 13);
                break;

            case R.id.personal_info_l_clear:
            {
                new AlertDialog.Builder(mContext).setMessage("删除当前的聊天记录吗？")
                        .setPositiveButton("清空", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs only after the user confirms; the toast reports the boolean
                                // that clearMessages returns.
                                boolean isCleared = conversationinfo.clearMessages();
                                if (isCleared) {
                                    Toast.makeText(mContext, "清空成功！", Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    Toast.makeText(mContext, "清空失败！", Toast.LENGTH_SHORT).show();
                                }

                            }
                        }).setNegativeButton("取消", null).show();

            }
            break;

            case R.id.personal_info_del:
                // Goes to the server at once; the screen closes only if the server reports
                // success.
                delPersonal(mData.UserId);
                break;

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // PersonalRemarkActivity sets RESULT_OK only after the server saved the remark, and always
        // attaches the "remark" extra, so data is non-null here.
        if (resultCode == RESULT_OK && requestCode == 13) {
            String remark = data.getStringExtra("remark");
            mData.RemarkName = remark;
            mRemarkView.setText(remark);
        }

    }

    /*
     * FInstantMessage/UserContactDelete 解除好友关系
     */
    private void delPersonal(String personalId) {
        showDialog(mContext, "数据加载中... ");
        Map<String, Object> param = AppInfo.getCommonParams();
        // The current user's id from MyApplication's getSpUtil(), together with ToUserId, names
        // the contact link to remove.
        param.put("FromUserId", MyApplication.getInstance().getSpUtil().getUserId());
        param.put("ToUserId", personalId);
        NetManager.Instance().JSONRequestData(mContext, "FInstantMessage/UserContactDelete", param, new NetManager.ResultCallback() {
            @Override
            public void resultData(String result) {
                closeDialog();
                if (result != null) {
                    try {
                        JSONObject res = new JSONObject(result);
                        boolean status = res.getBoolean("IsBizSuccess");
                        // A false IsBizSuccess, a null result or malformed JSON all leave the
                        // screen open with no message.
                        if (status) {
                            Toast.makeText(mContext, "退出成功！", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent();
                            intent.putExtra("conversation", conversationinfo);

                            // Result code 5 plus the conversation extra tells the caller which
                            // conversation belonged to the removed contact.
                            setResult(5, intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}

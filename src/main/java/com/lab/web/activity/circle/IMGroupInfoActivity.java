/*
 * Shows and edits the settings of one group chat, whose conversation arrives in the launching
 * intent under "conversation" and whose member list arrives under "MembersInfo". onCreate starts a
 * request for the group's base info, and a successful reply fills mGroupInfoData and runs
 * updateUI, which fills the name, nickname and notice and builds the QR dialog. Until that data
 * exists, every click handled by onClick only shows a failure toast. Clicks open child screens
 * with distinct request codes, and onActivityResult merges their OK results back into the member
 * list, the loaded data and the views. Back returns the member list with result code 4, and a
 * successful exit returns the conversation with result code 3.
 */
package com.lab.web.activity.circle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lab.web.MyApplication;
import com.lab.web.activity.BaseActivity;
import com.lab.web.adapter.GroupMemberAdapter;
import com.lab.web.common.AppInfo;
import com.lab.web.common.net.NetManager;
import com.lab.web.common.net.NetManager.ResultCallback;
import com.lab.web.data.GroupInfoData;
import com.lab.web.data.GroupMemeberData;
import com.lab.web.view.MyDialog;
import com.lab.web.view.RoundRectImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tonglu.lab.yitaitai.R;
import com.velleRia.data.db.ConversationInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for the settings rows, the exit button and the report
 * dialog buttons, so one switch on view id in onClick dispatches all of them.
 */
public class IMGroupInfoActivity extends IMBaseActivity implements OnClickListener {

    /**
     * Target id of the conversation, sent to the server as ChatGroupId and to child screens as
     * GroupId.
     */
    private String mGroupId;
    /**
     * Title taken from the conversation; the rename result (request 7) replaces it, so the next
     * rename screen starts from the current name.
     */
    private String mGroupName;

    /**
     * The initializer is replaced in onCreate by the caller's list and again by each OK result of
     * requests 5, 6 and 11, so the adapter must be given the new list through setData every time.
     */
    private ArrayList<GroupMemeberData> mMemberData = new ArrayList<>();

    private LinearLayout mAddLayout;
    private LinearLayout mDelLayout;
    private GridView mMemberGridView;

    private GroupMemberAdapter mMemberAdapter;

    private LinearLayout mMembersLayout;
    private TextView mMemberNumView;

    private LinearLayout mGroupNameLayout;
    private TextView mGroupNameView;

    private LinearLayout mGroupScanQRLayout;
    private LinearLayout mGroupNoticeLayout;
    private TextView mGroupNoticeView;

    private LinearLayout mMyNickNameLayout;
    private TextView mMyNickNameView;

    private LinearLayout mClearMsgLayout;
    private LinearLayout mReportLayout;

    /**
     * Built only inside updateUI, so it stays null until group info has loaded; the QR row checks
     * for null before showing it.
     */
    private Dialog mQRDialog;
    /**
     * A new dialog is created on each tap of the report row; the reason buttons and cancel dismiss
     * whichever one was created last.
     */
    private Dialog mReportDialog;

    private Button mExitView;

    /**
     * Parsed server reply; null means the request has not succeeded, which onClick treats as a
     * block on every action.
     */
    private GroupInfoData mGroupInfoData;

    /**
     * Source of the group id and title, target of clearMessages, and the object handed back to the
     * caller after leaving the group.
     */
    private ConversationInfo conversationinfo;

    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The conversation extra is required here: its target id and title become the group id and
        // displayed name.
        conversationinfo = (ConversationInfo) getIntent().getSerializableExtra("conversation");

        mGroupId = conversationinfo.getTargetId();
        mGroupName = conversationinfo.getConversationTitle();

        // The caller's member list feeds the grid size, the adapter and both member counters set
        // in initView.
        mMemberData = getIntent().getParcelableArrayListExtra("MembersInfo");

        setContentView(R.layout.activity_group_info);
        // The group info request starts as soon as the layout is set; its reply is handled later
        // in the callback inside getGroupMember.
        getGroupMember(mGroupId);

        // Group photo options: the default group head image stands in while loading, for an empty
        // URI and on failure, and bitmaps are cached in memory and on disk, decoded as RGB_565
        // with integer subsampling.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.nor_group_head)
                .showImageForEmptyUri(R.mipmap.nor_group_head)
                .showImageOnFail(R.mipmap.nor_group_head)
                .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    @Override
    protected void initView() {
        // mBackView and mTitleView, used further down, are inherited from IMBaseActivity.
        super.initView();
        mMemberGridView = (GridView) findViewById(R.id.group_info_member_grid);
        // The grid is sized from mMemberData before the adapter is attached, so it lays out as one
        // row with a column per member.
        updateGridView();
        mMemberAdapter = new GroupMemberAdapter(mContext, mMemberData);

        mMemberGridView.setAdapter(mMemberAdapter);

        mAddLayout = (LinearLayout) findViewById(R.id.group_info_add);
        mAddLayout.setOnClickListener(this);

        mDelLayout = (LinearLayout) findViewById(R.id.group_info_del);
        mDelLayout.setOnClickListener(this);

        mMembersLayout = (LinearLayout) findViewById(R.id.group_info_l_members);
        mMembersLayout.setOnClickListener(this);
        mMemberNumView = (TextView) findViewById(R.id.group_info_member_num);

        mGroupNameLayout = (LinearLayout) findViewById(R.id.group_info_l_name);
        mGroupNameLayout.setOnClickListener(this);
        mGroupNameView = (TextView) findViewById(R.id.group_info_name);

        mGroupScanQRLayout = (LinearLayout) findViewById(R.id.group_info_l_scan_qr);
        mGroupScanQRLayout.setOnClickListener(this);
        mGroupNoticeLayout = (LinearLayout) findViewById(R.id.group_info_l_notice);
        mGroupNoticeLayout.setOnClickListener(this);
        mGroupNoticeView = (TextView) findViewById(R.id.group_info_notice);

        mMyNickNameLayout = (LinearLayout) findViewById(R.id.group_info_l_nickname);
        mMyNickNameLayout.setOnClickListener(this);
        mMyNickNameView = (TextView) findViewById(R.id.group_info_nickname);

        mClearMsgLayout = (LinearLayout) findViewById(R.id.group_info_l_clear);
        mClearMsgLayout.setOnClickListener(this);
        mReportLayout = (LinearLayout) findViewById(R.id.group_info_l_report);
        mReportLayout.setOnClickListener(this);

        mExitView = (Button) findViewById(R.id.group_info_exit);
        mExitView.setOnClickListener(this);

        // Opens the tapped member's homepage in BaseActivity using a relative URL built from that
        // member's MemberUserId; position indexes mMemberData, the same list the adapter holds.
        mMemberGridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("url", "site/homepage?personid="+mMemberData.get(position).MemberUserId);
                intent.setClass(mContext, BaseActivity.class);
                startActivityForResult(intent, 2);
            }
        });

        // Back hands the current member list to the caller under membersData with result code 4,
        // so additions and removals made from this screen are not lost.
        mBackView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("membersData", mMemberData);
                setResult(4, intent);
                finish();
            }
        });

        // Concatenating with an empty string makes a null title display as the text null rather
        // than passing null to setText.
        mGroupNameView.setText("" + mGroupName);

        // Title and member counter both show the list size; the same two lines are repeated
        // wherever the member list is replaced.
        mTitleView.setText("聊天信息(" + mMemberData.size() + ")");
        mMemberNumView.setText("全部" + mMemberData.size() + "位群成员");
    }

    /**
     * Sizes the grid as a single horizontal row: one fixed 60dp column per member, no spacing,
     * plus 10dp on each side, converted to pixels. Example: 5 members where 60dp is 120px and 10dp
     * is 20px gives 5 × 120 + 2 × 20 = 640px and 5 columns. With zero members the width is only
     * the side padding.
     */
    private void updateGridView() {
        int spaceWith = 0;
        int itemWidth = AppInfo.dipTopx(mContext, 60);
        int gridViewWidth =
                mMemberData.size() * (itemWidth + spaceWith) + AppInfo.dipTopx(mContext, 10.0f) * 2;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridViewWidth,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mMemberGridView.setLayoutParams(params);
        mMemberGridView.setColumnWidth(itemWidth);
        mMemberGridView.setHorizontalSpacing(spaceWith);
        mMemberGridView.setStretchMode(GridView.NO_STRETCH);
        // Column count equals member count, so items never wrap to a second row and the parent can
        // scroll the fixed width.
        mMemberGridView.setNumColumns(mMemberData.size());
    }

    /**
     * Does nothing while mGroupInfoData is null; otherwise copies its fields to the views and
     * builds a fresh QR dialog.
     */
    private void updateUI() {
        if (mGroupInfoData != null) {
            mGroupNameView.setText("" + mGroupInfoData.GroupName);
            mMyNickNameView.setText(mGroupInfoData.MemberUserName);
            // An empty notice leaves the notice view with the text the layout already gives it.
            if (!AppInfo.isEmpty(mGroupInfoData.GroupNotice)) {
                mGroupNoticeView.setText("" + mGroupInfoData.GroupNotice);
            }

            // Only the group master gets the remove-members row made visible; this code never
            // hides it.
            if (mGroupInfoData.IsMaster) {
                mDelLayout.setVisibility(View.VISIBLE);
            }

            // The dialog is built here rather than on tap, so the rename result can later update
            // its caption directly.
            mQRDialog = new Dialog(mContext, R.style.MyDialog);
            mQRDialog.setContentView(R.layout.dialog_group_info_qr);
            mQRDialog.setCanceledOnTouchOutside(true);

            RoundRectImageView groupInfoImageView =
                    (RoundRectImageView) mQRDialog.findViewById(R.id.dialog_group_info_img);
            ImageLoader.getInstance().displayImage(mGroupInfoData.GroupPhoto, groupInfoImageView,options);

            TextView groupInfoNameView =
                    (TextView) mQRDialog.findViewById(R.id.dialog_group_info_txt);
            groupInfoNameView.setText("" + mGroupInfoData.GroupName);

            ImageView groupInfoQRView =
                    (ImageView) mQRDialog.findViewById(R.id.dialog_group_info_qr);
            // The QR image uses disk caching only and no placeholder images, unlike the group
            // photo.
            ImageLoader.getInstance().displayImage(
                    mGroupInfoData.QRCode,
                    groupInfoQRView,
                    new DisplayImageOptions.Builder().cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build());

            // Dims the screen behind the dialog to 0.9; the dim amount in the attributes takes
            // effect with FLAG_DIM_BEHIND set on the window.
            LayoutParams lp = mQRDialog.getWindow().getAttributes();
            lp.dimAmount = 0.9f;
            mQRDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            mQRDialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Every view registered with this listener lands here, including the report dialog buttons,
     * and each of them requires loaded group info.
     */
    @Override
    public void onClick(View v) {
        if (mGroupInfoData == null) { // 未获取到群信息
            Toast.makeText(mContext, "获取群信息失败！", Toast.LENGTH_SHORT).show();
        } else {
            // Used only by branches that start a child screen; each request code chosen below has
            // a matching branch in onActivityResult.
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.group_info_add:
                    intent.setClass(mContext, AddGroupMemberActivity.class);
                    intent.putExtra("GroupId", mGroupId);
                    intent.putParcelableArrayListExtra("MembersInfo", mMemberData);
                    // The add and remove screens get the full current list and are expected to
                    // return the whole new list under membersData.
                    startActivityForResult(intent, 5);
                    break;
                case R.id.group_info_del:
                    intent.setClass(mContext, DelGroupMemberActivity.class);
                    intent.putExtra("GroupId", mGroupId);
                    intent.putParcelableArrayListExtra("MembersInfo", mMemberData);
                    startActivityForResult(intent, 6);
                    break;
                case R.id.group_info_l_members:
                    intent.setClass(mContext, GroupMembersActivity.class);
                    intent.putExtra("GroupId", mGroupId);
                    intent.putParcelableArrayListExtra("MembersInfo", mMemberData);
                    startActivityForResult(intent, 11);
                    break;
                case R.id.group_info_l_name:
                    intent.setClass(mContext, AlterGroupNameActivity.class);
                    intent.putExtra("GroupId", mGroupId);
                    intent.putExtra("GroupName", mGroupName);
                    startActivityForResult(intent, 7);
                    break;
                case R.id.group_info_l_scan_qr:
                    if (mQRDialog != null) {
                        mQRDialog.show();
                    }
                    break;
                // Only the master may edit the notice; other members get an alert instead of the
                // editor.
                case R.id.group_info_l_notice:
                    if (mGroupInfoData.IsMaster) {
                        intent.setClass(mContext, GroupNoticeActivity.class);
                        intent.putExtra("GroupId", mGroupId);
                        intent.putExtra("NoticeContent", mGroupInfoData.GroupNotice);
                        startActivityForResult(intent, 8);
                    } else {
                        showAlertDialog("只有群主才能修改群公告");
                    }
                    break;
                case R.id.group_info_l_nickname:
                    intent.setClass(mContext, AlterGroupNickNameActivity.class);
                    intent.putExtra("GroupId", mGroupId);
                    intent.putExtra("NickName", mGroupInfoData.MemberUserName);
                    startActivityForResult(intent, 9);
                    break;
                // Braces give each confirm dialog its own final local so the anonymous listener
                // can close over it.
                case R.id.group_info_l_clear: {
                    final MyDialog dialog = new MyDialog(mContext);
                    dialog.show();
                    dialog.setTitleStr("删除当前的聊天记录吗？");
                    dialog.setConfirmText("清空");
                    dialog.setConfirmClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Clearing goes through the conversation object, and its boolean
                            // result picks the success or failure toast.
                            boolean isCleared = conversationinfo.clearMessages();

                            if (isCleared) {
                                Toast.makeText(mContext, "清空成功！", Toast.LENGTH_SHORT).show();

                            } else {
                                Toast.makeText(mContext, "清空失败！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
                }
                case R.id.group_info_l_report:
                    // The dialog is shown before its content is set and its window configured
                    // afterwards, since an AlertDialog installs its own content when first shown
                    // and would replace earlier content.
                    View dialogView =
                            getLayoutInflater().inflate(R.layout.dialog_group_report, null);

                    mReportDialog = new AlertDialog.Builder(mContext).create();
                    mReportDialog.show();
                    mReportDialog.setContentView(dialogView);

                    Window window = mReportDialog.getWindow();
                    window.setWindowAnimations(R.style.dialogAnim);
                    // Full-width, content-height window anchored to the bottom with the dialogAnim
                    // animation, making the picker appear as a bottom sheet.
                    window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置

                    // Each reason button and cancel route back into this same onClick, where the
                    // tapped view's label becomes the report text.
                    dialogView.findViewById(R.id.dialog_report_1).setOnClickListener(this);
                    dialogView.findViewById(R.id.dialog_report_2).setOnClickListener(this);
                    dialogView.findViewById(R.id.dialog_report_3).setOnClickListener(this);
                    dialogView.findViewById(R.id.dialog_report_4).setOnClickListener(this);
                    dialogView.findViewById(R.id.dialog_report_5).setOnClickListener(this);
                    dialogView.findViewById(R.id.dialog_cancle).setOnClickListener(this);
                    break;
                case R.id.group_info_exit: {
                    final MyDialog dialog = new MyDialog(mContext);
                    dialog.show();
                    dialog.setTitleStr("退出后不会通知群聊中其他成员，且不会接收此群聊天消息");
                    dialog.setConfirmClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            exitGroup(mGroupId);
                        }
                    });
                    break;
                }
                // Reason buttons pass 1 to 5 as their type; reportGroup scales it by 100 before
                // sending.
                case R.id.dialog_report_1:
                    reportGroup(v, 1);

                    break;
                case R.id.dialog_report_2:
                    reportGroup(v, 2);
                    break;
                case R.id.dialog_report_3:
                    reportGroup(v, 3);
                    break;
                case R.id.dialog_report_4:
                    reportGroup(v, 4);
                    break;
                case R.id.dialog_report_5:
                    reportGroup(v, 5);
                    break;
                case R.id.dialog_cancle:
                    mReportDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only RESULT_OK results are applied; any other result code leaves the list, the loaded data
     * and the views unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 5) { // 添加群成员
                // The child returns the whole new list, which replaces mMemberData, so the grid is
                // resized before the adapter is pointed at the new list and redrawn.
                mMemberData = data.getParcelableArrayListExtra("membersData");
                updateGridView();
                mMemberAdapter.setData(mMemberData);
                mMemberAdapter.notifyDataSetChanged();

                mTitleView.setText("聊天信息(" + mMemberData.size() + ")");
                mMemberNumView.setText("全部" + mMemberData.size() + "位群成员");
            } else if (requestCode == 6) { // 删除群成员
                mMemberData = data.getParcelableArrayListExtra("membersData");
                updateGridView();
                mMemberAdapter.setData(mMemberData);
                mMemberAdapter.notifyDataSetChanged();

                mTitleView.setText("聊天信息(" + mMemberData.size() + ")");
                mMemberNumView.setText("全部" + mMemberData.size() + "位群成员");
            } else if (requestCode == 7) { // 修改名称
                String groupName = data.getStringExtra("groupName");
                // Chained assignment keeps mGroupName and mGroupInfoData.GroupName equal, and the
                // QR dialog caption is updated to match.
                mGroupName = mGroupInfoData.GroupName = groupName;
                mGroupNameView.setText(groupName);
                ((TextView) mQRDialog.findViewById(R.id.dialog_group_info_txt)).setText(groupName);
            } else if (requestCode == 8) { // 群公告
                String notice = data.getStringExtra("notice");
                // Storing the notice in mGroupInfoData means reopening the notice editor passes
                // the new text as NoticeContent.
                mGroupInfoData.GroupNotice = notice;
                mGroupNoticeView.setText(notice);
            } else if (requestCode == 9) { // 群昵称
                String nickName = data.getStringExtra("nickName");
                // Stored back into mGroupInfoData so the nickname screen is opened with the new
                // value next time.
                mGroupInfoData.MemberUserName = nickName;
                mMyNickNameView.setText(nickName);
            } else if (requestCode == 11) { // 查看群成员
                // Viewing all members can also change the list, so its result is handled exactly
                // like add and remove.
                mMemberData = data.getParcelableArrayListExtra("membersData");
                updateGridView();
                mMemberAdapter.setData(mMemberData);
                mMemberAdapter.notifyDataSetChanged();

                mTitleView.setText("聊天信息(" + mMemberData.size() + ")");
                mMemberNumView.setText("全部" + mMemberData.size() + "位群成员");
            }
        }
    }

    /**
     * Shows a loading dialog and posts the user id and group id to GetChatGroupBaseInfo; the
     * callback closes the dialog first in every case. Only when IsBizSuccess is true is the reply
     * parsed and the views filled; on null data, a false flag or a JSON error mGroupInfoData stays
     * null and onClick keeps blocking actions.
     */
    private void getGroupMember(final String groupId) {
        showDialog(mContext, "数据加载中... ");
        Map<String, Object> param = AppInfo.getCommonParams();
        param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
        param.put("ChatGroupId", groupId);

        NetManager.Instance().JSONRequestData(mContext, "FInstantMessage/GetChatGroupBaseInfo", param,
                new ResultCallback() {

                    @Override
                    public void resultData(String data) {
                        closeDialog();
                        if (data != null) {
                            try {
                                JSONObject jsonObj = new JSONObject(data);
                                boolean isBizSuccess = jsonObj.getBoolean("IsBizSuccess");
                                if (isBizSuccess) { // 数据成功返回
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<GroupInfoData>() {
                                    }.getType();
                                    // Gson maps the top-level reply object itself, not a nested
                                    // field, onto GroupInfoData.
                                    mGroupInfoData = gson.fromJson(data, type);

                                    // ChatGroupId is set from the requested id, overriding
                                    // whatever the parse produced for that field.
                                    mGroupInfoData.ChatGroupId = groupId;

                                    updateUI();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Closes the reason picker, then posts a report for this group with a fixed RelateType of 300.
     * ImpeachReasonType is the reason index times 100, so the third button sends 300, and
     * ImpeachReasonContent is the label of the tapped view.
     */
    private void reportGroup(View view, int type) {
        mReportDialog.dismiss();
        showDialog(mContext, "数据加载中... ");
        Map<String, Object> param = AppInfo.getCommonParams();
        param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
        param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
        param.put("RelateId", mGroupId);
        param.put("RelateType", 300);
        param.put("ImpeachReasonType", type * 100);
        // The tapped view is cast to Button to read its label as the reason text.
        param.put("ImpeachReasonContent", ((Button) view).getText());

        NetManager.Instance().JSONRequestData(mContext, "FCommon/ImpeachAction", param, new ResultCallback() {
            @Override
            public void resultData(String data) {
                closeDialog();
                if (data != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(data);
                        boolean isBizSuccess = jsonObj.getBoolean("IsBizSuccess");
                        if (isBizSuccess) {
                            Toast.makeText(mContext, "举报成功！", Toast.LENGTH_LONG).show();
                        } else {
                            // A rejected report shows the server's ErrMsg text instead of the
                            // success toast.
                            Toast.makeText(mContext, jsonObj.getString("ErrMsg"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Leaves the group by posting DeleteMember with a one-element MemberIds list holding the
     * current user's own id. On success it shows a toast, returns the conversation with result
     * code 3 and finishes; on a false flag, null data or a JSON error only the loading dialog is
     * closed and the screen stays open.
     */
    private void exitGroup(final String groupId) {
        showDialog(mContext, "数据加载中... ");
        Map<String, Object> param = AppInfo.getCommonParams();
        param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
        param.put("ChatGroupId", groupId);
        ArrayList<String> memberIds = new ArrayList<String>();
        memberIds.add(MyApplication.getInstance().getSpUtil().getUserId());
        param.put("MemberIds", memberIds);

        NetManager.Instance().JSONRequestData(mContext, "FInstantMessage/DeleteMember", param,
                new ResultCallback() {

                    @Override
                    public void resultData(String data) {
                        closeDialog();
                        if (data != null) {
                            try {
                                JSONObject jsonObj = new JSONObject(data);
                                boolean isBizSuccess = jsonObj.getBoolean("IsBizSuccess");
                                if (isBizSuccess) {
                                    Toast.makeText(mContext, "退出成功！", Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent();
                                    // The conversation is returned so the caller knows which chat
                                    // the user has just left.
                                    intent.putExtra("conversation", conversationinfo);
                                    setResult(3, intent);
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

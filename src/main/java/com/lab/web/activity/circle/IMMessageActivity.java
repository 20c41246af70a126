/*
 * Chat screen for one conversation, passed in the intent as "conversation". It rebuilds mData from
 * the conversation's latest messages, oldest first, and the inner adapter renders each row. The
 * activity registers as IMManager's MessageListener: incoming messages for this conversation are
 * appended, and send results replace the pending copy with the same message id. For groups, the
 * member list is fetched from the network to name senders and is passed to the group info screen.
 * Results from group info (21) and person info (22) can close this screen or reload its messages.
 */
package com.lab.web.activity.circle;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lab.web.MyApplication;
import com.lab.web.common.AppInfo;
import com.lab.web.common.net.NetManager;
import com.lab.web.data.GroupMemeberData;
import com.lab.web.data.UserInfoData;
import com.tonglu.lab.yitaitai.R;
import com.velleRia.IMManager;
import com.velleRia.data.CategoryId;
import com.velleRia.data.db.ChatMessage;
import com.velleRia.data.db.ConversationInfo;
import com.velleRia.listener.MessageListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天界面：显示会话的消息，发送文字消息，右上角进入群信息或个人信息。
 */
public class IMMessageActivity extends IMBaseActivity implements MessageListener {

    /**
     * Maximum number of recent messages read on each loadMessages.
     */
    private static final int MESSAGE_COUNT = 50;

    /**
     * Taken from the intent; every method here dereferences it, so it must be present.
     */
    private ConversationInfo conversationinfo;
    private UserInfoData mContactData;
    /**
     * Null until the member request succeeds or group info returns a list. While null, group
     * senders are shown by their id.
     */
    private ArrayList<GroupMemeberData> mMemberData;

    private ListView mListView;
    private EditText mEditView;
    private Button mSendView;

    /**
     * Oldest message first. loadMessages rebuilds it, sendMessage and onReceiveMessage append to
     * it, and onSendMsgRespone replaces entries in place.
     */
    private ArrayList<ChatMessage> mData = new ArrayList<ChatMessage>();
    private MessageListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both extras are read first, because the title, the right button and loadMessages all
        // read conversationinfo.
        conversationinfo = (ConversationInfo) getIntent().getSerializableExtra("conversation");
        mContactData = getIntent().getParcelableExtra("ContactInfoData");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_message);
        // loadMessages notifies mAdapter, which initView creates, so initView must have run by
        // this point.
        loadMessages();
        if (isGroup()) {
            // Fetches members without opening group info (open is false), so group senders can be
            // named.
            getGroupMember(false);
        }

        IMManager.getInstance(mContext).setSendMsgListener(this);
        // Every shown message now counts as read.
        IMManager.getInstance(mContext).clearMsgUnRead(conversationinfo);
    }

    @Override
    protected void initView() {
        super.initView();
        String title = conversationinfo.getConversationTitle();
        mTitleView.setText(title != null ? title : "");
        mRightTextView.setVisibility(View.VISIBLE);
        mRightTextView.setText(isGroup() ? "群信息" : "详情");
        mRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A group whose members are already loaded opens group info at once; otherwise the
                // fetch opens it after it succeeds.
                if (isGroup()) {
                    if (mMemberData != null) {
                        openGroupInfo();
                    } else {
                        getGroupMember(true);
                    }
                } else {
                    Intent intent = new Intent(mContext, IMPersonInfoActivity.class);
                    intent.putExtra("data", mContactData);
                    intent.putExtra("conversation", conversationinfo);
                    // Request code 22 marks person info and 21 marks group info; onActivityResult
                    // tells them apart by these codes.
                    startActivityForResult(intent, 22);
                }
            }
        });

        mListView = (ListView) findViewById(R.id.im_message_list);
        mAdapter = new MessageListAdapter();
        mListView.setAdapter(mAdapter);
        mEditView = (EditText) findViewById(R.id.im_message_edit);
        mSendView = (Button) findViewById(R.id.im_message_send);
        mSendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters, so IMManager no longer calls into a destroyed activity.
        IMManager.getInstance(mContext).removeSendMsgListener(this);
        super.onDestroy();
    }

    private void loadMessages() {
        mData.clear();
        // The conversation returns newest first. Reversing [c, b, a], where c is newest, gives [a,
        // b, c], so the newest message sits at the bottom. A null list leaves mData empty.
        List<ChatMessage> list = conversationinfo.getLastestMessages(0, MESSAGE_COUNT);
        if (list != null) {
            // 最新的在前，倒序显示
            for (int i = list.size() - 1; i >= 0; i--) {
                mData.add(list.get(i));
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    //个人聊天为会话标题，群聊为该群成员的名称
    private String getSenderName(String senderId) {
        if (!isGroup()) {
            return conversationinfo.getConversationTitle();
        }
        if (mMemberData != null) {
            for (GroupMemeberData member : mMemberData) {
                // Falls back to the raw sender id when members are not loaded or none of them
                // matches.
                if (senderId.equals(member.ClientUserId)) {
                    return member.MemberUserName;
                }
            }
        }
        return senderId;
    }

    private boolean isGroup() {
        // Any category other than PERSONAL is treated as a group.
        return conversationinfo.getCategoryId() != CategoryId.PERSONAL;
    }

    private void sendMessage() {
        String text = mEditView.getText().toString();
        // Whitespace-only input is ignored; any other text is sent untrimmed.
        if (text.trim().length() == 0) {
            return;
        }
        // The returned message is shown right away. Its send status is updated later through
        // onSendMsgRespone, matched by message id.
        ChatMessage msg = IMManager.getInstance(mContext).sendTextMessage(conversationinfo, text);
        mEditView.setText("");
        mData.add(msg);
        mAdapter.notifyDataSetChanged();
    }

    private void openGroupInfo() {
        Intent intent = new Intent(mContext, IMGroupInfoActivity.class);
        intent.putExtra("conversation", conversationinfo);
        intent.putParcelableArrayListExtra("MembersInfo", mMemberData);
        // Code 21 routes the result to the member-update and reload branches of onActivityResult.
        startActivityForResult(intent, 21);
    }

    //获取聊天组成员，成功后刷新消息的发送者名称，open 为 true 时打开群信息
    private void getGroupMember(final boolean open) {
        showDialog(mContext, "数据加载中...");
        Map<String, Object> param = AppInfo.getCommonParams();
        param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
        param.put("ChatGroupId", conversationinfo.getTargetId());
        NetManager.Instance().JSONRequestData(mContext, "FInstantMessage/GetChatGroupMembers", param, new NetManager.ResultCallback() {

            @Override
            public void resultData(String response) {
                // The dialog shown before the request closes before any outcome is handled, so it
                // closes on success and on failure.
                closeDialog();
                if (response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        // Only IsBizSuccess true parses Models into the member list. A missing key
                        // throws a JSONException, which falls through to the failure toast.
                        if (jsonObj.getBoolean("IsBizSuccess")) {
                            String arrayStr = jsonObj.getJSONArray("Models").toString();
                            Type type = new TypeToken<ArrayList<GroupMemeberData>>() {}.getType();
                            mMemberData = new Gson().fromJson(arrayStr, type);
                            // Redraws rows so group messages pick up member names instead of ids.
                            mAdapter.notifyDataSetChanged();
                            if (open) {
                                openGroupInfo();
                            }
                            // Returning here skips the failure toast. A null response, a false
                            // flag and a JSON error all reach it.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Toast.makeText(mContext, "获取群成员失败！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3 退出群聊，5 删除好友：带 conversation 交给上一页
        if (resultCode == 3 || resultCode == 5) {
            setResult(resultCode, data);
            finish();
        } else if (requestCode == 21 && resultCode == 4 && data != null) {
            ArrayList<GroupMemeberData> members = data.getParcelableArrayListExtra("membersData");
            if (members != null) {
                mMemberData = members;
            }
        }
        // 群信息、个人信息里可能清空了聊天记录
        if (requestCode == 21 || requestCode == 22) {
            loadMessages();
        }
    }

    @Override
    public void onSendMsgRespone(ChatMessage msg) {
        // Searches from the end, because a just-sent message sits near the bottom. Only the first
        // match found is replaced.
        for (int i = mData.size() - 1; i >= 0; i--) {
            ChatMessage item = mData.get(i);
            if (msg.getMsgId().equals(item.getMsgId())) {
                mData.set(i, msg);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onReceiveMessage(List messageList) {
        boolean isAdd = false;
        for (Object obj : messageList) {
            ChatMessage msg = (ChatMessage) obj;
            // Keeps only messages whose category and target both match this conversation; messages
            // for other conversations are ignored.
            if (msg.getCategoryId() == conversationinfo.getCategoryId()
                    && conversationinfo.getTargetId().equals(msg.getTargetId())) {
                mData.add(msg);
                isAdd = true;
            }
        }
        if (isAdd) {
            mAdapter.notifyDataSetChanged();
            // Unread is cleared only when something was actually shown.
            IMManager.getInstance(mContext).clearMsgUnRead(conversationinfo);
        }
    }

    @Override
    public void onDownloadAttachedProgress(String attachedId, String fileName, int downFileSize, int i) {

    }

    private class MessageListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public ChatMessage getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and looks up the row's views once, then reuses them through the tag on
            // recycled rows.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_im_message, null);
                holder = new ViewHolder();
                holder.layout = (LinearLayout) convertView.findViewById(R.id.item_im_message_layout);
                holder.nameView = (TextView) convertView.findViewById(R.id.item_im_message_name);
                holder.contentView = (TextView) convertView.findViewById(R.id.item_im_message_content);
                holder.statusView = (TextView) convertView.findViewById(R.id.item_im_message_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ChatMessage item = mData.get(position);
            holder.contentView.setText(item.getContent());
            // Own messages align right and are labeled "我". Other messages align left, named by
            // nickname or else by getSenderName.
            if (item.getIsFromMySelf()) {
                holder.layout.setGravity(Gravity.RIGHT);
                holder.nameView.setText("我");
                // 1 发送中，2 发送成功，其他为发送失败
                if (item.getSendStatus() == 1) {
                    // Each branch sets statusView visibility, because a recycled row may still
                    // show the previous message's status.
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setText("发送中");
                } else if (item.getSendStatus() != 2) {
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setText("发送失败");
                } else {
                    holder.statusView.setVisibility(View.GONE);
                }
            } else {
                holder.layout.setGravity(Gravity.LEFT);
                holder.nameView.setText(item.getNickName() != null ? item.getNickName() : getSenderName(item.getSenderId()));
                holder.statusView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    private class ViewHolder {
        LinearLayout layout;
        TextView nameView;
        TextView contentView;
        TextView statusView;
    }
}

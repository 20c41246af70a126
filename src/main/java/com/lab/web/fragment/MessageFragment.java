/*
 * Shows the messages screen: a list header with two notice rows and a connection banner, followed
 * by one row per instant-messaging conversation. The header counts come from a server request,
 * while the rows are read from IMManager and then given nicknames, photos and group names by two
 * more server lookups. Callbacks from the messaging SDK are turned into mHandler messages, and
 * handleMessage makes the matching list or banner change. Taps open chat or web pages through the
 * top-level fragment, and onActivityResult then removes a conversation or reloads the header. The
 * SDK listeners are registered in onCreateView and removed in onDestroyView.
 */
package com.lab.web.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.swipe.util.Attributes;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lab.web.MyApplication;
import com.lab.web.activity.BaseActivity;
import com.lab.web.activity.circle.IMMessageActivity;
import com.lab.web.adapter.MessageAdapter;
import com.lab.web.common.AppInfo;
import com.lab.web.common.net.NetManager;
import com.lab.web.data.ChatGroupData;
import com.lab.web.data.ChatMessageData;
import com.lab.web.data.InstantMessageData;
import com.lab.web.data.NoticeInfoData;
import com.lab.web.data.UserInfoData;
import com.lab.web.im.db.UserInfoDBManager;
import com.lab.web.im.tools.RestTools;
import com.lab.web.view.OneButtonDialog;
import com.tonglu.lab.yitaitai.R;
import com.velleRia.IMManager;
import com.velleRia.data.CategoryId;
import com.velleRia.data.db.ChatMessage;
import com.velleRia.data.db.ConversationInfo;
import com.velleRia.listener.IConversationListener;
import com.velleRia.listener.MessageListener;
import com.welrato.UCSManager;
import com.welrato.data.UcsReason;
import com.welrato.listener.ILoginListener;
import com.welrato.listener.ISdkStatusListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lab.tonglu.com.yunzhixunlib.YunZhiXunIM;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click handler for the two header rows and as the conversation, message and
 * SDK-status listener for the messaging library.
 */
public class MessageFragment extends Fragment implements
        View.OnClickListener, IConversationListener, MessageListener, ISdkStatusListener {
    /**
     * Both fields hold the same host activity, set in onCreateView. The network callbacks cast
     * mContext to BaseActivity to close its dialog.
     */
    private Context mContext;
    private Activity mActivity;

    private ListView mListView;
    private MessageAdapter mAdapter;
    /**
     * Stays null until InitializeInstantMessage returns a successful response. updateView does
     * nothing while it is null.
     */
    private InstantMessageData mNoticeAndLoveData;
    /**
     * One entry per listed conversation. Because the header view sits at list position 0, row
     * position p reads index p - 1.
     */
    private ArrayList<ChatMessageData> mMessageData = new ArrayList<ChatMessageData>();


    private LinearLayout mNoticeLayout,mLoveLayout;
    private TextView mNoticeContentView;
    private TextView mNoticeDateView,mLoveDateView;
    private TextView mLoveContentView;
    private TextView mNoticeNumView,mLoveNumView;

    /**
     * Set to 0 whenever getConversationList starts lookups, and raised by one for each lookup
     * response, whether that response succeeded or failed.
     */
    private int mLoadedCount = 0;

    /**
     * The four views below form the connection banner inside the header. Only handleMessage
     * changes them.
     */
    private LinearLayout ll_network;
    private ImageView sdk_connected_error;
    private ProgressBar sdk_connecting;
    private TextView sdk_status_text;
    /**
     * These are the what values for mHandler. Listener callbacks and SDK status codes are mapped
     * onto them before any view is touched.
     */
    private static final int UPDATE_CONVERSATION = 101;
    private static final int DEL_CONVERSATIION = 100;
    private static final int SDK_CONNECTING = 406;
    private static final int CONNECT_SUCCESS = 400;
    private static final int NET_ERROR = 402;
    private static final int SERVER_ERROR = 408;
    private static final int RELOGIN = 409;

    /**
     * 界面刷新监听
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case DEL_CONVERSATIION:
                    // obj is the ConversationInfo passed to onDeleteConversation.
                    ConversationInfo cinfo = (ConversationInfo) msg.obj;
                    DelConversation(cinfo);
                    break;
                case UPDATE_CONVERSATION:
                    // obj is the raw list passed to onUpdateConversation, cast here to
                    // ConversationInfo.
                    List<ConversationInfo> conversationInfos = (List<ConversationInfo>) msg.obj;
                    UpdateConversations(conversationInfos);
                    break;
                case SDK_CONNECTING:
                    // Connecting state: the banner shows the spinner and hides the error icon.
                    ll_network.setVisibility(View.VISIBLE);
                    sdk_connected_error.setVisibility(View.GONE);
                    sdk_connecting.setVisibility(View.VISIBLE);
                    sdk_status_text.setText("正在连接，请稍后…");
                    break;
                case CONNECT_SUCCESS:
                    ll_network.setVisibility(View.GONE);
                    break;
                case NET_ERROR:
                    ll_network.setVisibility(View.VISIBLE);
                    sdk_connected_error.setVisibility(View.VISIBLE);
                    sdk_connecting.setVisibility(View.GONE);
                    sdk_status_text.setText("网络连接不可用，请连接");
                    break;
                case SERVER_ERROR:
                    ll_network.setVisibility(View.VISIBLE);
                    sdk_connected_error.setVisibility(View.VISIBLE);
                    sdk_connecting.setVisibility(View.GONE);
                    sdk_status_text.setText("服务不可用，请点击连接");
                    // The click listener is attached only in this branch, but it stays on the
                    // banner afterwards. A later tap while the banner shows the network error also
                    // starts a reconnect.
                    ll_network.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Shows the connecting state at once, because connect() waits 1500 ms
                            // before it tries to connect.
                            mHandler.sendEmptyMessage(SDK_CONNECTING);
                            connect();
                        }
                    });
                    break;
                case RELOGIN:
                    // Each RELOGIN message builds a new dialog. Its title is the text placed in
                    // msg.obj by onSdkStatus.
                    final OneButtonDialog dialog = new OneButtonDialog(mContext);
                    dialog.show();
                    dialog.setTitleStr((String) msg.obj);
                    dialog.setConfirmText("重新登录");
                    dialog.setConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            // Opens the login page inside BaseActivity through its url extra.
                            intent.putExtra("url", "login/index");
                            intent.setClass(mContext, BaseActivity.class);
                            // The root fragment hands the result (request code 2) on to
                            // onActivityResult here, which reloads the notice and thanks header.
                            getRootFragment().startActivityForResult(intent, 2);
                        }
                    });
                    break;
            }
        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        mActivity = getActivity();
        // Inflated without a parent; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.activity_common_list, null);

        mListView = (ListView) view.findViewById(R.id.common_list);

        // The header scrolls with the list and takes position 0. That is why the item click
        // handler ignores position 0 and shifts all other positions by one.
        View headerView = LayoutInflater.from(mContext).inflate(R.layout.view_message_header, null);
        mNoticeLayout = (LinearLayout) headerView.findViewById(R.id.message_head_notice_layout);
        mNoticeLayout.setOnClickListener(this);
        mNoticeContentView = (TextView) headerView.findViewById(R.id.message_head_notice_content);
        mNoticeDateView = (TextView) headerView.findViewById(R.id.message_head_notice_date);
        mNoticeNumView = (TextView) headerView.findViewById(R.id.message_head_notice_num);
        mLoveLayout = (LinearLayout) headerView.findViewById(R.id.message_head_love_layout);
        mLoveLayout.setOnClickListener(this);
        mLoveContentView = (TextView) headerView.findViewById(R.id.message_head_love_content);
        mLoveDateView = (TextView) headerView.findViewById(R.id.message_head_love_date);
        mLoveNumView = (TextView) headerView.findViewById(R.id.message_head_love_num);


        ll_network = (LinearLayout) headerView.findViewById(R.id.ll_network);
        // Hidden until the first SDK status or connect result says otherwise.
        ll_network.setVisibility(View.GONE);
        sdk_connected_error = (ImageView) headerView.findViewById(R.id.sdk_connected_error);
        sdk_connecting = (ProgressBar) headerView.findViewById(R.id.sdk_connecting);
        sdk_status_text = (TextView) headerView.findViewById(R.id.sdk_status_text);

        mListView.addHeaderView(headerView);

        mAdapter = new MessageAdapter(mContext);

        // Lets more than one row of the swipe adapter be open at the same time.
        mAdapter.setMode(Attributes.Mode.Multiple);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // For example, a tap at position 3 opens mMessageData[2].
                if (position > 0) {
                    ChatMessageData item = mMessageData.get(position - 1);
                    Intent intent = new Intent(mContext, IMMessageActivity.class);
                    // A personal chat also gets a UserInfoData built from the row. The row title
                    // fills both the nickname and the remark name.
                    if (item.getCategoryId() == CategoryId.PERSONAL) {
                        //个人
                        UserInfoData userInfoData = new UserInfoData();
                        userInfoData.UserId = item.UserId;
                        userInfoData.ClientUserId = item.getTargetId();
                        userInfoData.Photo = item.Photo;
                        userInfoData.NickName = item.getConversationTitle();
                        userInfoData.RemarkName = item.getConversationTitle();
                        intent.putExtra("ContactInfoData", userInfoData);
                    }
                    // Every chat receives the row under "conversation". onActivityResult reads
                    // that same extra back as a ConversationInfo when request 12 returns.
                    intent.putExtra("conversation", item);
                    getRootFragment().startActivityForResult(intent, 12);
                }
            }
        });

        // The header request returns asynchronously. The conversation list is read from IMManager
        // right away.
        getMessageList();
        getConversationList();

        // 会话列表为空时延迟重新加载
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (mAdapter.getCount() <= 0) {
                    getConversationList();
                }
            }
        }, 2500);




        // Registered after the first load, so SDK events can update rows that already exist.
        IMManager.getInstance(mContext).setSendMsgListener(this);
        IMManager.getInstance(mContext).setConversationListener(this);
        IMManager.getInstance(mContext).setISdkStatusListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered in onCreateView, so they are removed with the view they update.
        IMManager.getInstance(mContext).removeSendMsgListener(this);
        IMManager.getInstance(mContext).setConversationListener(null);
        IMManager.getInstance(mContext).setISdkStatusListener(null);
    }


    /**
     * Fills both header rows from mNoticeAndLoveData. The notice and thanks sections follow the
     * same steps: title text, a count badge, then the creation time.
     */
    private void updateView() {
        if (mNoticeAndLoveData != null) {
            NoticeInfoData noticeData = mNoticeAndLoveData.Notices;

            mNoticeContentView.setText(""+noticeData.RelateTitle);
            // Each badge shows a count above 0 and is hidden when the count drops to 0.
            if (noticeData.Count > 0) {
                mNoticeNumView.setVisibility(View.VISIBLE);
                mNoticeNumView.setText(""+noticeData.Count);
            } else {
                mNoticeNumView.setVisibility(View.GONE);
            }
            mNoticeDateView.setText(""+noticeData.CreateTime);

            // The thanks data uses the same rules as the notice data above.
            NoticeInfoData tankData = mNoticeAndLoveData.Thanks;

            mLoveContentView.setText(""+tankData.RelateTitle);
            if (tankData.Count > 0) {
                mLoveNumView.setVisibility(View.VISIBLE);
                mLoveNumView.setText(""+tankData.Count);
            } else {
                mLoveNumView.setVisibility(View.GONE);
            }
            mLoveDateView.setText(""+tankData.CreateTime);

        }
    }

    @Override
    public void onClick(View v) {
        // Both rows open a BaseActivity page whose url differs only in its type value. Request
        // code 2 makes onActivityResult call getMessageList, so the counts are fresh after the
        // page closes.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.message_head_notice_layout:
                intent.putExtra("url", "site/priseagree?type=1000");
                intent.putExtra("title", "通知");
                intent.setClass(mContext, BaseActivity.class);
                getRootFragment().startActivityForResult(intent, 2);
                break;
            case R.id.message_head_love_layout:
                intent.putExtra("url", "site/priseagree?type=2000");
                intent.putExtra("title", "通知");
                intent.setClass(mContext, BaseActivity.class);
                getRootFragment().startActivityForResult(intent, 2);
                break;
        }
    }

    /**
     * Posts the common parameters plus the stored user id. The header changes only when the
     * response is non-null and IsBizSuccess is true. Any other response leaves the header as it
     * was, and a JSONException is only printed.
     */
    public void getMessageList() {
        Map<String, Object> param = AppInfo.getCommonParams();
        param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
        NetManager.Instance().JSONRequestData(mContext, "FInstantMessage/InitializeInstantMessage", param, new NetManager.ResultCallback() {
            @Override
            public void resultData(String data) {
                ((BaseActivity) mContext).closeDialog();
                if (data != null) {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(data);
                        // getBoolean throws JSONException when the key is missing, and the catch
                        // below handles it.
                        boolean isBizSuccess = obj.getBoolean("IsBizSuccess");
                        if (isBizSuccess) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<InstantMessageData>() {
                            }.getType();
                            // The whole response body, not a nested field, is mapped onto
                            // InstantMessageData.
                            mNoticeAndLoveData = gson.fromJson(data, type);
                            updateView();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds mMessageData from IMManager's conversations and sorts their target ids into
     * personal ids and group ids. It then sends at most one lookup for each kind. If IMManager
     * returns null, the existing rows stay untouched.
     */
    private void getConversationList() {
        List<ConversationInfo> conversationList = IMManager.getInstance(mContext).getConversationList();
        if (conversationList != null) {
            mMessageData.clear();
            ArrayList<String> clientUserIds = new ArrayList<String>();
            ArrayList<String> chatGroupIds = new ArrayList<String>();
            for (ConversationInfo item : conversationList) {
                // A conversation gets a row only when this call returns non-null for its latest
                // message.
                if (item.getLastestMessages(0, 1) != null) {
                    ChatMessageData data = ConversationToChatMessage(item);
                    mMessageData.add(data);
                    if (data.getCategoryId() == CategoryId.PERSONAL) {
                        clientUserIds.add(data.getTargetId());
                    } else {
                        chatGroupIds.add(data.getTargetId());
                    }
                }
            }

            // Lookups are sent only for a non-empty list, and a kind with no ids sends no request.
            if (conversationList != null && conversationList.size() > 0) {
                mLoadedCount = 0;
                if (clientUserIds.size() > 0) {
                    getChatPersonalInfoData(clientUserIds);
                }
                if (chatGroupIds.size() > 0) {
                    getGroupsInfoData(chatGroupIds);
                }
            }



        }
    }

    /**
     * Copies the conversation fields into a new row and formats the last time once, here. UserId
     * and Photo remain unset until a lookup fills them.
     */
    private ChatMessageData ConversationToChatMessage(ConversationInfo item) {
        ChatMessageData data = new ChatMessageData();
        data.setTargetId(item.getTargetId());
        data.setMsgUnRead(item.getMsgUnRead());
        data.setConversationTitle(item.getConversationTitle());
        data.setCategoryId(item.getCategoryId());
        data.setDraftMsg(item.getDraftMsg());
        data.setIsTop(item.getIsTop());
        data.setLastTime(item.getLastTime());
        data.setTopTime(item.getTopTime());
        data.FormatLastTime = AppInfo.formatDateTime(item.getLastTime());
        return data;
    }

    /**
     * Sends the personal target ids and matches each returned model to a row by ClientUserId. A
     * matched row takes that user's id, photo and nickname. Rows with no match keep the title
     * copied from the SDK.
     */
    private void getChatPersonalInfoData(ArrayList<String> clientUserIds) {
        Map<String, Object> param = AppInfo.getCommonParams();
        param.put("CurrentUserId", MyApplication.getInstance().getSpUtil().getUserId());
        param.put("ClientUserIds", clientUserIds);
        NetManager.Instance().JSONRequestData(mContext, "FInstantMessage/GetUserNickByClientUserId", param, new NetManager.ResultCallback() {
            @Override
            public void resultData(String data) {
                // Counted before the null and success checks, so failed responses are counted too.
                mLoadedCount++;

                ((BaseActivity) mContext).closeDialog();
                if (data != null) {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(data);
                        boolean isBizSuccess = object.getBoolean("IsBizSuccess");
                        if (isBizSuccess) {
                            String dataStr = object.getJSONArray("Models").toString();
                            Gson gson = new Gson();
                            Type type = new TypeToken<List<UserInfoData>>() {
                            }.getType();
                            ArrayList<UserInfoData> userInfoDatas = gson.fromJson(dataStr, type);
                            // Both lookup callbacks edit the rows while holding the list's own
                            // lock.
                            synchronized (mMessageData) {
                                for (ChatMessageData messageItem : mMessageData) {
                                    for (UserInfoData userInfo : userInfoDatas) {
                                        // The break keeps only the first model whose ClientUserId
                                        // equals the row's target id.
                                        if (messageItem.getTargetId().equals(userInfo.ClientUserId)) {
                                            messageItem.UserId = userInfo.UserId;
                                            messageItem.Photo = userInfo.Photo;
                                            messageItem.setConversationTitle(userInfo.NickName);
                                            break;
                                        }
                                    }
                                }


                                // The adapter receives the list through setData only here and in
                                // the group lookup. Other methods edit mMessageData and only call
                                // notifyDataSetChanged.
                                mAdapter.setData(mMessageData);

                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Works like the personal lookup but sends only the group ids. Rows are matched by ChatGroupId
     * and take the group photo and group name.
     */
    private void getGroupsInfoData(ArrayList<String> chatGroupIds) {
        Map<String, Object> param = AppInfo.getCommonParams();
        param.put("ChatGroupIds", chatGroupIds);
        NetManager.Instance().JSONRequestData(mContext, "FInstantMessage/GetChatGroupSimpleInfo", param, new NetManager.ResultCallback() {
            @Override
            public void resultData(String data) {
                mLoadedCount++;
                ((BaseActivity) mContext).closeDialog();
                if (data != null) {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(data);
                        boolean isBizSuccess = object.getBoolean("IsBizSuccess");
                        if (isBizSuccess) {
                            String dataStr = object.getJSONArray("Models").toString();
                            Gson gson = new Gson();
                            Type type = new TypeToken<List<ChatGroupData>>() {
                            }.getType();
                            ArrayList<ChatGroupData> groupDatas = gson.fromJson(dataStr, type);
                            synchronized (mMessageData) {
                                for (ChatMessageData messageItem : mMessageData) {
                                    for (ChatGroupData groupData : groupDatas) {
                                        if (messageItem.getTargetId().equals(groupData.ChatGroupId)) {
                                            messageItem.Photo = groupData.Photo;
                                            messageItem.setConversationTitle(groupData.GroupName);
                                            break;
                                        }
                                    }
                                }


                                mAdapter.setData(mMessageData);

                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 12 returning result 3 or result 5 is handled the same way. The conversation is
        // deleted in IMManager, and the first row with its target id is removed from the list.
        if (requestCode == 12 && resultCode == 3) {
            ConversationInfo conversationinfo = (ConversationInfo) data.getSerializableExtra("conversation");
            IMManager.getInstance(mContext).delConversationInfo(conversationinfo);
            // Removing and then breaking at once means the for-each loop never advances over the
            // changed list. Only the first match is removed.
            for (ChatMessageData item : mMessageData) {
                if (item.getTargetId().equals(conversationinfo.getTargetId())) {
                    mMessageData.remove(item);
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
        } else if (requestCode == 12 && resultCode == 5) {
            ConversationInfo conversationinfo = (ConversationInfo) data.getSerializableExtra("conversation");
            IMManager.getInstance(mContext).delConversationInfo(conversationinfo);
            for (ChatMessageData item : mMessageData) {
                if (item.getTargetId().equals(conversationinfo.getTargetId())) {
                    mMessageData.remove(item);
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
        } else if (requestCode == 2) {
            getMessageList();
        }
    }

    /**
     * Starts at the parent and climbs until a fragment has no parent, so results from pages opened
     * here go to the top-level fragment.
     */
    private Fragment getRootFragment() {
        Fragment fragment = getParentFragment();
        while (fragment.getParentFragment() != null) {
            fragment = fragment.getParentFragment();
        }
        return fragment;
    }


    @Override
    public void onCreateConversation(ConversationInfo conversationInfo) {

    }

    /**
     * Only posts to mHandler. DelConversation then runs on the handler's thread.
     */
    @Override
    public void onDeleteConversation(ConversationInfo conversationInfo) {
        Log.d("ytt","删除");

        Message message = mHandler.obtainMessage();
        message.obj = conversationInfo;
        message.what = DEL_CONVERSATIION;
        mHandler.sendMessage(message);
    }

    @Override
    public void onUpdateConversation(ConversationInfo conversationInfo) {

    }

    /**
     * The raw list is passed through unchanged. UpdateConversations treats each element as a
     * ConversationInfo.
     */
    @Override
    public void onUpdateConversation(List list) {
        Message message = mHandler.obtainMessage();
        message.obj = list;
        message.what = UPDATE_CONVERSATION;
        mHandler.sendMessage(message);
    }

    @Override
    public void onSendMsgRespone(ChatMessage msg) {
        // Only logs: status 2 counts as sent, and any other status as failed.
        if (msg.getSendStatus() == 2) {
            Log.i("YZX", "发送成功");
        } else {
            Log.i("YZX", "发送失败");
        }
    }

    /**
     * Vibrates for 200 ms once for each delivered batch of messages. The rows are not changed
     * here.
     */
    @Override
    public void onReceiveMessage(List messageList) {
        Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    @Override
    public void onDownloadAttachedProgress(String attachedId, String fileName, int downFileSize, int totalSize) {

    }



    /**
     * Maps SDK status codes onto handler messages. Two codes raise the relogin dialog with their
     * own title text, and one code each selects success, server error, connecting or network loss.
     * One more code checks UCSManager.isConnect and chooses between success and connecting. Any
     * other code is ignored.
     */
    @Override
    public void onSdkStatus(UcsReason reason) {
        if (reason.getReason() == 300102) {
            // 服务器强制下线通知
            Log.i("YZX", "服务器强制下线通知，账号在别处登录");
            Message msg = mHandler.obtainMessage();
            msg.obj = "账号在别处登录,请重新登录";
            msg.what = RELOGIN;
            mHandler.sendMessage(msg);
        } else if (reason.getReason() == 300103) {
            // tokenKey超时重新登录
            Log.i("YZX", "token超时,请重新登录");
            Message msg = mHandler.obtainMessage();
            msg.obj = "token超时,请重新登录";
            msg.what = RELOGIN;
            mHandler.sendMessage(msg);
        } else if (reason.getReason() == 300108) {
            Log.i("YZX", "连接服务器成功");
            mHandler.sendEmptyMessage(CONNECT_SUCCESS);
        } else if (reason.getReason() == 300109) {
            Log.i("YZX", "连接服务器失败");
            mHandler.sendEmptyMessage(SERVER_ERROR);
        } else if (reason.getReason() == 300110) {
            Log.i("YZX", "正在连接服务器");
            mHandler.sendEmptyMessage(SDK_CONNECTING);
        } else if (reason.getReason() == 300602) {
            Log.i("YZX", "网络断开");
            mHandler.sendEmptyMessage(NET_ERROR);

        } else if (reason.getReason() == 300605) {
            Log.i("YZX", "网络连接上");
            if (UCSManager.isConnect()) {
                mHandler.sendEmptyMessage(CONNECT_SUCCESS);
            } else {
                mHandler.sendEmptyMessage(SDK_CONNECTING);
            }
        }

    }


    /**
     * Removes only the first row whose target id matches, then refreshes the list.
     */
    private void DelConversation(ConversationInfo conversationInfo)
    {
        for (ChatMessageData item : mMessageData) {
            if (item.getTargetId().equals(conversationInfo.getTargetId())) {
                mMessageData.remove(item);
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    //更新会话列表
    private void UpdateConversations(List<ConversationInfo> conversationInfos)
    {
        // Merges updated conversations into mMessageData. Known rows get the new unread count,
        // draft and last time; unknown target ids become new rows and are queued for name and
        // photo lookups.
        ArrayList<String> clientUserIds = new ArrayList<String>();
        ArrayList<String> chatGroupIds = new ArrayList<String>();
        for(ConversationInfo conversationInfo : conversationInfos)
        {
            boolean isNew = true;
            for (ChatMessageData item : mMessageData) {
                if (conversationInfo.getTargetId().equals(item.getTargetId())) {
                    isNew = false;
                    // The break right after the reinsert keeps the loop from advancing over the
                    // list it just changed.
                    mMessageData.remove(item);
                    item.setMsgUnRead(conversationInfo.getMsgUnRead());
                    item.setDraftMsg(conversationInfo.getDraftMsg());
                    item.setLastTime(conversationInfo.getLastTime());
                    item.FormatLastTime = AppInfo.formatDateTime(conversationInfo.getLastTime());


                    // The sort below sets the final order. These insert positions therefore matter
                    // only among rows that tie on both the pin flag and the last time.
                    if(conversationInfo.getIsTop()) {
                        mMessageData.add(0, item);
                    }
                    else{
                        mMessageData.add(mAdapter.getTopNum(), item);
                    }


                    break;
                }
            }
            // A new row goes in at the index mAdapter.getTopNum() returns. Its title and photo
            // come from the SDK until a lookup fills them.
            if(isNew){
                ChatMessageData data = ConversationToChatMessage(conversationInfo);
                mMessageData.add(mAdapter.getTopNum(), data);
                if (data.getCategoryId() == CategoryId.PERSONAL) {
                    clientUserIds.add(data.getTargetId());
                } else {
                    chatGroupIds.add(data.getTargetId());
                }
            }
        }

        // The comparator is typed on ConversationInfo yet sorts the ChatMessageData list, so this
        // compiles only because ChatMessageData is a ConversationInfo. Pinned entries stay ahead of
        // the others; then newer last times come first (a time of 200 sorts before 100), and equal
        // times return 0, so the stable sort keeps their current order.
        Collections.sort(mMessageData, new Comparator<ConversationInfo>() {
                    public int compare(ConversationInfo lhs, ConversationInfo rhs) {
                        int result;
                        if (lhs.getIsTop() != rhs.getIsTop()) {
                            return lhs.getIsTop() ? -1 : 1;
                        }
                        if(lhs.getLastTime() == rhs.getLastTime())
                        {
                            result = 0;
                        }
                        else if(lhs.getLastTime() > rhs.getLastTime())
                        {
                            //从大到小排序
                            result = -1;
                        }else
                        {
                            result = 1;
                        }
                        return result;
                    }
                }
        );


        // Refreshes the list with the merged, sorted rows before any lookup answers. The lookups
        // later fill in names and photos.
        mAdapter.notifyDataSetChanged();


        // Only conversations first seen in this update are looked up. Known rows keep the details
        // they already have.
        if(clientUserIds.size() > 0)
        {
            getChatPersonalInfoData(clientUserIds);
        }
        if(chatGroupIds.size() > 0) {
            getGroupsInfoData(chatGroupIds);
        }

    }

    /**
     * Runs on a new thread. It waits 1500 ms, reads the stored IM token, queries group info for
     * the current login user, and then connects. The login result is mapped to success for one
     * code and network error for another, with server error for all other codes. An interrupt
     * during the wait skips the connection without any banner change.
     */
    public void connect(){
        // 进行连接
        new Thread(){
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                    String token = YunZhiXunIM.readImToken(mContext);
                    RestTools.queryGroupInfo(mContext, UserInfoDBManager.getInstance().getCurrentLoginUser().getAccount(), null);
                    UCSManager.connect(token, new ILoginListener() {
                        @Override
                        public void onLogin(UcsReason ucsReason) {
                            if (ucsReason.getReason() == 300107) {
                                //连接服务器成功
                                mHandler.sendEmptyMessage(CONNECT_SUCCESS);
                            } else if (ucsReason.getReason() == 300602) {
                                mHandler.sendEmptyMessage(NET_ERROR);
                            } else {
                                mHandler.sendEmptyMessage(SERVER_ERROR);
                            }

                        }
                    });
                } catch (InterruptedException e) {
                }
            }
        }.start();
    }

}

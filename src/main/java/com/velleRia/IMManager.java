/*
 * Manages conversations and messages for the logged-in client id. The database is reopened
 * whenever that id changes; the conversation table holds one row per target id and category pair,
 * and that pair also names the conversation's message table. Database work runs under the instance
 * lock, and listener callbacks are posted to the main-thread handler after the lock is released.
 * Outgoing text is saved as sending and kept in sendingMessages until handleSendResponse settles
 * it, while handleReceiveMessage stores incoming messages and raises the unread count.
 */
package com.velleRia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.velleRia.data.db.ChatMessage;
import com.velleRia.data.db.ConversationInfo;
import com.velleRia.data.db.ImDatabaseHelper;
import com.velleRia.listener.IConversationListener;
import com.velleRia.listener.MessageListener;
import com.velleRia.protocol.packet.IGGSendMsgRequest;
import com.velleRia.protocol.packet.PacketResponseHandler;
import com.welrato.connection.ConnectionManager;
import com.welrato.data.UserData;
import com.welrato.listener.ISdkStatusListener;
import com.welrato.listener.ListenerManager;
import com.welrato.tools.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 会话和消息管理: 数据保存在当前登录用户的数据库中, 每个会话一张消息表; 监听器在主线程回调
 */
public class IMManager {
    /**
     * Replaced by getInstance whenever it is given a different application context.
     */
    private static IMManager instance;

    // 置顶的在前(按置顶时间), 其余按最后消息时间从新到旧
    private static final Comparator<ConversationInfo> ORDER = new Comparator<ConversationInfo>() {
        @Override
        public int compare(ConversationInfo lhs, ConversationInfo rhs) {
            // Example: a pinned conversation with topTime 5 sorts before a pinned one with topTime
            // 3, and both sort before every unpinned one; pinned items with equal topTime fall
            // through to lastTime.
            if (lhs.getIsTop() != rhs.getIsTop()) {
                return lhs.getIsTop() ? -1 : 1;
            }
            if (lhs.getIsTop() && lhs.getTopTime() != rhs.getTopTime()) {
                return lhs.getTopTime() > rhs.getTopTime() ? -1 : 1;
            }
            return lhs.getLastTime() == rhs.getLastTime() ? 0 : (lhs.getLastTime() > rhs.getLastTime() ? -1 : 1);
        }
    };

    private final Context mContext;
    /**
     * Callbacks are posted here so listeners always run on the main thread, whatever thread stored
     * the data.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<MessageListener> messageListeners = new ArrayList<MessageListener>();
    private IConversationListener conversationListener;
    private ISdkStatusListener sdkStatusListener;
    /**
     * Messages waiting for a send result, keyed by msgId; handleSendResponse is the only place
     * entries are removed.
     */
    private final Map<String, ChatMessage> sendingMessages = new HashMap<String, ChatMessage>();
    private ImDatabaseHelper dbHelper;
    /**
     * The client id the open dbHelper belongs to, compared on every db() call.
     */
    private String dbUser;

    private IMManager(Context context) {
        mContext = context;
        // Each new instance registers its own PacketResponseHandler under the "IM" key.
        ListenerManager.getInstance().registerTcpListener("IM", new PacketResponseHandler());
    }

    public static synchronized IMManager getInstance(Context c) {
        // A null argument falls back to the context saved by IMApplication.
        Context context = c != null ? c.getApplicationContext() : IMApplication.getAppContext();
        // A different application context yields a fresh instance, and only the old status
        // listener is unregistered; the old instance's message listeners, conversation listener
        // and pending sends are not carried over.
        if (instance == null || (context != null && context != instance.mContext)) {
            if (instance != null) {
                ListenerManager.getInstance().removeSdkStatusListener(instance.sdkStatusListener);
            }
            instance = new IMManager(context);
        }
        return instance;
    }

    public void setSendMsgListener(MessageListener l) {
        synchronized (messageListeners) {
            // Null and duplicate listeners are ignored.
            if (l != null && !messageListeners.contains(l)) {
                messageListeners.add(l);
            }
        }
    }

    public void removeSendMsgListener(MessageListener l) {
        synchronized (messageListeners) {
            messageListeners.remove(l);
        }
    }

    public void setConversationListener(IConversationListener l) {
        conversationListener = l;
    }

    public void setISdkStatusListener(ISdkStatusListener l) {
        // The previous listener is removed before the new one is added, so this manager keeps at
        // most one registered.
        if (sdkStatusListener != null) {
            ListenerManager.getInstance().removeSdkStatusListener(sdkStatusListener);
        }
        sdkStatusListener = l;
        if (l != null) {
            ListenerManager.getInstance().addSdkStatusListener(l);
        }
    }

    private SQLiteDatabase db() {
        String user = UserData.getClientId();
        // Returns null when no client id is logged in; callers then skip their database work.
        if (StringUtils.isEmpty(user) || mContext == null) {
            return null;
        }
        // A change of user closes the old helper and opens im_<clientId>.db, so each user's data
        // lives in its own file.
        if (dbHelper == null || !user.equals(dbUser)) {
            if (dbHelper != null) {
                dbHelper.close();
            }
            dbHelper = new ImDatabaseHelper(mContext, "im_" + user + ".db");
            dbUser = user;
        }
        return dbHelper.getWritableDatabase();
    }

    private static String table(String targetId, int categoryId) {
        // Any character outside 0-9, a-z and A-Z becomes '_' followed by its hex code, so any
        // target id gives a usable table name. Example: target "a-b" in category 2 gives
        // msg_2_a_2db.
        StringBuilder name = new StringBuilder("msg_" + categoryId + "_");
        for (char ch : targetId.toCharArray()) {
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
                name.append(ch);
            } else {
                name.append('_').append(Integer.toHexString(ch));
            }
        }
        return name.toString();
    }

    private static boolean hasTable(SQLiteDatabase db, String table) {
        // Lets reads and deletes on a conversation that never stored a message find no table
        // instead of failing.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
        boolean exists = c.moveToFirst();
        c.close();
        return exists;
    }

    private static String[] key(ConversationInfo info) {
        return new String[]{info.getTargetId(), String.valueOf(info.getCategoryId())};
    }

    private static long toLong(String s) {
        try {
            // Times are stored as text; a value that does not parse reads back as 0.
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static ConversationInfo readConversation(Cursor c) {
        ConversationInfo info = new ConversationInfo();
        info.setTargetId(c.getString(c.getColumnIndex("targetId")));
        info.setConversationTitle(c.getString(c.getColumnIndex("conversationTitle")));
        info.setCategoryId(c.getInt(c.getColumnIndex("categoryId")));
        info.setDraftMsg(c.getString(c.getColumnIndex("draftMsg")));
        info.setIsTop(c.getInt(c.getColumnIndex("isTop")) == 1);
        info.setLastTime(toLong(c.getString(c.getColumnIndex("lastTime"))));
        info.setTopTime(toLong(c.getString(c.getColumnIndex("topTime"))));
        info.setMsgUnRead(c.getInt(c.getColumnIndex("msgUnRead")));
        return info;
    }

    private static ConversationInfo findConversation(SQLiteDatabase db, String[] key) {
        Cursor c = db.query("conversation", null, "targetId=? AND categoryId=?", key, null, null, null);
        ConversationInfo info = c.moveToFirst() ? readConversation(c) : null;
        c.close();
        return info;
    }

    private static ChatMessage readMessage(Cursor c) {
        ChatMessage m = new ChatMessage();
        m.setMsgId(c.getString(c.getColumnIndex("msgId")));
        m.setTargetId(c.getString(c.getColumnIndex("targetId")));
        m.setSenderId(c.getString(c.getColumnIndex("senderId")));
        m.setNickName(c.getString(c.getColumnIndex("nickName")));
        m.setCategoryId(c.getInt(c.getColumnIndex("categoryId")));
        m.setIsFromMySelf(c.getInt(c.getColumnIndex("isFromMySelf")) == 1);
        m.setSendTime(toLong(c.getString(c.getColumnIndex("sendTime"))));
        m.setMsgType(c.getInt(c.getColumnIndex("msgType")));
        m.setContent(c.getString(c.getColumnIndex("content")));
        m.setSendStatus(c.getInt(c.getColumnIndex("sendStatus")));
        return m;
    }

    private static void insertMessage(SQLiteDatabase db, ChatMessage m) {
        String table = table(m.getTargetId(), m.getCategoryId());
        // Called before every insert so that the conversation's message table is there for the
        // first message.
        ImDatabaseHelper.createMessageTableV5(db, table);
        ContentValues v = new ContentValues();
        v.put("msgId", m.getMsgId());
        v.put("targetId", m.getTargetId());
        v.put("senderId", m.getSenderId());
        v.put("nickName", m.getNickName());
        v.put("categoryId", String.valueOf(m.getCategoryId()));
        v.put("isFromMySelf", m.getIsFromMySelf() ? 1 : 0);
        v.put("sendTime", String.valueOf(m.getSendTime()));
        // receiveTime is the local save time and is written for sent and received messages alike;
        // readMessage never reads it back.
        v.put("receiveTime", String.valueOf(System.currentTimeMillis()));
        v.put("msgType", m.getMsgType());
        v.put("content", m.getContent());
        v.put("sendStatus", m.getSendStatus());
        db.insert(table, null, v);
    }

    /**
     * 新消息写入会话: 预览文字、最后时间, 收到的消息未读数加1; 没有会话时新建
     */
    private ConversationInfo updateConversation(SQLiteDatabase db, ChatMessage m, String title, boolean unRead) {
        String[] key = {m.getTargetId(), String.valueOf(m.getCategoryId())};
        ConversationInfo info = findConversation(db, key);
        final boolean created = info == null;
        if (created) {
            info = new ConversationInfo();
            info.setTargetId(m.getTargetId());
            info.setCategoryId(m.getCategoryId());
            // The title is set only when the row is created, and handleReceiveMessage passes null,
            // so a conversation started by an incoming message has no title.
            info.setConversationTitle(title);
        }
        // Only received messages raise the unread count; the user's own sends leave it unchanged.
        if (unRead) {
            info.setMsgUnRead(info.getMsgUnRead() + 1);
        }
        // draftMsg holds the newest message text as the preview, and lastTime holds that message's
        // send time.
        info.setDraftMsg(m.getContent());
        info.setLastTime(m.getSendTime());
        ContentValues v = new ContentValues();
        v.put("targetId", info.getTargetId());
        v.put("conversationTitle", info.getConversationTitle());
        v.put("categoryId", info.getCategoryId());
        v.put("draftMsg", info.getDraftMsg());
        v.put("isTop", info.getIsTop() ? 1 : 0);
        v.put("lastTime", String.valueOf(info.getLastTime()));
        v.put("topTime", String.valueOf(info.getTopTime()));
        v.put("msgUnRead", info.getMsgUnRead());
        if (created) {
            db.insert("conversation", null, v);
            final ConversationInfo newInfo = info;
            // Both callers post onUpdateConversation after this, so a new conversation produces
            // onCreateConversation first and then the update.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (conversationListener != null) {
                        conversationListener.onCreateConversation(newInfo);
                    }
                }
            });
        } else {
            db.update("conversation", v, "targetId=? AND categoryId=?", key);
        }
        return info;
    }

    private void notifyUpdate(ConversationInfo info) {
        // A one-item list, because onUpdateConversation takes a list.
        final List<ConversationInfo> list = new ArrayList<ConversationInfo>();
        list.add(info);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (conversationListener != null) {
                    conversationListener.onUpdateConversation(list);
                }
            }
        });
    }

    private List<MessageListener> messageListeners() {
        synchronized (messageListeners) {
            // A copy lets callbacks iterate without holding the lock, and lets a listener remove
            // itself during its callback.
            return new ArrayList<MessageListener>(messageListeners);
        }
    }

    /**
     * @return 会话列表, 置顶的在前; 没有登录用户时为null
     */
    public synchronized List<ConversationInfo> getConversationList() {
        SQLiteDatabase db = db();
        if (db == null) {
            return null;
        }
        List<ConversationInfo> list = new ArrayList<ConversationInfo>();
        Cursor c = db.query("conversation", null, null, null, null, null, null);
        while (c.moveToNext()) {
            list.add(readConversation(c));
        }
        c.close();
        Collections.sort(list, ORDER);
        return list;
    }

    public synchronized List<ChatMessage> getLastestMessages(ConversationInfo info, int start, int count) {
        SQLiteDatabase db = db();
        if (db == null || info.getTargetId() == null) {
            return null;
        }
        String table = table(info.getTargetId(), info.getCategoryId());
        if (!hasTable(db, table)) {
            return null;
        }
        List<ChatMessage> list = new ArrayList<ChatMessage>();
        // Newest first by row id; start and count form SQLite's LIMIT offset,count. Example: start
        // 20 and count 20 give the 21st to 40th newest messages.
        Cursor c = db.query(table, null, null, null, null, null, "_id DESC", start + "," + count);
        while (c.moveToNext()) {
            list.add(readMessage(c));
        }
        c.close();
        // Both a missing table and an empty page give null, never an empty list.
        return list.isEmpty() ? null : list;
    }

    public synchronized boolean clearMessages(ConversationInfo info) {
        SQLiteDatabase db = db();
        if (db == null || info.getTargetId() == null) {
            return false;
        }
        String table = table(info.getTargetId(), info.getCategoryId());
        // Only the message rows go; the conversation row, its preview and its unread count stay as
        // they were.
        if (hasTable(db, table)) {
            db.delete(table, null, null);
        }
        return true;
    }

    public boolean delConversationInfo(final ConversationInfo info) {
        synchronized (this) {
            SQLiteDatabase db = db();
            if (db == null || info == null || info.getTargetId() == null) {
                return false;
            }
            // Only the conversation row is deleted; the message table stays, so the same target
            // and category later see the old messages again.
            db.delete("conversation", "targetId=? AND categoryId=?", key(info));
        }
        // Posted outside the lock, with the caller's object rather than a reread row.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (conversationListener != null) {
                    conversationListener.onDeleteConversation(info);
                }
            }
        });
        return true;
    }

    /**
     * 按置顶和时间排序, 并保存置顶状态
     */
    public void sortConversationList(List<? extends ConversationInfo> list) {
        synchronized (this) {
            SQLiteDatabase db = db();
            for (ConversationInfo info : list) {
                // Unpinned items get topTime 0, newly pinned ones get the current time and already
                // pinned ones keep theirs, so the most recent pin sorts highest.
                if (!info.getIsTop()) {
                    info.setTopTime(0);
                } else if (info.getTopTime() == 0) {
                    info.setTopTime(System.currentTimeMillis());
                }
                // Without a user the top fields still change in memory and the list is still
                // sorted; they just are not saved.
                if (db != null) {
                    ContentValues v = new ContentValues();
                    v.put("isTop", info.getIsTop() ? 1 : 0);
                    v.put("topTime", String.valueOf(info.getTopTime()));
                    db.update("conversation", v, "targetId=? AND categoryId=?", key(info));
                }
            }
        }
        Collections.sort(list, ORDER);
    }

    public void clearMsgUnRead(ConversationInfo c) {
        ConversationInfo info;
        synchronized (this) {
            // The caller's object is cleared even when there is no database.
            c.setMsgUnRead(0);
            SQLiteDatabase db = db();
            if (db == null) {
                return;
            }
            ContentValues v = new ContentValues();
            v.put("msgUnRead", 0);
            db.update("conversation", v, "targetId=? AND categoryId=?", key(c));
            // The row is reread so listeners get the stored values; if the row is gone, no update
            // is sent.
            info = findConversation(db, key(c));
        }
        if (info != null) {
            notifyUpdate(info);
        }
    }

    /**
     * 发送文本消息: 先保存为发送中(1), 收到应答后为2(成功)或3(失败)并回调onSendMsgRespone
     */
    public ChatMessage sendTextMessage(ConversationInfo c, String text) {
        ChatMessage m = new ChatMessage();
        m.setMsgId(UUID.randomUUID().toString());
        m.setTargetId(c.getTargetId());
        m.setSenderId(UserData.getClientId());
        m.setCategoryId(c.getCategoryId());
        m.setIsFromMySelf(true);
        m.setSendTime(System.currentTimeMillis());
        m.setMsgType(1);
        m.setContent(text);
        m.setSendStatus(1);
        ConversationInfo info = null;
        synchronized (this) {
            SQLiteDatabase db = db();
            if (db != null) {
                insertMessage(db, m);
                info = updateConversation(db, m, c.getConversationTitle(), false);
            }
            // Recorded even without a database, so a send response still reaches the message
            // listeners.
            sendingMessages.put(m.getMsgId(), m);
        }
        if (info != null) {
            notifyUpdate(info);
        }
        // A null result from sendPacket is settled at once as status 3, so the listeners hear of
        // the failure right away.
        if (ConnectionManager.sendPacket(3, new IGGSendMsgRequest(m)) == null) {
            handleSendResponse(m.getMsgId(), 3);
        }
        return m;
    }

    /**
     * 发送应答
     */
    public void handleSendResponse(String msgId, int sendStatus) {
        final ChatMessage m;
        synchronized (this) {
            // Removing by msgId lets each message settle only once; unknown or repeated ids return
            // with no callback.
            m = sendingMessages.remove(msgId);
            if (m == null) {
                return;
            }
            m.setSendStatus(sendStatus);
            SQLiteDatabase db = db();
            if (db != null) {
                ContentValues v = new ContentValues();
                v.put("sendStatus", sendStatus);
                // Only the message row's status changes; the conversation preview is left as it
                // is.
                db.update(table(m.getTargetId(), m.getCategoryId()), v, "msgId=?", new String[]{msgId});
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener l : messageListeners()) {
                    l.onSendMsgRespone(m);
                }
            }
        });
    }

    /**
     * 收到消息: 保存, 更新会话, 回调onReceiveMessage和onUpdateConversation
     */
    public void handleReceiveMessage(ChatMessage m) {
        ConversationInfo info;
        synchronized (this) {
            SQLiteDatabase db = db();
            if (db == null) {
                return;
            }
            // No database means the message is dropped with no callbacks at all.
            insertMessage(db, m);
            info = updateConversation(db, m, null, true);
        }
        final List<ChatMessage> messages = new ArrayList<ChatMessage>();
        messages.add(m);
        // onReceiveMessage is posted before onUpdateConversation, and after onCreateConversation
        // when the conversation is new, so listeners see them in that order.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener l : messageListeners()) {
                    l.onReceiveMessage(messages);
                }
            }
        });
        notifyUpdate(info);
    }
}

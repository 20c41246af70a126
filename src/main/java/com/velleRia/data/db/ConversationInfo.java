/*
 * Serializable conversation record holding title, type, draft, pinning, times and unread count
 * behind plain accessors. The three action methods do no work here: each one passes this record to
 * the IMManager singleton and returns its result, so they depend on that manager holding the
 * conversation's messages and state.
 */
package com.velleRia.data.db;

import com.velleRia.IMManager;

import java.io.Serializable;
import java.util.List;

/**
 * 会话
 */
public class ConversationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Same value as ChatMessage.targetId: the peer for personal conversations and the group or
     * recipient id otherwise.
     */
    private String targetId;
    private String conversationTitle;
    private int categoryId;
    private String draftMsg;
    private boolean isTop;
    private long lastTime;
    /**
     * Kept beside isTop, separate from lastTime.
     */
    private long topTime;
    private int msgUnRead;

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getConversationTitle() {
        return conversationTitle;
    }

    public void setConversationTitle(String conversationTitle) {
        this.conversationTitle = conversationTitle;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getDraftMsg() {
        return draftMsg;
    }

    public void setDraftMsg(String draftMsg) {
        this.draftMsg = draftMsg;
    }

    public boolean getIsTop() {
        return isTop;
    }

    public void setIsTop(boolean isTop) {
        this.isTop = isTop;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public long getTopTime() {
        return topTime;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    public int getMsgUnRead() {
        return msgUnRead;
    }

    public void setMsgUnRead(int msgUnRead) {
        this.msgUnRead = msgUnRead;
    }

    /**
     * 最新的消息, 新的在前, 跳过最新的start条; 没有消息时返回null
     */
    public List<ChatMessage> getLastestMessages(int start, int count) {
        // Calls getInstance(null), whereas PacketResponseHandler passes the application context.
        // Example: start 0 and count 20 ask for the 20 newest messages, and start 20 asks for the
        // 20 before those.
        return IMManager.getInstance(null).getLastestMessages(this, start, count);
    }

    /**
     * Delegates with this record; the boolean is the manager's result.
     */
    public boolean delConversationInfo() {
        return IMManager.getInstance(null).delConversationInfo(this);
    }

    /**
     * Clears this conversation's messages through the manager and keeps the record itself.
     */
    public boolean clearMessages() {
        return IMManager.getInstance(null).clearMessages(this);
    }
}

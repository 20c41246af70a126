/*
 * Serializable holder for one chat message, filled field by field through plain accessors;
 * PacketResponseHandler builds received messages with it, and IGGSendMsgRequest reads outgoing
 * ones from it.
 */
package com.velleRia.data.db;

import java.io.Serializable;

/**
 * 消息. msgType 1: 文本; sendStatus 1: 发送中, 2: 发送成功, 3: 发送失败
 */
public class ChatMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Sent as pcClientMsgId, and the send reply returns the same id, which is how its result finds
     * this message.
     */
    private String msgId;
    /**
     * Conversation key: for a received personal message this is the sender id, and for any other
     * category it is the recipient id from the packet.
     */
    private String targetId;
    private String senderId;
    private String nickName;
    private int categoryId;
    /**
     * Received messages always set this to false.
     */
    private boolean isFromMySelf;
    /**
     * For received messages this is lCreateTime from the push packet.
     */
    private long sendTime;
    private int msgType;
    private String content;
    /**
     * Received messages start at 2; a send reply sets 2 when the server returns 0 and 3 for any
     * other code.
     */
    private int sendStatus;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public boolean getIsFromMySelf() {
        return isFromMySelf;
    }

    public void setIsFromMySelf(boolean isFromMySelf) {
        this.isFromMySelf = isFromMySelf;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }
}

/*
 * Outgoing message request copied from a ChatMessage; the message's own id travels as
 * pcClientMsgId so the cmd 3 reply can be matched back to it.
 */
package com.velleRia.protocol.packet;

import com.velleRia.data.db.ChatMessage;
import com.welrato.connection.ConnectionManager;
import com.welrato.data.UserData;
import com.welrato.tools.tcp.packet.IGGBaseRequest;

/**
 * 发送消息(cmd 3)
 */
public class IGGSendMsgRequest extends IGGBaseRequest {
    public String pcClientMsgId;
    public String pcToUserName;
    public int iCategoryId;
    public int iMsgType;
    public String pcContent;

    public IGGSendMsgRequest(ChatMessage m) {
        super();
        // Taken from stored login data; it is 0 if no uin has been saved yet.
        iUin = UserData.getiUin();
        pcClientMsgId = m.getMsgId();
        pcToUserName = m.getTargetId();
        iCategoryId = m.getCategoryId();
        iMsgType = m.getMsgType();
        pcContent = m.getContent();
    }

    @Override
    public void onSendMessage() {
        // Goes out on action 3. If the socket is down, sendPacket returns null and may start a
        // reconnect, and that return value is not checked here.
        ConnectionManager.sendPacket(3, this);
    }
}

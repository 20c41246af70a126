/*
 * New-message push (cmd 4); the unpacked fields go whole to
 * PacketResponseHandler.handleNewMessage, which turns them into a received ChatMessage.
 */
package com.velleRia.protocol.packet;

import com.welrato.tools.tcp.packet.IGGBaseResponse;

/**
 * 新消息推送(cmd 4)
 */
public class IGGNewMsgResponse extends IGGBaseResponse {
    public String pcMsgId;
    public String pcFromUserName;
    public String pcToUserName;
    public int iCategoryId;
    public int iMsgType;
    public String pcContent;
    public long lCreateTime;

    @Override
    public void onMsgResponse() {
        PacketResponseHandler.handleNewMessage(this);
    }
}

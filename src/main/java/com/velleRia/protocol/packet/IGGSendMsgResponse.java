/*
 * Send reply (cmd 3); only the client message id and result code are passed on, and the handler
 * turns these into status 2 or 3.
 */
package com.velleRia.protocol.packet;

import com.welrato.tools.tcp.packet.IGGBaseResponse;

/**
 * 发送消息应答(cmd 3)
 */
public class IGGSendMsgResponse extends IGGBaseResponse {
    public int iMsgId;
    public String pcClientMsgId;
    public long lCreateTime;

    @Override
    public void onMsgResponse() {
        PacketResponseHandler.handleSendMsgResponse(pcClientMsgId, base_iRet);
    }
}

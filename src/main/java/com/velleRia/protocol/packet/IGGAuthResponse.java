/*
 * Auth reply; it keeps the cmd it arrived on (1 token, 2 session key) so the handler can choose
 * between login and relogin and decide whether to fall back to the token.
 */
package com.velleRia.protocol.packet;

import com.welrato.tools.tcp.packet.IGGBaseResponse;

/**
 * 登录应答(cmd 1: token登录, cmd 2: SK登录)
 */
public class IGGAuthResponse extends IGGBaseResponse {
    private final int cmd;
    public int iUin;
    public String pcSessionKey;
    public String pcUserName;

    IGGAuthResponse(int cmd) {
        this.cmd = cmd;
    }

    @Override
    public void onMsgResponse() {
        PacketResponseHandler.handleAuthResponse(cmd, base_iRet, iUin, pcSessionKey, pcUserName);
    }
}

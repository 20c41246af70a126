/*
 * Entry point for every framed packet the reader thread dispatches to the "IM" TCP listeners.
 * Commands 1–4 become response objects that unpack themselves and call back into the static
 * handlers here. Auth replies update UserData and fire login or relogin events, or fall back to a
 * token login. Send replies and pushes go to IMManager as status changes and received messages. A
 * kick (5) and the heartbeat reply (600100) are handled inline, and any other cmd is logged and
 * dropped.
 */
package com.velleRia.protocol.packet;

import com.velleRia.IMApplication;
import com.velleRia.IMManager;
import com.velleRia.data.CategoryId;
import com.velleRia.data.db.ChatMessage;
import com.welrato.UCSManager;
import com.welrato.connection.ConnectionManager;
import com.welrato.data.UcsReason;
import com.welrato.data.UserData;
import com.welrato.listener.ITcpRecvListener;
import com.welrato.listener.ListenerManager;
import com.welrato.tools.CustomLog;
import com.welrato.tools.StringUtils;
import com.welrato.tools.tcp.packet.IGGAuthRequest;
import com.welrato.tools.tcp.packet.IGGBaseResponse;

/**
 * 按cmd解包服务器的应答和推送并处理
 */
public class PacketResponseHandler implements ITcpRecvListener {

    @Override
    public void onRecvMessage(int responseId, byte[] data) {
        IGGBaseResponse response;
        switch (responseId) {
            case 1:
            case 2:
                response = new IGGAuthResponse(responseId);
                break;
            case 3:
                response = new IGGSendMsgResponse();
                break;
            case 4:
                response = new IGGNewMsgResponse();
                break;
            case 5:
                handleKick();
                return;
            case 600100:
                // 心跳应答, 取消心跳超时重连
                ConnectionManager.stopReconnect();
                return;
            default:
                CustomLog.e("unknown cmd:" + responseId);
                return;
        }
        response.unpack(data).onMsgResponse();
    }

    /**
     * The authing flag is cleared first, whatever the result, so a later auth request can be sent.
     * On ret 0 it saves the uin, session key and client id (from pcUserName), sets loginFlag and
     * reports 300107: as a first login for cmd 1, or as a relogin for any other cmd.
     */
    static void handleAuthResponse(int cmd, int ret, int iUin, String sessionKey, String clientId) {
        IGGAuthRequest.clearAuthingFlag();
        if (ret == 0) {
            UserData.saveiUin(iUin);
            UserData.setSessionKey(sessionKey);
            UserData.saveClientId(clientId);
            UserData.loginFlag = true;
            UcsReason reason = new UcsReason().setReason(300107).setMsg("登录成功");
            if (cmd == 1) {
                ListenerManager.getInstance().dispatchLogin(reason);
            } else {
                ListenerManager.getInstance().dispatchReLogin(reason);
            }
            return;
        }
        // Any nonzero ret drops loginFlag and the session key but keeps the saved token. This is
        // why sendPacket and reconnectAfterDelay can still reconnect later.
        UserData.loginFlag = false;
        UserData.setSessionKey(null);
        String token = UserData.getLoginToken();
        if (cmd == 2 && !StringUtils.isEmpty(token)) {
            // SK失效, 用token重新登录
            UCSManager.connect(token, null);
        } else {
            // The token path failed, or the session-key path had no token, so login waiters and
            // status listeners both get 300103.
            UcsReason reason = new UcsReason().setReason(300103).setMsg("token无效或已过期,请重新登录");
            ListenerManager.getInstance().dispatchLogin(reason);
            ListenerManager.getInstance().dispatchSdkStatus(reason);
        }
    }

    static void handleSendMsgResponse(String pcClientMsgId, int ret) {
        // Example: ret 0 gives status 2 (sent), and ret -1 or any other nonzero code gives 3
        // (failed).
        IMManager.getInstance(IMApplication.getAppContext()).handleSendResponse(pcClientMsgId, ret == 0 ? 2 : 3);
    }

    /**
     * Only the client id and result code are used; iMsgId and iCreateTime are ignored.
     */
    static void handleUploadVoiceResponse(int iMsgId, String pcClientMsgId, int iCreateTime, int base_iRet) {
        handleSendMsgResponse(pcClientMsgId, base_iRet);
    }

    /**
     * Example: a personal message from A gets target A, so it files under the conversation with A;
     * a group message from A to G gets target G.
     */
    static void handleNewMessage(IGGNewMsgResponse r) {
        ChatMessage m = new ChatMessage();
        m.setMsgId(r.pcMsgId);
        m.setSenderId(r.pcFromUserName);
        m.setTargetId(r.iCategoryId == CategoryId.PERSONAL ? r.pcFromUserName : r.pcToUserName);
        m.setCategoryId(r.iCategoryId);
        m.setIsFromMySelf(false);
        m.setSendTime(r.lCreateTime);
        m.setMsgType(r.iMsgType);
        m.setContent(r.pcContent);
        // Status 2 because a received message has already been delivered.
        m.setSendStatus(2);
        IMManager.getInstance(IMApplication.getAppContext()).handleReceiveMessage(m);
    }

    /**
     * 服务器强制下线: 账号在别处登录, 清除登录状态并断开, 不再自动重连
     */
    private static void handleKick() {
        // Unlike an auth failure, this also erases the saved token, so sendPacket and
        // reconnectAfterDelay stop reconnecting on their own.
        UserData.loginFlag = false;
        UserData.setSessionKey(null);
        UserData.saveLoginToken(null);
        // Cancels both alarms before closing. disconnect nulls the reader field first, so the
        // reader thread's read error returns without a second connection-failed callback.
        ConnectionManager.closeConnection();
        ListenerManager.getInstance().dispatchSdkStatus(new UcsReason().setReason(300102).setMsg("账号在别处登录"));
    }
}

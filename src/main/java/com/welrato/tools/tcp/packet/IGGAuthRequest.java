/*
 * Token login request that lets only one authentication be in flight. A class-wide flag, guarded
 * by the class lock, blocks repeat sends, and each accepted send schedules a 30-second timer task;
 * clearAuthingFlag resets the flag and cancels the timer.
 */
package com.welrato.tools.tcp.packet;

import com.welrato.connection.ConnectionManager;
import com.welrato.service.VelleRiaCoreService;
import com.welrato.tools.NetWorkTools;

import java.util.Timer;

/**
 * token登录(cmd 1)
 */
public class IGGAuthRequest extends IGGBaseRequest {
    static boolean mAuthingFlag = false;
    private static Timer authTimer;

    public String pcToken;
    public String pcImei;

    public IGGAuthRequest(String token, byte[] imei) {
        super();
        pcToken = token;
        pcImei = new String(imei);
        // iClientVersion is filled with the current network type here, -1 with no network.
        iClientVersion = NetWorkTools.getCurrentNetWorkType(VelleRiaCoreService.getInstance());
    }

    @Override
    public void onSendMessage() {
        synchronized (IGGAuthRequest.class) {
            // 正在鉴权中,不重复发送
            if (mAuthingFlag) {
                return;
            }
            mAuthingFlag = true;
            authTimer = new Timer();
            authTimer.schedule(new AuthTimeoutTask(this), 30 * 1000);
        }
        // The send runs outside the lock. On a null result the flag and timer are released at
        // once, so a later send is not blocked.
        if (ConnectionManager.sendPacket(1, this) == null) {
            clearAuthingFlag();
        }
    }

    public static void clearAuthingFlag() {
        synchronized (IGGAuthRequest.class) {
            mAuthingFlag = false;
            if (authTimer != null) {
                authTimer.cancel();
                authTimer = null;
            }
        }
    }
}

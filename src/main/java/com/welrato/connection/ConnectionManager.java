package com.welrato.connection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.welrato.service.VelleRiaCoreService;
import com.welrato.tools.tcp.packet.IGGAuthRequest;
import com.welrato.tools.tcp.receiver.AlarmReceiver;
import com.welrato.tools.tcp.receiver.MsgBackReceiver;

/**
 * 心跳闹钟(AlarmReceiver)和心跳超时重连闹钟(MsgBackReceiver)
 */
public class ConnectionManager {
    private static final int HEARTBEAT_INTERVAL = 60 * 1000;

    private static PendingIntent alarm(Class<?> receiver) {
        Context context = VelleRiaCoreService.getInstance();
        if (context == null) {
            return null;
        }
        Intent i = new Intent(context, receiver);
        return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void cancel(Class<?> receiver) {
        PendingIntent sender = alarm(receiver);
        if (sender != null) {
            AlarmManager am = (AlarmManager) VelleRiaCoreService.getInstance().getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
        }
    }

    static void startHeartbeat() {
        PendingIntent sender = alarm(AlarmReceiver.class);
        if (sender != null) {
            AlarmManager am = (AlarmManager) VelleRiaCoreService.getInstance().getSystemService(Context.ALARM_SERVICE);
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + HEARTBEAT_INTERVAL,
                    HEARTBEAT_INTERVAL, sender);
        }
    }

    static void stopHeartbeat() {
        cancel(AlarmReceiver.class);
    }

    /**
     * 取消心跳超时重连, 收到心跳应答时也调用
     */
    public static void stopReconnect() {
        cancel(MsgBackReceiver.class);
    }

    public static void closeSocketConnection() {
        SdkInitializer.getInstance().disconnect();
    }

    /**
     * 清除连接中、鉴权中标志; 登录标志和token保留, 用于重连后重新登录
     */
    public static void clearConnectionState() {
        synchronized (ConnectionManager2.connectLock) {
            ConnectionManager2.tcpConnecting = false;
        }
        IGGAuthRequest.clearAuthingFlag();
    }
}

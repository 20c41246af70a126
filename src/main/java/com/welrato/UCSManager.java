/*
 * Public login entry. connect saves the token and then, depending on network, service and socket
 * state, either reports a result at once, starts the core service, opens the TCP link or sends an
 * auth request. Callers' listeners wait in loginListeners. A static initializer subscribes to
 * ListenerManager login dispatches, so every result, including those from PacketResponseHandler,
 * reaches all waiting listeners once and then empties the list.
 */
package com.welrato;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.velleRia.IMApplication;
import com.welrato.connection.ConnectionManager;
import com.welrato.data.UcsReason;
import com.welrato.data.UserData;
import com.welrato.listener.ILoginListener;
import com.welrato.listener.ListenerManager;
import com.welrato.service.VelleRiaCoreService;
import com.welrato.tools.NetWorkTools;
import com.welrato.tools.StringUtils;
import com.welrato.tools.tcp.packet.IGGAuthRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK接口: 登录、连接状态
 */
public class UCSManager {
    // 等待登录结果的监听器, 收到一次结果后移除
    private static final List<ILoginListener> loginListeners = new ArrayList<ILoginListener>();

    static {
        // Registered once, when the class loads.
        ListenerManager.getInstance().addLoginListener(new ILoginListener() {
            @Override
            public void onLogin(UcsReason reason) {
                notifyLogin(reason);
            }
        });
    }

    /**
     * Copies and clears the list under the lock, then calls back outside it. A callback that calls
     * connect again therefore registers for the next result instead of changing the list being
     * iterated.
     */
    private static void notifyLogin(UcsReason reason) {
        List<ILoginListener> listeners;
        synchronized (loginListeners) {
            listeners = new ArrayList<ILoginListener>(loginListeners);
            loginListeners.clear();
        }
        for (ILoginListener l : listeners) {
            l.onLogin(reason);
        }
    }

    /**
     * 用token登录, 结果回调给listener
     */
    public static void connect(String token, ILoginListener listener) {
        // The same listener added twice is stored once; a null listener just gets no direct
        // callback.
        if (listener != null) {
            synchronized (loginListeners) {
                if (!loginListeners.contains(listener)) {
                    loginListeners.add(listener);
                }
            }
        }
        if (StringUtils.isEmpty(token)) {
            notifyLogin(new UcsReason().setReason(300103).setMsg("token为空"));
            return;
        }
        Context context = IMApplication.getAppContext();
        // A different token invalidates the current login, so the auth request below is sent
        // instead of an immediate success.
        if (!token.equals(UserData.getLoginToken())) {
            UserData.loginFlag = false;
        }
        // Saved before the network and service checks, so a later reconnect or service start can
        // log in with it.
        UserData.saveLoginToken(token);
        if (!NetWorkTools.isNetWorkConnect(context)) {
            notifyLogin(new UcsReason().setReason(300602).setMsg("网络断开"));
            return;
        }
        // Without the service, only the token is saved here, and registered listeners keep waiting
        // for a later login dispatch.
        if (VelleRiaCoreService.ccs == null) {
            // 服务启动后监听到网络状态, 用保存的token连接并登录
            VelleRiaCoreService.startCurrentService(context);
            return;
        }
        // Socket not ready: open it. Ready and logged in: success at once. Ready but not logged
        // in: send the auth request.
        if (!ConnectionManager.isReady()) {
            ConnectionManager.connect();
        } else if (UserData.loginFlag) {
            notifyLogin(new UcsReason().setReason(300107).setMsg("登录成功"));
        } else {
            String imei = null;
            try {
                // If the device id is missing or the permission is refused, a fixed fallback of
                // fifteen zeros is sent instead.
                imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (SecurityException e) {
                imei = null;
            }
            new IGGAuthRequest(token, (StringUtils.isEmpty(imei) ? "000000000000000" : imei).getBytes()).onSendMessage();
        }
    }

    public static boolean isConnect() {
        // Both are required: a ready socket without a completed auth counts as not connected.
        return ConnectionManager.isReady() && UserData.loginFlag;
    }

    /**
     * 是否开启崩溃异常捕获
     */
    public static boolean getCrashException(Context c) {
        // Reads the same "imsdk_user" preferences as UserData; the default is false.
        return c.getSharedPreferences("imsdk_user", Context.MODE_PRIVATE).getBoolean("crashException", false);
    }
}

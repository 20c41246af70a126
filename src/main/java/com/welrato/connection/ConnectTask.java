/*
 * Runs as a Runnable that opens the TCP connection through the SdkInitializer singleton, splitting
 * a "host:port" string into host and port. Afterwards it calls SdkInitializer.onConnected, but
 * only when isConnected reports that the connect call succeeded.
 */
package com.welrato.connection;

import com.welrato.data.UserData;
import com.welrato.tools.CustomLog;
import com.welrato.tools.StringUtils;

/**
 * 用于建立tcp连接及执行登录
 */
final class ConnectTask implements Runnable {
    private final String address = null;

    @Override
    public final void run() {
        if (address != null) {
            String[] ipPort = address.split(":");
            SdkInitializer.getInstance().connect(ipPort[0], Integer.parseInt(ipPort[1]));
            CustomLog.v("connect finish");
            // 发送socket连接成功通知
            if (SdkInitializer.getInstance().isConnected()) {
                CustomLog.v("isConnected");
                SdkInitializer.onConnected();
            }
        } else {
            // 未设置当前连接地址,使用保存的地址或默认地址
            String csAddress = UserData.getCSAddress();
            // If no address is saved, it falls back to the built-in default, e.g.
            // "im.service.example:80" splits into host "im.service.example" and port 80; an
            // address without a numeric part after the colon makes parseInt or the index throw.
            String csIp = StringUtils.isEmpty(csAddress) ? "im.service.example:80" : csAddress;
            String[] ipPort = csIp.split(":");
            SdkInitializer.getInstance().connect(ipPort[0], Integer.parseInt(ipPort[1]));
            CustomLog.v("connect finish");
            // 发送socket连接成功通知
            if (SdkInitializer.getInstance().isConnected()) {
                CustomLog.v("isConnected");
                SdkInitializer.onConnected();
            }
        }
    }
}

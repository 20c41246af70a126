/*
 * Broadcast receiver that passes each intent it receives to its service's handleNetworkChange.
 * Before that call it fills the service's connectivityManager from the receiving context whenever
 * that field is still null.
 */
package com.welrato.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * 网络状态变化广播
 */
final class NetworkChangeReceiver extends BroadcastReceiver {
    private final VelleRiaCoreService service;

    NetworkChangeReceiver(VelleRiaCoreService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 服务中没有给connectivityManager赋值, 在这里赋值
        if (service.connectivityManager == null) {
            service.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        service.handleNetworkChange(intent);
    }
}

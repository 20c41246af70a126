/*
 * Keeps the application context in a static field, then creates the IMManager singleton and starts
 * the core service; getAppContext returns null until onCreate has run.
 */
package com.velleRia;

import android.app.Application;
import android.content.Context;

import com.welrato.service.VelleRiaCoreService;

/**
 * IM SDK的Application: 保存Context, 初始化IMManager并启动核心服务
 */
public class IMApplication extends Application {
    private static Context mContext;

    public static Context getAppContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        IMManager.getInstance(mContext);
        VelleRiaCoreService.startCurrentService(mContext);
    }
}

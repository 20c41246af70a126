/*
 * Process-wide uncaught-exception hook. init stores the context, saves the existing default
 * handler and installs this singleton as the default. Each uncaught exception is then logged with
 * the package and thread name and handed on to the saved handler.
 */
package com.lab.web;

import android.content.Context;
import android.util.Log;

/**
 * 未捕获异常处理：记录日志后交给原来的处理器
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ExceptionHandler";
    /**
     * Lazily created single instance, shared by every init call.
     */
    private static ExceptionHandler instance;

    /**
     * Handler that was in place before init. When it is null, a crash is only logged.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    /**
     * Synchronized, so concurrent first calls cannot build two instances.
     */
    public static synchronized ExceptionHandler getInstance() {
        if (instance == null) {
            instance = new ExceptionHandler();
        }
        return instance;
    }

    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // 重复 init 时不把自己当作原处理器
        if (handler != this) {
            mDefaultHandler = handler;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Reads mContext, which only init sets; init is also the only place this handler gets
        // installed.
        Log.e(TAG, mContext.getPackageName() + " crashed in thread " + thread.getName(), ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}

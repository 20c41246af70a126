/*
 * Static singleton uncaught-exception handler that logs the crashing thread's name and stack trace
 * through CustomLog, then passes the exception to the default handler that init replaced, if there
 * was one.
 */
package com.welrato.tools;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 崩溃异常捕获: 记录日志后交给系统默认处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init() {
        // Without this check a second init would store this handler as its own default, and
        // uncaughtException would then call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        CustomLog.e("crash in " + thread.getName() + ":\n" + writer);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}

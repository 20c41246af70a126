/*
 * Logs SDK messages in two ways. Each method writes to Android logcat at its level only when
 * UserData's log switch is on and the message is non-null. Each also always hands the message to
 * FileTools.saveSdkLog with the "IM_SDK_" prefix, whether or not the switch is on. One-argument
 * methods use the "imsdk" tag; two-argument methods use the caller's tag.
 */
package com.welrato.tools;

import android.util.Log;

import com.welrato.data.UserData;

/**
 * @description 日志跟踪工具
 *
 */
public class CustomLog {

    /**
     * Tag used by every one-argument method; the two-argument versions use their own tag instead.
     */
    public static final String LOGTAG = "imsdk";

    /**
     * DEBUG信息
     *
     * @param msg
     */
    public static void d(String msg) {
        if (UserData.isLogSwitch() && msg != null) {
            Log.d(LOGTAG, msg);
        }
        // The file write sits outside the switch check, so it runs even when logging is off or the
        // message is null.
        FileTools.saveSdkLog(msg, "IM_SDK_");
    }

    /**
     * DEBUG信息
     *
     * @param msg
     */
    public static void d(String tag, String msg) {
        if (UserData.isLogSwitch() && msg != null) {
            Log.d(tag, msg);
        }
        FileTools.saveSdkLog(msg, "IM_SDK_");
    }

    /**
     * 错误信息
     *
     * @param msg
     */
    public static void e(String msg) {
        if (UserData.isLogSwitch() && msg != null) {
            Log.e(LOGTAG, msg);
        }
        FileTools.saveSdkLog(msg, "IM_SDK_");
    }

    /**
     * 错误信息
     *
     * @param msg
     */
    public static void e(String tag, String msg) {
        if (UserData.isLogSwitch() && msg != null) {
            Log.e(tag, msg);
        }
        FileTools.saveSdkLog(msg, "IM_SDK_");
    }

    /**
     * 正常信息
     *
     * @param msg
     */
    public static void i(String msg) {
        if (UserData.isLogSwitch() && msg != null) {
            Log.i(LOGTAG, msg);
        }
        FileTools.saveSdkLog(msg, "IM_SDK_");
    }

    /**
     * 正常信息
     *
     * @param msg
     */
    public static void i(String tag, String msg) {
        if (UserData.isLogSwitch() && msg != null) {
            Log.i(tag, msg);
        }
        FileTools.saveSdkLog(msg, "IM_SDK_");
    }

    /**
     * 详细信息
     *
     * @param msg
     */
    public static void v(String msg) {
        if (UserData.isLogSwitch() && msg != null) {
            Log.v(LOGTAG, msg);
        }
        FileTools.saveSdkLog(msg, "IM_SDK_");
    }

    /**
     * 详细信息
     *
     * @param msg
     */
    public static void v(String tag, String msg) {
        if (UserData.isLogSwitch() && msg != null) {
            Log.v(tag, msg);
        }
        // As at every level, the tag only affects logcat; it is not passed to saveSdkLog.
        FileTools.saveSdkLog(msg, "IM_SDK_");
    }

}

/*
 * Static store for login state. Server address, token, uin and client id persist in the
 * "imsdk_user" preferences, while loginFlag, session key, image-send state and log switch live
 * only in memory and reset with the process. Preferences come from the app context, or from the
 * core service when there is none; with neither, reads return null and writes are dropped.
 */
package com.welrato.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.velleRia.IMApplication;
import com.welrato.service.VelleRiaCoreService;

/**
 * SDK用户数据: 服务器地址、token、uin等保存在IMApplication的SharedPreferences中
 */
public class UserData {

    /**
     * Set by a successful auth. Cleared by an auth failure, a kick, or connect receiving a
     * different token.
     */
    public static boolean loginFlag = false;
    /**
     * Volatile, so a write from the image-send thread is visible to other threads.
     */
    private static volatile int imgSendState;
    private static boolean logSwitch = false;
    /**
     * Memory only, so it is gone after a process restart; auth failure and kick set it to null.
     */
    private static String sessionKey;

    private static SharedPreferences sp() {
        Context context = IMApplication.getAppContext();
        if (context == null) {
            context = VelleRiaCoreService.getInstance();
        }
        return context == null ? null : context.getSharedPreferences("imsdk_user", Context.MODE_PRIVATE);
    }

    private static String get(String key) {
        SharedPreferences sp = sp();
        return sp == null ? null : sp.getString(key, null);
    }

    private static void put(String key, String value) {
        SharedPreferences sp = sp();
        if (sp != null) {
            // commit writes to disk before returning and blocks the caller. A null value removes
            // the key, so after saveLoginToken(null), getLoginToken returns null.
            sp.edit().putString(key, value).commit();
        }
    }

    /**
     * @param hostPort 服务器地址 host:port
     */
    public static void setCSAddress(String hostPort) {
        put("csAddress", hostPort);
    }

    public static String getCSAddress() {
        return get("csAddress");
    }

    public static void saveLoginToken(String token) {
        put("loginToken", token);
    }

    public static String getLoginToken() {
        return get("loginToken");
    }

    public static void saveiUin(int iUin) {
        put("iUin", String.valueOf(iUin));
    }

    public static int getiUin() {
        String uin = get("iUin");
        // A missing key gives 0. Values are only stored through saveiUin as decimal strings, e.g.
        // saveiUin(42) stores "42" and reads back 42.
        return uin == null ? 0 : Integer.parseInt(uin);
    }

    /**
     * 当前登录用户的ClientUserId
     */
    public static void saveClientId(String clientId) {
        put("clientId", clientId);
    }

    public static String getClientId() {
        return get("clientId");
    }

    public static void setSessionKey(String key) {
        sessionKey = key;
    }

    public static String getSessionKey() {
        return sessionKey;
    }

    public static void saveImgSendState(int state) {
        imgSendState = state;
    }

    public static int getImgSendState() {
        return imgSendState;
    }

    public static boolean isLogSwitch() {
        return logSwitch;
    }

    public static void setLogSwitch(boolean on) {
        logSwitch = on;
    }
}

/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent: nothing is reported anywhere,
 * each call is only written to the log.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void openActivityDurationTrack(boolean track) {
        Log.d(TAG, "openActivityDurationTrack " + track);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context);
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context);
    }

    /**
     * Page start and end are neither paired nor timed here; the SDK pairs them to measure how long
     * each page was shown.
     */
    public static void onPageStart(String page) {
        Log.d(TAG, "onPageStart " + page);
    }

    public static void onPageEnd(String page) {
        Log.d(TAG, "onPageEnd " + page);
    }

    public static void onEvent(Context context, String event) {
        Log.d(TAG, "onEvent " + event);
    }

    public static void onEvent(Context context, String event, String label) {
        Log.d(TAG, "onEvent " + event + " " + label);
    }

    public static void onEvent(Context context, String event, Map<String, String> map) {
        Log.d(TAG, "onEvent " + event + " " + map);
    }
}

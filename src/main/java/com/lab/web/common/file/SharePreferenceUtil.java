/*
 * Wraps one SharedPreferences file named by the caller, storing a user id, a login-change flag, a
 * first-open flag, the find tab index and the user's profile as JSON. Each setter writes with
 * commit, so the value is on disk when the call returns, at the cost of blocking the calling
 * thread.
 */
package com.lab.web.common.file;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lab.web.data.UserInfoData;

public class SharePreferenceUtil {
	private static final String KEY_USER_ID = "userId";
	private static final String KEY_NOW_COMPLETE_LOGIN = "nowCompleteLogin";
	private static final String KEY_IS_FIRST_OPEN = "isFirstOpen";
	private static final String KEY_FIND_CHOOSE_INDEX = "findChooseIndex";
	private static final String KEY_MY_INFO_DATA = "myInfoData";

	private SharedPreferences mSharedPreferences;

	public SharePreferenceUtil(Context context, String fileName) {
		mSharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public String getUserId() {
		// null when no user id has been saved.
		return mSharedPreferences.getString(KEY_USER_ID, null);
	}

	public void setUserId(String userId) {
		mSharedPreferences.edit().putString(KEY_USER_ID, userId).commit();
	}

	// 登录状态刚刚发生变化
	public boolean getNowCompleteLogin() {
		return mSharedPreferences.getBoolean(KEY_NOW_COMPLETE_LOGIN, false);
	}

	public void setNowCompleteLogin(boolean nowCompleteLogin) {
		mSharedPreferences.edit().putBoolean(KEY_NOW_COMPLETE_LOGIN, nowCompleteLogin).commit();
	}

	// 是否第一次打开（读过之后即不再是第一次）
	public boolean getIsFirstOpen() {
		// Reading clears the flag: the first call returns true and every later call returns false,
		// so callers must read it only at the one point where first open matters.
		boolean isFirstOpen = mSharedPreferences.getBoolean(KEY_IS_FIRST_OPEN, true);
		mSharedPreferences.edit().putBoolean(KEY_IS_FIRST_OPEN, false).commit();
		return isFirstOpen;
	}

	// 发现页上次选中的选项卡
	public int getFindChooseIndex() {
		return mSharedPreferences.getInt(KEY_FIND_CHOOSE_INDEX, 0);
	}

	public void setFindChooseIndex(int index) {
		mSharedPreferences.edit().putInt(KEY_FIND_CHOOSE_INDEX, index).commit();
	}

	/**
	 * 本人资料，没有保存时返回空对象
	 */
	public UserInfoData getMyInfoData() {
		String json = mSharedPreferences.getString(KEY_MY_INFO_DATA, null);
		// A missing key yields null without calling Gson, and Gson returns null for a stored JSON
		// null; both cases become an empty UserInfoData.
		UserInfoData data = json == null ? null : new Gson().fromJson(json, UserInfoData.class);
		return data == null ? new UserInfoData() : data;
	}

	public void setMyInfoData(UserInfoData data) {
		// Stores the whole object as JSON; a null data is stored as the text "null", which
		// getMyInfoData reads back as an empty object.
		mSharedPreferences.edit().putString(KEY_MY_INFO_DATA, new Gson().toJson(data)).commit();
	}
}

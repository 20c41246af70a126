/*
 * Keeps IM login records in a SQLite table with one row per account, through a singleton tied to
 * IMApplication's context. insert replaces any row for the account and stamps it with the current
 * time, and getCurrentLoginUser returns the most recently stamped row whose loginStatus is 1. Both
 * methods are synchronized on the instance.
 */
package com.lab.web.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lab.web.im.db.domain.UserInfo;
import com.velleRia.IMApplication;

/**
 * 本地IM登录用户表
 */
public class UserInfoDBManager {
	private static UserInfoDBManager instance;
	private final Context context;
	private final SQLiteOpenHelper helper;

	private UserInfoDBManager(Context context) {
		this.context = context;
		// account is the primary key, which is what lets replace in insert overwrite by account;
		// onUpgrade does nothing.
		helper = new SQLiteOpenHelper(context, "im_user.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE IF NOT EXISTS userInfo(account VARCHAR(64) PRIMARY KEY, name VARCHAR(64), "
						+ "loginStatus INTEGER, defaultLogin INTEGER, token TEXT, loginTime INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized UserInfoDBManager getInstance() {
		Context context = IMApplication.getAppContext();
		// Rebuilds the manager, and so its helper, whenever the application context differs from
		// the one it was built with.
		if (instance == null || instance.context != context) {
			instance = new UserInfoDBManager(context);
		}
		return instance;
	}

	/**
	 * 记录登录用户, 同一账号覆盖
	 */
	public synchronized long insert(UserInfo user, String imToken) {
		ContentValues v = new ContentValues();
		v.put("account", user.getAccount());
		v.put("name", user.getName());
		v.put("loginStatus", user.getLoginStatus());
		v.put("defaultLogin", user.getDefaultLogin());
		v.put("token", imToken);
		v.put("loginTime", System.currentTimeMillis());
		// replace deletes any row with the same account and inserts the new one, returning the new
		// row id or -1 on error.
		return helper.getWritableDatabase().replace("userInfo", null, v);
	}

	/**
	 * @return 最近登录的用户, 没有时为null
	 */
	public synchronized UserInfo getCurrentLoginUser() {
		// Only rows with loginStatus 1, newest loginTime first, limited to one row.
		Cursor c = helper.getReadableDatabase().query("userInfo", null, "loginStatus=1", null, null, null,
				"loginTime DESC", "1");
		UserInfo user = null;
		if (c.moveToFirst()) {
			// The token column is not read back into UserInfo.
			user = new UserInfo(c.getString(c.getColumnIndex("account")), c.getString(c.getColumnIndex("name")),
					c.getInt(c.getColumnIndex("loginStatus")), c.getInt(c.getColumnIndex("defaultLogin")));
		}
		c.close();
		return user;
	}
}

/*
 * One IM login user as stored by UserInfoDBManager, with account, name, login status and
 * default-login flag set once in the constructor and only read afterwards.
 */
package com.lab.web.im.db.domain;

/**
 * 本地记录的IM登录用户
 */
public class UserInfo {
	private String account;
	private String name;
	private int loginStatus;
	private int defaultLogin;

	public UserInfo(String account, String name, int loginStatus, int defaultLogin) {
		this.account = account;
		this.name = name;
		this.loginStatus = loginStatus;
		this.defaultLogin = defaultLogin;
	}

	public String getAccount() {
		return account;
	}

	public String getName() {
		return name;
	}

	public int getLoginStatus() {
		return loginStatus;
	}

	public int getDefaultLogin() {
		return defaultLogin;
	}
}

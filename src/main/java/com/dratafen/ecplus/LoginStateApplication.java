/*
 * Holds the member login token and last login time as plain in-memory fields on the application
 * object; both start null until a setter runs.
 */
package com.dratafen.ecplus;

import android.app.Application;

import java.util.Date;

/**
 * 应用程序全局对象, 在内存中保存会员的登录状态(登录Token和最后登录时间).
 */
public class LoginStateApplication extends Application {
	private String memberToken;
	private Date lastLoginTime;

	public String getMemberToken() {
		return memberToken;
	}

	public void setMemberToken(String memberToken) {
		this.memberToken = memberToken;
	}

	public Date getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(Date lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}
}

/*
 * Finishes itself as soon as it is created, then kills the current process, ending the whole app.
 */
package com.dratafen.ecplus.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * 退出应用程序: 以NEW_TASK|CLEAR_TASK启动时清空了其他页面, 本页立即关闭并结束进程.
 */
public class ForceExitActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}

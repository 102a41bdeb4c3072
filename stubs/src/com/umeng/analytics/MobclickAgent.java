/*
 * Stand-in for the analytics SDK's MobclickAgent (com.umeng.analytics), which no package registry
 * serves. It records nothing and sends nothing: onResume and onPause only return.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}

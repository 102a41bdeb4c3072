/*
 * Error logging under one tag; String.valueOf keeps a null message or exception from throwing.
 */
package com.dratafen.ecplus.tool;

import android.util.Log;

/**
 * 应用程序日志.
 */
public final class NLog {
	private static final String TAG = "N_DRATAFEN_PLUS";

	private NLog() {
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(Throwable ex) {
		Log.e(TAG, String.valueOf(ex), ex);
	}
}

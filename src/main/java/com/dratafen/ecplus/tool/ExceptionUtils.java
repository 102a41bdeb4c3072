/*
 * Appends a timestamped stack trace to a log file on external storage through FileUtil.
 */
package com.dratafen.ecplus.tool;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 把错误记录到应用程序的错误日志文件.
 */
public final class ExceptionUtils {
	/** 错误日志文件, 位于外部存储根目录下 */
	private static final String ERROR_LOG_PATH = "/ecplus/log/error.log";

	private ExceptionUtils() {
	}

	/** 追加时间和堆栈到错误日志; 写入失败只记到系统日志, 从不抛出 */
	public static synchronized void reportError(Context context, Throwable ex) {
		try {
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			// A new SimpleDateFormat is made on each call because that class is not thread safe.
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
			FileUtil.saveContent(context, time + "\r\n" + trace + "\r\n", ERROR_LOG_PATH, FileStorageType.InternalSd, true);
		} catch (Exception e) {
			Log.e("N_DRATAFEN_PLUS", "写入错误日志失败", e);
		}
	}
}

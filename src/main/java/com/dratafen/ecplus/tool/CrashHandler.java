/*
 * Process-wide singleton installed as the default uncaught exception handler. On a crash it
 * appends to the error log file, writes to the system log, then calls the recovery handler if one
 * was given.
 */
package com.dratafen.ecplus.tool;

import android.content.Context;

import com.dratafen.ecplus.contract.ICrashRecoveryHandler;

/**
 * 未捕获异常处理: 记录错误后交给恢复处理.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;

	private Context context;
	private ICrashRecoveryHandler recoveryHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/** 设为默认的未捕获异常处理, 以最后一次init的页面和恢复处理为准 */
	public void init(Context context, ICrashRecoveryHandler recoveryHandler) {
		this.context = context;
		this.recoveryHandler = recoveryHandler;
		// Replaces any earlier default handler without chaining to it, so afterwards only this
		// handler sees uncaught exceptions.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ExceptionUtils.reportError(context, ex);
		NLog.e(ex);
		if (recoveryHandler != null) {
			recoveryHandler.disasterRecovery(ex);
		}
	}
}

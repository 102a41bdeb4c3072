/*
 * Callback that CrashHandler calls after it has logged an uncaught exception.
 */
package com.dratafen.ecplus.contract;

/**
 * 程序发生未捕获异常后的恢复处理.
 */
public interface ICrashRecoveryHandler {
	void disasterRecovery(Throwable ex);
}

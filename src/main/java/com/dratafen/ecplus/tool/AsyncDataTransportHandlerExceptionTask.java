/*
 * Wraps AsyncTask so that each subclass hook runs inside try/catch. Every caught exception goes
 * through handleError, which sets the error flag, appends to the error log file and writes to the
 * system log. finishTask holds both the fatal-error toast and onAsyncTaskFinally, and is reached
 * from onPostExecute and from onCancelled.
 */
package com.dratafen.ecplus.tool;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dratafen.ecplus.activity.R;

/**
 * 处理异常的异步任务. 各步骤抛出的异常都被捕获并记录:
 * 后台步骤出错时仍以null结果进入onAsyncTaskPostExecute, 此时getIsOccurError()为true;
 * 最后(包括任务被取消时)总是执行onAsyncTaskFinally.
 * 设为致命错误的任务出错时还会提示用户远程调用失败.
 */
public abstract class AsyncDataTransportHandlerExceptionTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	private final Context mContext;

	/**
	 * Read only in finishTask; it must be set before execute for the toast to take effect.
	 */
	private boolean mIsFatalError = false;

	/**
	 * Volatile because it can be set on the background thread and is read later on the UI thread.
	 */
	private volatile boolean mIsOccurError = false;

	public AsyncDataTransportHandlerExceptionTask(Context context) {
		this.mContext = context;
	}

	/** 后台执行 */
	protected abstract Result doAsyncTaskInBackground(Params... params);

	/** 后台执行前, UI线程 */
	protected abstract void onAsyncTaskPreExecute();

	/** 后台执行后, UI线程; 后台出错时result为null */
	protected abstract void onAsyncTaskPostExecute(Result result);

	/** 任务结束(完成、出错或取消)时, UI线程 */
	protected abstract void onAsyncTaskFinally();

	public void setIsFatalError(boolean isFatalError) {
		this.mIsFatalError = isFatalError;
	}

	public boolean getIsOccurError() {
		return mIsOccurError;
	}

	@Override
	protected void onPreExecute() {
		try {
			onAsyncTaskPreExecute();
		} catch (Exception ex) {
			handleError(ex);
		}
	}

	@Override
	protected Result doInBackground(Params... params) {
		try {
			return doAsyncTaskInBackground(params);
		} catch (Exception ex) {
			handleError(ex);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		try {
			onAsyncTaskPostExecute(result);
		} catch (Exception ex) {
			handleError(ex);
		} finally {
			// Placed in finally so the finishing step runs even when onAsyncTaskPostExecute
			// throws.
			finishTask();
		}
	}

	@Override
	protected void onCancelled(Result result) {
		// On cancellation the finishing step runs first, so the fatal toast still shows if the
		// background step had already failed.
		finishTask();
		try {
			super.onCancelled(result);
		} catch (Exception ex) {
			handleError(ex);
		}
	}

	private void handleError(Exception ex) {
		mIsOccurError = true;
		ExceptionUtils.reportError(mContext, ex);
		NLog.e(ex);
	}

	private void finishTask() {
		try {
			if (mIsFatalError && mIsOccurError) {
				Toast.makeText(mContext, R.string.remote_call_failed, Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			handleError(ex);
		}
		try {
			onAsyncTaskFinally();
		} catch (Exception ex) {
			handleError(ex);
		}
	}
}

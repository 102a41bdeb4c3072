/*
 * Builds progress dialogs and the network error dialog; the loading dialogs are returned unshown,
 * while the network dialog is shown before it is returned.
 */
package com.dratafen.ecplus.tool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dratafen.ecplus.activity.R;

/**
 * 对话框工具.
 */
public final class DialogUtil {
	private DialogUtil() {
	}

	/** 返回显示默认提示的加载对话框(未显示, 由调用者show) */
	public static Dialog showLoading(Context context) {
		return showLoading(context, context.getString(R.string.asyncDataTransport));
	}

	/** 返回显示给定提示的加载对话框(未显示, 由调用者show) */
	public static Dialog showLoading(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		// Indeterminate, so the dialog spins without a progress value.
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
		return dialog;
	}

	/**
	 * 显示网络不可用对话框. 没有取消监听时对话框不能取消, 用户只能点确定.
	 */
	public static AlertDialog showNetworkConnectErrorDialog(Context context, DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("网络错误")
				.setMessage("网络连接不可用, 请检查网络设置")
				.setPositiveButton("确定", okListener)
				.setOnCancelListener(cancelListener)
				.setCancelable(cancelListener != null)
				.create();
		dialog.show();
		return dialog;
	}
}

/*
 * Launches an external ZXing scanner through its SCAN intent action, with the scan mode extra
 * chosen from BarcodeScanMode. The fragment overload only forwards to the activity overload. When
 * no activity handles the action, the scanner APK bundled in assets is copied to the app's files
 * directory and the package installer is opened on it. A toast then reports whether the installer
 * screen opened.
 */
package com.dratafen.ecplus.qrcode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.dratafen.ecplus.tool.NLog;

import java.io.File;

import java.io.InputStream;
import java.io.OutputStream;

public class CodeScanner {
	/** 启动条码扫描窗口. */
	public static void showBarcodeScanner(BarcodeScanMode scanMode, Fragment fragment) {
		showBarcodeScanner(scanMode, fragment.getActivity());
	}
	
	/** 启动条码扫描窗口. */
	public static void showBarcodeScanner(BarcodeScanMode scanMode, Activity context) {
		try {
			if (scanMode == BarcodeScanMode.QRCode) {
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				// Both modes use request code 0, so a result handler cannot tell them apart by
				// request code.
				context.startActivityForResult(intent, 0);
			} else if (scanMode == BarcodeScanMode.Barcode) {
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
				context.startActivityForResult(intent, 0);
			}
		} catch (ActivityNotFoundException anfe) {
			// True means the installer screen was started, so the user is asked to finish
			// installing. False means the copy or the launch threw.
			if (!installBarcodeScanApk(context)) {
				Toast.makeText(context, "启动条码扫描窗口失败, 请联系服务提供商", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "启动条码扫描窗口失败, 请安装条码扫描的辅助插件", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** 把ZXing条码扫描插件安装到设备. */
	private static boolean installBarcodeScanApk(Activity context) {
		boolean result = false;
		AssetManager assetManager = context.getAssets();
		try {
			// 目标APK文件所在
			File tarFile = context.getFileStreamPath("barcode_scaner.apk");
			// 从assets读入文件
			InputStream is = assetManager.open("barcode_scaner.apk");
			// 写到目标APK文件所在
			OutputStream os = context.openFileOutput("barcode_scaner.apk", Context.MODE_WORLD_READABLE);
			byte[] buffer = new byte[1024];
			int length = 0;
			// Copies in 1024-byte chunks until read returns -1, writing only the bytes actually
			// read.
			while ((length = is.read(buffer)) != -1) {
				os.write(buffer, 0, length);
			}
			is.close();
			os.flush();
			os.close();
			// APK安装
			Intent tarIntent = new Intent(Intent.ACTION_VIEW);
			tarIntent.setDataAndType(Uri.fromFile(tarFile), "application/vnd.android.package-archive");
			context.startActivity(tarIntent);
			result = true;
		} catch (Exception e) {
			NLog.e(e);
		}
		return result;
	}
}

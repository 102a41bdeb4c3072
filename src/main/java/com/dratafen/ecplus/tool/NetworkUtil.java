/*
 * Reports the Wi-Fi and mobile connection states through ConnectivityManager; each
 * getServiceHelper call creates a new helper.
 */
package com.dratafen.ecplus.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 读取Wi-Fi和移动网络的连接状态.
 */
public class NetworkUtil {
	private final ConnectivityManager manager;

	private NetworkUtil(Context context) {
		manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static NetworkUtil getServiceHelper(Context context) {
		return new NetworkUtil(context);
	}

	public NetworkInfo.State getWifiNetworkState() {
		return getState(ConnectivityManager.TYPE_WIFI);
	}

	public NetworkInfo.State getMobileNetworkState() {
		return getState(ConnectivityManager.TYPE_MOBILE);
	}

	/** 没有该类型网络的信息时视为未连接 */
	private NetworkInfo.State getState(int networkType) {
		// A missing service or a missing network type both give DISCONNECTED, so callers never
		// receive null.
		NetworkInfo info = manager == null ? null : manager.getNetworkInfo(networkType);
		return info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
	}
}

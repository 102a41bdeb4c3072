/*
 * Builds a URL's site root from its scheme, host and explicit port; Uri.getPort returns -1 when
 * the URL names no port, so the colon and port are then left out.
 */
package com.dratafen.ecplus.tool;

import android.content.Context;
import android.net.Uri;

/**
 * 地址工具.
 */
public final class UriUtils {
	private UriUtils() {
	}

	/** 返回地址所在站点的根路径, 形如"scheme://host[:port]/" */
	public static String getSiteRootUri(Context context, String url) {
		Uri uri = Uri.parse(url);
		StringBuilder root = new StringBuilder();
		root.append(uri.getScheme()).append("://").append(uri.getHost());
		if (uri.getPort() != -1) {
			root.append(':').append(uri.getPort());
		}
		return root.append('/').toString();
	}
}

/*
 * Keeps the context of the page it was created for.
 */
package com.dratafen.ecplus.tool;

import android.content.Context;

/**
 * 页面的图片异步加载器, 每个页面一个.
 */
public class AsyncImageLoader {
	private final Context context;

	public AsyncImageLoader(Context context) {
		this.context = context;
	}
}

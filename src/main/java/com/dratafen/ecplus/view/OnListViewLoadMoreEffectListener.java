/*
 * Supplies list views for loading more items and for an empty list.
 */
package com.dratafen.ecplus.view;

import android.view.View;

/**
 * 提供列表"加载更多"与"数据为空"时显示的自定义view.
 */
public interface OnListViewLoadMoreEffectListener {
	View getLoadMoreView(String loadMoreText);

	View getEmptyMoreView();
}

package com.dratafen.ecplus.view;

import java.util.ArrayList;

/**
 * 列表分页加载数据, 在后台线程中调用.
 */
public interface OnListViewLoadMoreListener<T> {
	/**
	 * @param pageIndex 页码, 从1开始
	 * @param pageSize 每页容量
	 * @return 该页的数据, 没有数据时返回null或空集合
	 */
	ArrayList<T> asyncLoadData(int pageIndex, int pageSize);
}

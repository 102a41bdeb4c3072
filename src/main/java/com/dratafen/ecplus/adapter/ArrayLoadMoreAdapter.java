/*
 * Holds the list behind a paging view. setData either replaces the list or appends a page, and
 * each change calls notifyDataSetChanged so the view redraws.
 */
package com.dratafen.ecplus.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 分页加载列表的适配器: 刷新时替换数据, 加载下一页时追加数据. 子类实现getView.
 */
public abstract class ArrayLoadMoreAdapter<T> extends BaseAdapter {
	protected Context context;
	protected ArrayList<T> items;

	public ArrayLoadMoreAdapter(Context context, ArrayList<T> items) {
		this.context = context;
		// A null list becomes an empty one, so getCount works even when the first query returned
		// nothing.
		this.items = items == null ? new ArrayList<T>() : items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 * @param refresh true: 用data替换现有数据; false: 追加到现有数据之后
	 */
	public void setData(ArrayList<T> data, boolean refresh) {
		if (refresh) {
			// Uses a new list rather than clear(), so a list passed into the constructor is left
			// untouched.
			items = new ArrayList<T>();
		}
		if (data != null) {
			items.addAll(data);
		}
		notifyDataSetChanged();
	}
}

/*
 * Records the current tab index each time the TabHost reports a change, so callers can ask whether
 * a position was the last one selected.
 */
package com.dratafen.ecplus.adapter;

import android.widget.TabHost;

/**
 * 首页选项卡: 记录最后选中的选项卡位置, 作为选项卡切换监听挂在TabHost上.
 */
public class MainTabAdapter implements TabHost.OnTabChangeListener {
	private final TabHost tabHost;
	/**
	 * Starts at 0, the first tab, before any change is reported.
	 */
	private int lastSelectedPosition = 0;

	public MainTabAdapter(TabHost tabHost) {
		this.tabHost = tabHost;
	}

	@Override
	public void onTabChanged(String tabId) {
		lastSelectedPosition = tabHost.getCurrentTab();
	}

	public boolean isLastSelectedPosition(int position) {
		return lastSelectedPosition == position;
	}
}

/*
 * Base for pages that have no data of their own: getData returns null, and fillUI and
 * getIntentGlobalExtra do nothing. A page flagged as temporary finishes itself as soon as it is no
 * longer visible.
 */
package com.dratafen.ecplus.activity;

import java.util.HashMap;

/**
 * 没有自身页面数据的页面. 临时页面在不可见(onStop)时关闭自己.
 */
public abstract class NoDataActivity extends BaseActivity {
	private boolean isTemporateActivity = false;

	public void setIsTemporateActivity(boolean isTemporateActivity) {
		this.isTemporateActivity = isTemporateActivity;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isTemporateActivity) {
			finish();
		}
	}

	@Override
	protected void getIntentGlobalExtra() {
	}

	@Override
	protected HashMap<String, Object> getData() {
		return null;
	}

	@Override
	protected void fillUI(HashMap<String, Object> datas) {
	}
}

/*
 * Hosts the home and member tabs in a FragmentTabHost and, on creation, sends SyncService one
 * start request for each of two sync commands. MainTabAdapter is registered as the tab change
 * listener, and other code can reach the host and the adapter through the getters.
 */
package com.dratafen.ecplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;

import com.dratafen.ecplus.adapter.MainTabAdapter;
import com.dratafen.ecplus.service.SyncService;

/**
 * 启动页: 首页和会员两个选项卡, 启动时同步产品分类和购物车.
 */
public class MainActivity extends FragmentActivity {
	private FragmentTabHost mTabHost;
	private MainTabAdapter mTabAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before any addTab; the tab fragments are placed in the realtabcontent
		// container.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.addTab(mTabHost.newTabSpec("home").setIndicator(getString(R.string.tab_home)), HomeFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("member").setIndicator(getString(R.string.tab_member)), MemberFragment.class, null);
		mTabAdapter = new MainTabAdapter(mTabHost);
		mTabHost.setOnTabChangedListener(mTabAdapter);

		startSync("ProductCategory");
		// 不带MemberToken: 同步本地购物车中的所有会员
		startSync("BuyCarProduct");
	}

	/**
	 * Each call is a separate start request, with the command carried in the SyncCommand extra.
	 */
	private void startSync(String command) {
		Intent intent = new Intent(this, SyncService.class);
		intent.putExtra("SyncCommand", command);
		startService(intent);
	}

	public FragmentTabHost getTabHost() {
		return mTabHost;
	}

	public MainTabAdapter getTabAdapter() {
		return mTabAdapter;
	}
}

/*
 * Shows the logged-in member's name and balance. getData queries MemberInfoTransport with
 * mLoginToken, and fillUI sets the two text views when member info comes back. The tab is marked
 * as requiring login and reloads on every resume. When UserLoginActivity returns RESULTCODE_BACK,
 * the user is sent back to the home tab. The settings button opens SettingActivity with the login
 * token and time.
 */
package com.dratafen.ecplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dratafen.ecplus.entity.MemberInfoData;
import com.dratafen.ecplus.tool.StringUtil;
import com.dratafen.ecplus.transport.MemberInfoTransport;

import java.util.HashMap;

/**
 * 会员选项卡: 需要登录, 显示会员名称和余额, 可进入设置页面.
 */
public class MemberFragment extends BaseFragment {
	private View rootView;
	private TextView tvMemberName;
	private TextView tvMemberBalance;
	private Button btnSetting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Login-only tab; getData depends on mLoginToken to identify the member.
		setMustLoginActivity(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 切换选项卡时视图被销毁, 再次显示时沿用同一视图(数据只加载一次)
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_member, container, false);
			tvMemberName = (TextView) rootView.findViewById(R.id.tv_member_name);
			tvMemberBalance = (TextView) rootView.findViewById(R.id.tv_member_balance);
			btnSetting = (Button) rootView.findViewById(R.id.btn_setting);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume also picks up balance changes made on other pages.
		refreshData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 取消登录(999)时回到首页选项卡, 否则onResume会再次打开登录页面; 登录成功(998)由onResume重新加载
		if (resultCode == UserLoginActivity.RESULTCODE_BACK) {
			backToHome();
		}
	}

	@Override
	protected void initListener() {
		btnSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent(context, SettingActivity.class);
				setLoginToken(intent);
				setLoginTime(intent);
				startActivity(intent);
			}
		});
	}

	@Override
	protected HashMap<String, Object> getData() {
		HashMap<String, Object> datas = new HashMap<String, Object>();
		// The query result is stored as is and may be null; fillUI checks for that.
		datas.put("memberInfo", new MemberInfoTransport(mLoginToken).Query(context, true, null));
		return datas;
	}

	@Override
	protected void fillUI(HashMap<String, Object> datas) {
		MemberInfoData.MemberInfo memberInfo = datas == null ? null : (MemberInfoData.MemberInfo) datas.get("memberInfo");
		// When nothing came back, the text views keep their previous text rather than being
		// cleared.
		if (memberInfo != null) {
			tvMemberName.setText(memberInfo.getName());
			// Two decimals, rounded half up: a balance of 12.5 shows as 余额: 12.50.
			tvMemberBalance.setText("余额: " + StringUtil.doubleFormat(memberInfo.getBalance()));
		}
	}
}

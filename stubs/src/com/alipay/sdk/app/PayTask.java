/*
 * Stand-in for the Alipay SDK's PayTask (the Alipay billing service, which can't be had here).
 * 支付宝 SDK 支付接口的替身: 不收款, pay 总是答未支付 (resultStatus 6001), 无认证账户。
 * 只有测试自己调用 setPaidForTest(true) 才会答已支付 (9000); 应用代码不得调用它。
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayTask {
	private static volatile boolean paidForTest = false;

	public PayTask(Activity activity) {
	}

	/** 仅供测试调用: 让替身答已支付。 */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	/** 返回 resultStatus={..};memo={..};result={..}, result 回显订单的 out_trade_no 与 total_fee。 */
	public String pay(String payInfo) {
		StringBuilder echo = new StringBuilder();
		Matcher m = Pattern.compile("(?:^|&)(out_trade_no|total_fee)=\"([^\"]*)\"").matcher(payInfo);
		while (m.find()) {
			echo.append(m.group(1)).append("=\"").append(m.group(2)).append("\"&");
		}
		if (paidForTest) {
			return "resultStatus={9000};memo={};result={" + echo + "success=\"true\"}";
		}
		return "resultStatus={6001};memo={支付替身不收款};result={" + echo + "success=\"false\"}";
	}

	public boolean checkAccountIfExist() {
		return false;
	}

	public String getVersion() {
		return "15.0.0-stand-in";
	}
}

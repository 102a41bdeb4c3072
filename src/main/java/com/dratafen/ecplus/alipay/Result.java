/*
 * Parses a payment result string into its three fields.
 */
package com.dratafen.ecplus.alipay;

/**
 * 支付结果, 解析 resultStatus={...};memo={...};result={...} 形式的支付返回串。
 * 
 */
public class Result {
	public String resultStatus;
	public String memo;
	public String result;

	public Result(String rawResult) {
		// Splits only on a semicolon followed by key={, so a semicolon inside a value stays;
		// resultStatus={x};memo={a;b};result={} gives x, a;b and an empty string. Malformed parts
		// and unknown keys are skipped, which leaves those fields null.
		for (String part : rawResult.split(";(?=\\w+=\\{)")) {
			int start = part.indexOf("={");
			if (start < 0 || !part.endsWith("}")) {
				continue;
			}
			String key = part.substring(0, start);
			String value = part.substring(start + 2, part.length() - 1);
			if (key.equals("resultStatus")) {
				resultStatus = value;
			} else if (key.equals("memo")) {
				memo = value;
			} else if (key.equals("result")) {
				result = value;
			}
		}
	}
}

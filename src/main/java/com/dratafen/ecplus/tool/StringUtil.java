/*
 * Null and empty string checks, plus two-decimal number formatting.
 */
package com.dratafen.ecplus.tool;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 字符串工具.
 */
public final class StringUtil {
	private StringUtil() {
	}

	/** 不为null且不为空串 */
	public static boolean isNotNull(String value) {
		return value != null && value.length() > 0;
	}

	/** 为null或空串 */
	public static boolean isNullOrEmpty(String value) {
		return !isNotNull(value);
	}

	/** 保留两位小数(四舍五入), 小数点为'.', 如12.5得"12.50" */
	public static String doubleFormat(double value) {
		// BigDecimal.valueOf works from the double's shortest text form, so 2.675 rounds to 2.68
		// rather than the 2.67 that binary rounding would give.
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}

/*
 * Date arithmetic that returns new Date objects and leaves its inputs unchanged.
 */
package com.dratafen.ecplus.tool;

import java.util.Date;

/**
 * 日期工具.
 */
public final class DateUtil {
	private DateUtil() {
	}

	/**
	 * 返回在给定时间上加上时、分、秒后的新时间, 原时间不变.
	 */
	public static Date addTimeToDate(Date date, int hours, int minutes, int seconds) {
		// Long arithmetic avoids int overflow; for 1h 30m 15s this gives (90*60+15)*1000 = 5415000
		// ms.
		long millis = ((hours * 60L + minutes) * 60L + seconds) * 1000L;
		return new Date(date.getTime() + millis);
	}
}

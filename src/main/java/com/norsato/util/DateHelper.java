/*
 * Counts whole days between two dates by trimming both with TimeOfMinutes.trimDay at one offset
 * and dividing the difference by DAY_MILLIS.
 */
package com.norsato.util;

import java.util.Date;

public class DateHelper {

	/**
	 * date在today之后的日历天数（当地时间），之前为负
	 */
	public static int getDateDifference(Date date, Date today) {
		final int offset = TimeOfMinutes.TIMEZONE_OFFSET;
		return (int) ((TimeOfMinutes.trimDay(date, offset) - TimeOfMinutes.trimDay(today, offset)) / TimeOfMinutes.DAY_MILLIS);
	}
}

package com.renlalio.common.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 关键字                类               说明
 * G                  Era 标志符         Text              AD
 * y                  年                 Year              1996; 96
 * M                  年中的月份          Month              July; Jul; 07
 * w                  年中的周数          Number             27
 * W                  月份中的周数        Number             2
 * D                  年中的天数          Number             189
 * d                  月份中的天数        Number             10
 * F                  月份中的星期        Number             2
 * E                  星期中的天数        Text               Tuesday; Tue
 * a                  AM/PM 标记        Text               PM
 * H                  一天中的小时(0-23)  Number             0
 * k                  一天中的小时(1-24)  Number             24
 * K                  am/pm中的小时(0-11) Number             0
 * h                  am/pm中的小时(1-12) Number             12
 * m                  小时中的分钟        Number             30
 * s                  分钟中的秒数        Number             55
 * S                  毫秒数             Number             978
 * z                  时区               General time zone Pacific Standard Time; PST; GMT-08:00
 * Z                  时区               RFC 822 time zone -0800
 */
public class DateFormatUtil {
	
	/**
	 * Patterns for parseToDate and formatFromDate. A fresh SimpleDateFormat is built on every
	 * call, so these helpers can be used from several threads at once.
	 */
	public static final String YMD = "yyyy-MM-dd";
	public static final String TIME = "HH:mm:ss";
	/**
	 * Compact form with no separators: always 14 digits, from the year down to seconds.
	 */
	public static final String YMDTIMEss = "yyyyMMddHHmmss";
	/**
	 * Same as YMDTIMEss plus three millisecond digits, 17 digits in all.
	 */
	public static final String YMDTIMEssSSS = "yyyyMMddHHmmssSSS";
	
	public static final String YMD_TIME = "yyyy-MM-dd HH:mm:ss";
	public static final String YMD_TIME_SSS = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * DateFormat.parse(String) reads from the start and may ignore trailing text. It throws
	 * ParseException only when the leading part does not match the pattern.
	 */
	public static Date parseToDate(String dateString, String type) throws ParseException {
		DateFormat dateFormat = new SimpleDateFormat(type, Locale.getDefault());
		return dateFormat.parse(dateString);
	}

	public static String formatFromDate(Date object, String type) {
		DateFormat dateFormat = new SimpleDateFormat(type, Locale.getDefault());
		return dateFormat.format(object);
	}
	
	/**
	 * These use the current time in the device's default time zone.
	 */
	public static String getCurrent_YMD_Str(){
		return formatFromDate(new Date(), DateFormatUtil.YMD);
	}
	
	public static String getCurrent_TIME_Str(){
		return formatFromDate(new Date(), DateFormatUtil.TIME);
	}
	
	public static String getCurrent_YMD_TIME_Str(){
		return formatFromDate(new Date(), DateFormatUtil.YMD_TIME);
	}
	
	public static String getCurrent_YMDTIME_Str(){
		return formatFromDate(new Date(), DateFormatUtil.YMDTIMEss);
	}

	private static long lastIdMillis;

	/** A new customer id: the current time to the millisecond, e.g. 20240101120000123, moved ahead by one millisecond when needed so each id is unique and increasing. */
	public static String generateId(){
		long now = System.currentTimeMillis();
		synchronized (DateFormatUtil.class) {
			if (now <= lastIdMillis) {
				now = lastIdMillis + 1;
			}
			lastIdMillis = now;
		}
		return formatFromDate(new Date(now), DateFormatUtil.YMDTIMEssSSS);
	}

}

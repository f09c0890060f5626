/*
 * Turns dates into text through SimpleDateFormat and shifts dates by whole units of time. The
 * String-pattern overloads all end in getTime(String, Date), which builds a new formatter on each
 * call; the overloads without a pattern use yyyyMMddHHmmssSSS. getMonth and getDay format a single
 * field and hand the text to Ftil.toInt. Every add method ends in addDate and works in plain
 * milliseconds.
 */
package kr.tordetor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.tordetor.Ftil;

public class DateUtils {

	public static final String DEFAULTFORMAT = "yyyyMMddHHmmssSSS";
	/**
	 * Shared formatters for callers of getTime(SimpleDateFormat...); the String-pattern methods
	 * here never touch them.
	 */
	public static final SimpleDateFormat DEFAULTSDF = new SimpleDateFormat(DEFAULTFORMAT);
	public static final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("MM");
	public static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("dd");

	public static String getTime(SimpleDateFormat sdf, Date date) {
		return sdf.format(date);
	}

	public static String getTime(String format, Date date) {
		return getDateFormat(format).format(date);
	}

	public static SimpleDateFormat getDateFormat(String format) {
		return new SimpleDateFormat(format);
	}

	public static String getTime(String format) {
		return getTime(new SimpleDateFormat(format));
	}

	public static String getTime(SimpleDateFormat sdf) {
		return sdf.format(new Date(System.currentTimeMillis()));
	}

	// yyyyMMddHHmmssSSS
	public static String getTime(Date date) {
		// Gives 17 digits: four for the year, two each for month through second, and three for
		// milliseconds.
		return getTime(DEFAULTFORMAT, date);
	}

	public static String getTime(long millis) {
		return getTime(DEFAULTFORMAT, new Date(millis));
	}

	// yyyyMMddHHmmssSSS
	public static String getTime() {
		return getTime(DEFAULTFORMAT, new Date());
	}

	public static int getMonth () {
		return Ftil.toInt(getTime("MM"));
	}
	
	public static int getDay(Date date) {
		return Ftil.toInt(getTime("dd", date));
	}
	
	public static int getDay() {
		return getDay(new Date());
	}
	
	public static Date addSeconds(int second) {
		return addDate(new Date(), second, ConstUtils.ONE_SECOND);
	}

	/**
	 * 현재 시간부터 시간 더하기
	 */
	public static Date addMinutes(int minute) {
		return addDate(new Date(), minute, ConstUtils.ONE_MINUTE);
	}

	/**
	 * 현재 시간부터 시간 더하기
	 */
	public static Date addHours(int hour) {
		return addHours(new Date(), hour);
	}

	/**
	 * 주어진 시간부터 시간더하기
	 */
	public static Date addHours(Date date, int hour) {
		return addDate(date, hour, ConstUtils.ONE_HOUR);
	}

	/**
	 * 현재 시간부터 날짜 더하기
	 */
	public static Date addDays(int day) {
		return addDays(new Date(), day);
	}

	/**
	 * 주어진 시간부터 날짜 더하기
	 */
	public static Date addDays(Date date, int day) {
		return addDate(date, day, ConstUtils.ONE_DAY);
	}

	/**
	 * Adds i times the unit's length; because offset is long, the product is computed in long. For
	 * example addHours(date, 2) adds 2 * 3,600,000 = 7,200,000 ms, and a negative count moves
	 * back. A day is always a fixed 86,400,000 ms, not a calendar day.
	 */
	private static Date addDate(Date date, int i, long offset) {
		long millis = date.getTime();
		millis += offset * i;
		return new Date(millis);
	}
}

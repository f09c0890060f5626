package kr.tordetor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.tordetor.Ftil;

public class DateUtils {

  /**
   * Yields 17 digits: 4 for the year, 2 each for month, day, hour, minute and second, and 3 for
   * milliseconds.
   */
  public static final String DEFAULTFORMAT = "yyyyMMddHHmmssSSS";
  /**
   * Uses the default locale and time zone captured when the class loads.
   */
  public final static SimpleDateFormat DEFAULTSDF = new SimpleDateFormat(DEFAULTFORMAT);

  public static final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("MM");
  public static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("dd");

  /**
   * Formats a given Date using the specified SimpleDateFormat.
   * 
   * @param sdf  the SimpleDateFormat used for formatting
   * @param date the Date to be formatted
   * @return the formatted date string
   */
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
    // Builds a new formatter on every call.
    return getTime(new SimpleDateFormat(format));
  }

  public static String getTime(SimpleDateFormat sdf) {
    return sdf.format(new Date(System.currentTimeMillis()));
  }

  /**
   * Formats a given Date using the default SimpleDateFormat.
   * 
   * @param date the Date to be formatted
   * @return the formatted date string
   */
  public static String getTime(Date date) {
    return getTime(DEFAULTFORMAT, date);
  }

  /**
   * Formats the given time in milliseconds using the default SimpleDateFormat.
   * 
   * @param ms the time in milliseconds
   * @return the formatted date string
   */
  public static String getTime(long ms) {
    return getTime(DEFAULTFORMAT, new Date(ms));
  }

  /**
   * Returns the current date formatted using the default SimpleDateFormat.
   * 
   * @return the formatted current date string
   */
  public static String getTime() {
    return getTime(DEFAULTFORMAT, new Date());
  }

  public static int getMonth() {
    // "MM" yields "01" to "12", so the month is 1-based.
    return Ftil.toInt(getTime("MM"));
  }

  /**
   * Returns the day of the month for a given Date.
   * 
   * @param date the Date to evaluate
   * @return the day of the month
   */
  public static int getDay(Date date) {
    // Day is 1 to 31 in the default time zone.
    return Ftil.toInt(getTime("dd", date));
  }

  /**
   * Returns the day of the month for the current date.
   * 
   * @return the day of the month for the current date
   */
  public static int getDay() {
    return getDay(new Date());
  }

  /**
   * Adds the specified number of seconds to the current date.
   * 
   * @param second the number of seconds to add
   * @return the new date with the added seconds
   */
  public static Date addSeconds(int second) {
    return addDate(new Date(), second, ConstUtils.ONE_SECOND);
  }

  public static Date addMinutes(int minute) {
    return addDate(new Date(), minute, ConstUtils.ONE_MINUTE);
  }

  /**
   * Adds the specified number of hours to the current date.
   * 
   * @param hour the number of hours to add
   * @return the new date with the added hours
   */
  public static Date addHours(int hour) {
    return addHours(new Date(), hour);
  }

  /**
   * Adds the specified number of hours to a given date.
   * 
   * @param date the original date
   * @param hour the number of hours to add
   * @return the new date with the added hours
   */
  public static Date addHours(Date date, int hour) {
    return addDate(date, hour, ConstUtils.ONE_HOUR);
  }

  /**
   * Adds the specified number of days to the current date.
   * 
   * @param day the number of days to add
   * @return the new date with the added days
   */
  public static Date addDays(int day) {
    return addDays(new Date(), day);
  }

  /**
   * Adds the specified number of days to a given date.
   * 
   * @param date the original date
   * @param day  the number of days to add
   * @return the new date with the added days
   */
  public static Date addDays(Date date, int day) {
    return addDate(date, day, ConstUtils.ONE_DAY);
  }

  /**
   * Adds a specified number of milliseconds to a date.
   * 
   * @param date  the original date
   * @param count the number of units to add
   * @param base  the base unit in milliseconds
   * @return the new date with the added milliseconds
   */
  private static Date addDate(Date date, int count, long base) {
    long t = date.getTime();
    // base is long, so the product is computed in long. addDays(30) needs 2,592,000,000 ms, which
    // is past int range but fits. Negative counts move backwards. Elapsed milliseconds are added,
    // not calendar units.
    t += (base * count);
    return new Date(t);
  }

}

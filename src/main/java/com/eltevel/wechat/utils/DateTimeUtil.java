/*
 * Turns millisecond timestamps and Date objects into Chinese display strings, and tells whether a
 * time falls in the current day, week or month. getRelativeTimeSpanString and genSendTimeString
 * each pick a pattern or a fixed label according to how near the time is to now, then format
 * through formatDateTime. formatDateTime builds a Chinese-locale SimpleDateFormat on each call.
 * getDateFlagByDateTime supplies the nearness bucket for genSendTimeString. isToday and
 * isThisMonth share isThisTime, which compares formatted strings of the time and of now.
 */
package com.eltevel.wechat.utils;

import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间日期处理辅助类
 */
public class DateTimeUtil {

    public static final String TIME_FORMAT_12HOUR = "h:mm";
    public static final String TIME_FORMAT_24HOUR = "HH:mm";
    public static final String DATE_FORMAT = "M月d日";
    public static final String YEAR_FORMAT = "yyyy年";

    /**
     * 返回日期和时间的显示字符串，今天的时间带上午/下午标识
     *
     * @param time
     * @param use12h       如果是true就是12小时格式的时间，否则是24小时格式的时间
     * @param needYearInfo 非今天的时间是否附带时分
     * @return
     */
    public static CharSequence getRelativeTimeSpanString(final long time, boolean use12h, boolean needYearInfo) {
        CharSequence timeDisplayString;
        String formatTime;
        String amPmFlag = null;
        long currentMillis = System.currentTimeMillis();
        Time currentTimeObject = new Time();
        Time targetTimeObject = new Time();
        currentTimeObject.set(currentMillis);
        targetTimeObject.set(time);

        // Three cases: today gives a time with a morning or afternoon prefix, the current calendar
        // year gives month and day, and any other year adds the year. Chinese characters are not
        // pattern letters, so SimpleDateFormat copies them as literal text.
        if (DateUtils.isToday(time)) {
            if (use12h) {
                formatTime = DateTimeUtil.TIME_FORMAT_12HOUR;
            } else {
                formatTime = DateTimeUtil.TIME_FORMAT_24HOUR;
            }
            if (getAMPM(time) == 0) {
                amPmFlag = "早上";
            } else {
                amPmFlag = "下午";
            }
            // The prefix becomes literal text inside the pattern. For example, 14:05 today with
            // use12h true gives the pattern 下午h:mm and the string 下午2:05; with use12h false the
            // string is 下午14:05.
            formatTime = amPmFlag + formatTime;
        } else if (currentTimeObject.year == targetTimeObject.year) {
            if (needYearInfo) {
                // needYearInfo only decides whether HH:mm is appended, and the date and time
                // patterns are joined with no separator between them.
                formatTime = DateTimeUtil.DATE_FORMAT + TIME_FORMAT_24HOUR;
            } else {
                formatTime = DateTimeUtil.DATE_FORMAT;
            }
        } else {
            if (needYearInfo) {
                formatTime = YEAR_FORMAT + DateTimeUtil.DATE_FORMAT + TIME_FORMAT_24HOUR;
            } else {
                formatTime = YEAR_FORMAT + DateTimeUtil.DATE_FORMAT;
            }
        }
        timeDisplayString = formatDateTime(formatTime, time);
        return timeDisplayString;
    }

    public static CharSequence formatDateTime(final String format, final long time) {
        return formatDateTime(format, new Date(time));
    }

    public static CharSequence formatDateTime(final String format, final Date time) {
        // A new formatter is built per call, so no SimpleDateFormat instance, which keeps mutable
        // state, is shared between callers.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        return sdf.format(time);
    }

    public static int getAMPM(long time) {
        int result = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        // Calendar.AM_PM is 0 for hours 0 to 11 and 1 for hours 12 to 23, in the default time
        // zone.
        result = calendar.get(Calendar.AM_PM);
        return result;
    }

    public static enum DateFlag {
        Today_Morning, Today_Afternoon, Yesterday, BeforeYesterday,
    }

    /**
     * Returns a bucket only when the date falls in the current year and month. Hours 0 to 12 of
     * today count as morning and 13 onward as afternoon. A day one or two earlier gives Yesterday
     * or BeforeYesterday. Anything else, including a day in the previous month or a later day,
     * returns null.
     */
    public static DateFlag getDateFlagByDateTime(Date dateTime) {
        Calendar thisDate = Calendar.getInstance();
        thisDate.setTime(dateTime);

        Calendar today = Calendar.getInstance();
        today.setTime(new Date());

        int year1 = thisDate.get(Calendar.YEAR);
        int month1 = thisDate.get(Calendar.MONTH) + 1;
        int day1 = thisDate.get(Calendar.DATE);
        int hour1 = thisDate.get(Calendar.HOUR_OF_DAY);

        int year2 = today.get(Calendar.YEAR);
        int month2 = today.get(Calendar.MONTH) + 1;
        int day2 = today.get(Calendar.DATE);

        if (year1 == year2 && month1 == month2) {
            if (day1 == day2) {
                if (hour1 > 12) {
                    return DateFlag.Today_Afternoon;
                } else {
                    return DateFlag.Today_Morning;
                }
            } else {
                // Day numbers are subtracted within one month only, so the last day of the
                // previous month does not count as Yesterday.
                int difference = day2 - day1;

                if (difference == 1) {
                    return DateFlag.Yesterday;
                } else if (difference == 2) {
                    return DateFlag.BeforeYesterday;
                }
            }
        }

        return null;
    }

    /**
     * 生产发送时间
     */
    public static CharSequence genSendTimeString(Date messageTime) {
        if (messageTime == null) {
            return null;
        }
        DateFlag flag = getDateFlagByDateTime(messageTime);

        if (flag == DateFlag.Today_Morning) {
            return "上午" + formatDateTime("HH:mm", messageTime);
        } else if (flag == DateFlag.Today_Afternoon) {
            return "下午" + formatDateTime("HH:mm", messageTime);
        } else if (flag == DateFlag.Yesterday) {
            return "昨天";
        } else if (flag == DateFlag.BeforeYesterday) {
            return "前天";
        } else {
            // A null flag from getDateFlagByDateTime lands here and gives a dotted full date.
            return formatDateTime("yyyy.MM.dd", messageTime);
        }
    }

    /**
     * 判断当前时间点是否在本周之内
     *
     * @param time
     * @return
     */
    public static boolean isThisWeek(long time) {
        // WEEK_OF_YEAR is compared, and the timestamp must lie within two weeks of now, so the same
        // week number in another year does not count as this week. The first day of the week
        // follows the default locale.
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        calendar.setTime(new Date(time));
        int paramWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        if (paramWeek == currentWeek && Math.abs(time - now) < 2 * DateUtils.WEEK_IN_MILLIS) {
            return true;
        }
        return false;
    }

    /**
     * 判断当前时间戳是否是今天
     *
     * @param time
     * @return
     */
    public static boolean isToday(long time) {
        return isThisTime(time, "yyyy-MM-dd");
    }

    /**
     * 判断当前时间戳是否是本月
     *
     * @param time
     * @return
     */
    public static boolean isThisMonth(long time) {
        return isThisTime(time, "yyyy-MM");
    }

    private static boolean isThisTime(long time, String pattern) {
        Date date = new Date(time);
        // Both patterns hold only numbers, so with the default time zone the two strings match
        // exactly when the times share that calendar day or month.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        String param = format.format(date);
        // 当前系统时间
        String now = format.format(new Date());
        if (param.equals(now)) {
            return true;
        }
        return false;
    }
}

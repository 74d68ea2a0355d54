/*
 * Turns Dates into display strings relative to today and computes calendar-grid bounds and
 * year/month labels; every formatter returns "" for a null date.
 */
package com.zentetor.share.util;

import android.content.Context;

import com.zentetor.common.CompareUtils;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static String formatListGroup(Context context, Date date) {
        String value = "";

        if (date == null) {
            return value;
        }
        // Day offset from CompareUtils: 0 shows today, 1 yesterday, any other value below 7 the
        // weekday name plus week_mark, and the rest long_ago.
        int days = CompareUtils.subtractDays(date);
        if (days == 0) {
            value = context.getString(R.string.today);
        } else if (days == 1) {
            value = context.getString(R.string.yesterday);
        } else if (days < 7) {
            value = String.format("%s%s", FormatUtils.date2string(date, "E"), context.getString(R.string.week_mark));
        } else {
            value = context.getString(R.string.long_ago);
        }
        return value;
    }

    public static String formatListItem(Context context, Date date) {
        String value = "";

        if (date == null) {
            return value;
        }
        int days = CompareUtils.subtractDays(date);
        if (days == 0) {
            // Today shows only the time, as the am/pm marker then hour and minutes; other days
            // show the MEDIUM date.
            value = FormatUtils.date2string(date, "a h:mm");
        } else {
            value = FormatUtils.date2string(date, DateFormat.MEDIUM);
        }
        return value;
    }

    public static String formatListItemLong(Context context, Date date) {
        String value = "";

        if (date == null) {
            return value;
        }
        return String.format("%s %s", FormatUtils.date2string(date, DateFormat.MEDIUM), FormatUtils.date2string(date, "a h:mm"));
    }

    public static String formatDetail(Context context, Date date) {
        String value = "";

        if (date == null) {
            return value;
        }
        return String.format("%s %s", FormatUtils.date2string(date, DateFormat.FULL), FormatUtils.date2string(date, "a h:mm"));
    }

    public static Date getLastDateOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Time of day is kept; a date in a 30-day month becomes day 30 at the same hour.
        cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));// 현재 달의 마지막 날로 셋팅
        return cal.getTime();
    }

    public static Calendar getCalendarPreviewMonthFirstDate(int year, int month) {
        Calendar cal = FormatUtils.createCalendar(year, (month - 1), 1); // 해당 월 1일로 달력 생성
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7; a Wednesday first (4) moves back 3 days to
        // Sunday, a Sunday first stays put.
        cal.add(Calendar.DATE, -(cal.get(Calendar.DAY_OF_WEEK) - 1)); // 그 주의 일요일로 이동
        return cal;
    }

    public static Calendar getCalendarNextMonthLastDate(int year, int month) {
        Calendar cal = FormatUtils.createCalendar(year, month, 1); // 1일로 달력 생성
        // Passing month unshifted, while the method above subtracts one, lands on the first of the
        // following month; from there a Wednesday (4) moves ahead 3 days and a Saturday (7) by 0.
        cal.add(Calendar.DATE, (7 - cal.get(Calendar.DAY_OF_WEEK)) % 7); // 그 주의 토요일로 이동
        return cal;
    }

    public static String convertMonthCountToLocale(Context context, int months) {
        // Example: 14 months gives 1 year and 2 months joined by a space; 12 gives only the year
        // part and 0 gives "".
        int quotient = (int) Math.floor(months / 12);
        int remainder = months % 12;
        String m = String.format("%d%s", remainder, context.getString(R.string.period_month));
        String y = String.format("%d%s", quotient, context.getString(R.string.period_year));

        if (quotient == 0 && remainder == 0) {
            return "";
        } else if (quotient == 0) {
            return m;
        } else if (remainder == 0) {
            return y;
        } else {
            return String.format("%s %s", y, m);
        }
    }
}

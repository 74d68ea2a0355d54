/*
 * Static helpers that turn strings into numbers, format numbers with DecimalFormat patterns, build
 * dates at midnight, and parse or format dates by pattern or by DateFormat style. In the
 * pattern-based converters a null input returns the given default. Bad non-null input either
 * throws or yields null, depending on which parser is used.
 */
package com.zentetor.common;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FormatUtils {
    public static int string2int(String value, int defaultValue) {
        if(value==null) return defaultValue;
        // Drops only commas that sit between two digits, so "1,234" becomes "1234". Any other
        // non-numeric text still makes parseInt throw NumberFormatException, and the default
        // applies only to null.
        value = value.replaceAll("(?<=\\d),(?=\\d)", "");
        return Integer.parseInt(value);
    }

    public static int string2int(String value) {
        return string2int(value, 0);
    }

    public static double string2double(String value, double defaultValue) {
        if(value==null) return defaultValue;
        value = value.replaceAll("(?<=\\d),(?=\\d)", "");
        return Double.parseDouble(value);
    }

    public static double string2double(String value) {
        return string2double(value, .0);
    }

    public static String int2string(int value, String pattern) {
        DecimalFormat format = new DecimalFormat(pattern);
        return format.format(value);
    }

    public static String double2string(double value, String pattern) {
        DecimalFormat format = new DecimalFormat(pattern);
        return format.format(value);
    }

    public static String string2number(String value) {
        if(value == null) return null;
        // Keeps only ASCII digits, so "a-1.5" becomes "15"; signs and decimal points are removed
        // too.
        return value.replaceAll("[^0-9]", "");
	}

    /**
     *  해당 날짜의 0시 0분 0초에 해당하는 Date를 생성합니다.
     * @param year
     * @param month
     * @param date
     */
    public static Date createDate(int year, int month, int date) {
        // Calendar months are zero-based, so month 0 is January; hour, minute and second are set
        // to zero in the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, date, 0, 0, 0);
        return calendar.getTime();
    }

    public static Calendar createCalendar(int year, int month, int date) {
        Calendar result = Calendar.getInstance();
        result.set(year, month, date, 0, 0, 0);
        return result;
    }

    public static Calendar createCalendar(Date date) {
        Calendar result = Calendar.getInstance();
        result.setTime(date);
        return result;
    }

    @SuppressLint("SimpleDateFormat")
    public static Date string2date(String value, String pattern, Date defaultValue) {
        if(value==null) return defaultValue;
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.KOREAN);
        // Parsing with a ParsePosition returns null instead of throwing when the text does not
        // match, so only a null input gets the default.
        return sdf.parse(value, new ParsePosition(0));
    }

    public static Date string2date(String value, String pattern) {
        return string2date(value, pattern, null);
    }

    public static Date string2date(String value, int format) {
        // format is a DateFormat style constant such as DateFormat.SHORT, applied in the default
        // locale; text that cannot be parsed returns null.
        DateFormat sdf = DateFormat.getDateInstance(format);
        Date result;
        try {
            result = sdf.parse(value);
        } catch (ParseException e) {
            result = null;
        }
        return result;
    }


    @SuppressLint("SimpleDateFormat")
    public static String date2string(Date value, String pattern, String defaultValue) {
        if(value==null) return defaultValue;
        // Unlike parsing, formatting uses the default locale, not Korean.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(value);
    }

    public static String date2string(Date value, String pattern) {
        return date2string(value, pattern, null);
    }

    public static String date2string(Date value, int format) {
        DateFormat sdf = DateFormat.getDateInstance(format);
        return sdf.format(value);
    }

    @SuppressLint("SimpleDateFormat")
    public static String string2datestring(String value, String inputPattern, String outputPattern, String defaultValue) {
        // Reformats through a Date: text that is null or fails to parse under inputPattern becomes
        // a null Date, which date2string turns into defaultValue.
        return date2string(string2date(value, inputPattern, null), outputPattern, defaultValue);
    }

    public static String string2datestring(String value, String inputPattern, String outputPattern) {
        return string2datestring(value, inputPattern, outputPattern, null);
    }

}

package com.zentetor.common;

import java.util.Calendar;
import java.util.Date;

public class CompareUtils {

    /**
     * Calendar days from the date to today: 0 for today, 1 for yesterday, negative for a future
     * day.
     */
    public static int subtractDays(Date date) {
        Calendar day = FormatUtils.createCalendar(date);
        Calendar today = Calendar.getInstance();
        Date from = FormatUtils.createDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        Date to = FormatUtils.createDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
        // Rounded, because a daylight-saving day is not 24 hours long.
        return (int) Math.round((to.getTime() - from.getTime()) / (24 * 60 * 60 * 1000d));
    }
}

/*
 * Builds one Calendar for now and one for the message time, then compares year and day of year to
 * pick one of four formats. A future time in a later year falls through to the full form.
 */
package com.fenlavik.qaapp.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time labels of chat messages, in the device's time zone: today "14:05", yesterday "昨天 14:05",
 * earlier this year "3月8日 14:05", other years "2023年3月8日 14:05".
 */
public class DateTimeUtil {

    public static String getMessageTimeStr(long timeMillis) {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeMillis);
        Date date = new Date(timeMillis);

        if (isSameDay(now, time)) {
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        }

        Calendar yesterday = Calendar.getInstance();
        // Calendar subtraction rolls back across the start of a year, so on January 1 a message
        // from December 31 still reads as yesterday.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(yesterday, time)) {
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        }

        if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR)) {
            return new SimpleDateFormat("M月d日 HH:mm", Locale.getDefault()).format(date);
        }
        return new SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.getDefault()).format(date);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}

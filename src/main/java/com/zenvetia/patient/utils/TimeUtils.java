/*
 * Provides text helpers for blank checks, Chinese relative timestamps and clock-style durations.
 * formatRelativeTime picks a format by comparing the timestamp with the start of today, the start
 * of yesterday and the start of this year, using getDayStart and getYearStart in the default time
 * zone. formatTimestamp and formatDateString both end in formatRelativeTime, and formatDuration
 * builds MM:SS or HH:MM:SS text through padTwoDigits.
 */
package com.zenvetia.patient.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * Only spaces, tabs, CR and LF count as blank characters. Any other character, including other
     * whitespace, counts as content.
     */
    public static boolean isBlank(String source) {
        if (source == null || source.equals("") || "null".equalsIgnoreCase(source)) return true;
        for (int i = 0; i < source.length(); ++i) {
            char c = source.charAt(i);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n')
                return false;
        }
        return true;
    }

    public static String formatTimestamp(long timestamp) {
        return formatRelativeTime(timestamp);
    }

    public static String formatDateString(String dateString) {
        // If parsing with the year.month.day hour:minute pattern fails, date keeps the current
        // time, so the result reads 刚刚.
        Date date = new Date();
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm");
            date = df.parse(dateString);
        } catch (Exception e) {
            Log.e("DateFormat", e.getMessage());
        }

        return formatRelativeTime(date.getTime());
    }

    /**
     * 使某个日期产生一个诸如相对时间的格式，如刚刚，x分钟前，x小时前
     */
    public static String formatRelativeTime(long timestamp) {
        String timestampText = "";

        Date now = new Date();
        // Example: 90 minutes ago gives a span of 5,400,000 ms, and 5,400,000 / 3,600,000 = 1, so
        // the text is 1小时前. 150 seconds ago gives 2分钟前. A later time today has a negative span and
        // reads 刚刚.
        if (timestamp >= TimeUtils.getDayStart(now).getTime()) {
            long span = now.getTime() - timestamp;
            if (span >= 60 * 60 * 1000) {
                timestampText = span / 3600000 + "小时前";
            } else if (span >= 60 * 1000) {
                timestampText = span / 60000 + "分钟前";
            } else {
                timestampText = "刚刚";
            }
        }
//        昨天
        else if (timestamp >= TimeUtils.getDayStart(new Date(now.getTime() - 24 * 3600 * 1000)).getTime()) {
            timestampText = "昨天 " + new SimpleDateFormat("HH:mm").format(new Date(timestamp));
        }
//        年份内
        else if (timestamp >= TimeUtils.getYearStart(now).getTime()) {
            // Earlier times this year use a two-digit year, and older times use four digits.
            timestampText = new SimpleDateFormat("yy.MM.dd").format(new Date(timestamp));
        } else {
            timestampText = new SimpleDateFormat("yyyy.MM.dd").format(new Date(timestamp));
        }

        return timestampText;
    }

    public static Date getYearStart(Date n) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(n);
        // Setting day 1 and then zeroing the clock fields gives midnight at the start of n's year.
        ca.set(Calendar.DAY_OF_YEAR, 1);
        ca.set(
                Calendar.HOUR_OF_DAY,
                0);
        ca.set(Calendar.MINUTE,
                0);
        ca.set(Calendar.SECOND,
                0);
        ca.set(Calendar.MILLISECOND,
                0);

        return ca.getTime();
    }

    public static Date getDayStart(Date n) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(n);
        ca.set(
                Calendar.HOUR_OF_DAY,
                0);
        ca.set(Calendar.MINUTE,
                0);
        ca.set(Calendar.SECOND,
                0);
        ca.set(Calendar.MILLISECOND,
                0);

        return ca.getTime();
    }

    public static String formatDuration(int duration) {
        String formattedDuration;
        // Zero or negative seconds show 00:00.
        if (duration <= 0) {
            formattedDuration = "00:00";
        } else {
            int totalMinutes = duration / 60;

            // Example: 125 s gives 2 minutes and 5 seconds, so 02:05.
            if (totalMinutes < 60) {
                int seconds = duration % 60;
                formattedDuration = padTwoDigits(totalMinutes) + ":" + padTwoDigits(seconds);
                return formattedDuration;
            } else {
                int totalHours = totalMinutes / 60;

                // From 100 hours up, the text is capped at 99:59:59. Example: 3725 s gives 62
                // minutes, so 1 hour, 2 minutes and 5 seconds, which is 01:02:05.
                if (totalHours > 99) {
                    formattedDuration = "99:59:59";
                } else {
                    int minutes = totalMinutes % 60;
                    int seconds = duration - (totalHours * 3600) - (minutes * 60);

                    formattedDuration = padTwoDigits(totalHours) + ":" + padTwoDigits(minutes) + ":" +
                            padTwoDigits(seconds);
                }

                return formattedDuration;
            }

        }


        return formattedDuration;
    }

    /**
     * Only 0 to 9 get a leading zero. Negatives and values of 10 or more are returned as they are.
     */
    public static String padTwoDigits(int num) {
        if (num >= 0 && num < 10) {
            return "0" + Integer.toString(num);
        } else return "" + num;
    }
}

/*
 * Converts between epoch milliseconds and yyyyMMddHHmmss digit strings. It uses the caller's
 * Calendar, and so its time zone, and overwrites that Calendar's time on each call.
 */
package com.talnevik.toolkit;

import java.nio.CharBuffer;
import java.util.Calendar;

public class Tstmp {

    /** time as string is yyyyMMddHHmmss
     */
    public static long parseSeconds(String sTime, Calendar calendar) {
        long lTime = Long.parseLong(sTime);
        // Digits are peeled off two at a time from the right, so a value ending in 0930 gives
        // minute 9 and second 30. Everything above the month becomes the year.
        int second = (int)(lTime%100);
        lTime/=100;
        int minute = (int)(lTime%100);
        lTime/=100;
        int hour = (int)(lTime%100);
        lTime/=100;
        int day = (int)(lTime%100);
        lTime/=100;
        int month = (int)(lTime%100);
        lTime/=100;
        int year = (int)lTime;

        // Starting from the epoch leaves fields not set here, such as milliseconds, at their epoch
        // values rather than the Calendar's previous time.
        calendar.setTimeInMillis(0);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.MONTH, month-1);
        calendar.set(Calendar.YEAR, year);
        return calendar.getTimeInMillis();
    }

    /** time as string is yyyyMMddHHmmss
     */
    public static void formatSeconds(long tstmp, Calendar calendar, StringBuilder sb) {
        calendar.setTimeInMillis(tstmp);
        sb.append(calendar.get(Calendar.YEAR));
        append2(calendar.get(Calendar.MONTH)+1, sb);
        append2(calendar.get(Calendar.DAY_OF_MONTH), sb);
        append2(calendar.get(Calendar.HOUR_OF_DAY), sb);
        append2(calendar.get(Calendar.MINUTE), sb);
        append2(calendar.get(Calendar.SECOND), sb);
    }

    private static void append2(int value, StringBuilder sb) {
        // Writes the tens digit then the units digit, expecting 0 to 99, so 7 becomes 07.
        sb.append(value/10).append(value%10);
    }

    /** time as string is yyyyMMddHHmmss
     */
    public static void formatSeconds(long tstmp, Calendar calendar, CharBuffer cb) {
        calendar.setTimeInMillis(tstmp);
        int y = calendar.get(Calendar.YEAR);
        // The year is written as two two-digit halves, so years below 10000 fill exactly four
        // characters. put throws BufferOverflowException when the buffer lacks room.
        append2(y/100, cb);
        append2(y%100, cb);
        append2(calendar.get(Calendar.MONTH)+1, cb);
        append2(calendar.get(Calendar.DAY_OF_MONTH), cb);
        append2(calendar.get(Calendar.HOUR_OF_DAY), cb);
        append2(calendar.get(Calendar.MINUTE), cb);
        append2(calendar.get(Calendar.SECOND), cb);
    }

    private static void append2(int value, CharBuffer cb) {
        cb.put((char) ('0'+value/10)).put((char) ('0'+value%10));
    }

}

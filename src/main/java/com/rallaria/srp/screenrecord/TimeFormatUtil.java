/*
 * Formats a duration in seconds as mm:ss when numDigits is 2 or hh:mm:ss when it is 3, using one
 * shared Formatter over a shared StringBuilder, so calls must not overlap. Negative durations and
 * other digit counts return a fixed placeholder.
 */
package com.rallaria.srp.screenrecord;

import java.util.Formatter;
import java.util.Locale;

public class TimeFormatUtil {
    public static StringBuilder builder = new StringBuilder();

    public static Formatter formatter = new Formatter(builder, Locale.getDefault());

    public static String formatTime(int duration, int numDigits) {
        if (duration < 0) return "未知";
        // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, so the result is
        // 01:02:05 with 3 digits or 02:05 with 2, where the hours are dropped.
        int seconds = duration % 60;
        int minutes = (duration / 60) % 60;
        int hours = duration / 3600;
        String time = null;
        switch (numDigits) {
            case 2: {
                // Clearing the builder keeps earlier results out of the returned string.
                builder.setLength(0);
                time = formatter.format("%02d:%02d", minutes, seconds)
                        .toString();
                break;
            }
            case 3: {
                builder.setLength(0);
                time = formatter.format("%02d:%02d:%02d", hours, minutes, seconds)
                        .toString();
                break;
            }
            default:
                time = "未知";
                break;
        }
        return time;
    }
}

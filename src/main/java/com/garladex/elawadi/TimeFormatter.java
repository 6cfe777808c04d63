package com.garladex.elawadi;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(long millis) {
        long seconds = millis / 1000L;
        long hours = seconds / 3600L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60L % 60L, seconds % 60L);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }
}

/*
 * One static method that turns a millisecond count into a clock-style string for display.
 */
package com.Talrivia.jennie.solo.offline;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" once it reaches an hour. Negative times
 * show as 0:00.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(final long millis) {
        // Partial seconds are dropped, so 59999 ms shows as 0:59.
        final long totalSeconds = Math.max(0L, millis) / 1000L;
        final long hours = totalSeconds / 3600L;
        final long minutes = (totalSeconds / 60L) % 60L;
        final long seconds = totalSeconds % 60L;
        if (hours > 0) {
            // For 3725000 ms: 3725 s gives 1 h, 2 min and 5 s, so the result is 1:02:05.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

package com.mivorio.dev710560.app899058;

import java.util.Locale;

/** Track positions and durations as text. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** m:ss, or h:mm:ss from an hour on; a negative time is 0:00. */
    public static String format(int ms) {
        // The millisecond remainder is dropped, so 59999 ms shows as 0:59.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // For example, 3723000 ms is 3723 s, which shows as 1:02:03.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

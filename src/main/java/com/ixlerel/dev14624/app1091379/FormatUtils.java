/*
 * Builds the display texts for elapsed times, byte sizes and progress bar units, with sizes shown
 * in the device's short file-size style.
 */
package com.ixlerel.dev14624.app1091379;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Time and byte-size texts for the player screens.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. For example, 125000 gives "2:05".
     */
    public static String formatMillis(int ms) {
        // Milliseconds are cut down to whole seconds, so 125999 also gives "2:05".
        return formatSeconds(ms / 1000);
    }

    public static String formatSeconds(int s) {
        int hours = s / 3600;
        // For 3725 s: hours 1, minutes 3725/60 = 62, 62 % 60 = 2, seconds 5, which gives
        // "1:02:05".
        int minutes = s / 60 % 60;
        int seconds = s % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Fills the format's two placeholders with the done and total sizes, e.g. "1.2 MB" and "30 MB".
     */
    public static String formatProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    /**
     * Fills the format's one placeholder with the size.
     */
    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Bytes as KiB, so that sizes of files over 2 GB still fit a ProgressBar's int range.
     */
    public static int toProgressUnits(long bytes) {
        // The division rounds down; 3 GiB (3221225472 bytes) becomes 3145728, and the int range
        // only runs out near 2 TiB.
        return (int) (bytes / 1024);
    }
}

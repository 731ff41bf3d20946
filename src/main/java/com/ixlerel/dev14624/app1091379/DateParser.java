/*
 * Normalizes feed date text, then tries a fixed list of SimpleDateFormat patterns in order and
 * returns the first result that uses up the whole text.
 */
package com.ixlerel.dev14624.app1091379;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates of podcast feeds: RFC 822 dates as RSS uses them ("Tue, 02 Jan 2024 10:00:00
 * +0000", zone names such as GMT or EST, seconds or weekday left out) and ISO 8601 dates.
 */
public final class DateParser {
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z", "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm z",
            "EEE, d MMM yyyy", "d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /**
     * Returns the date, or null when the text matches none of the patterns in full.
     */
    public static Date parse(String text) {
        if (text == null) return null;
        // "Z" and "+01:00" become "+0000" and "+0100"; RFC 822's "UT" is GMT.
        String s = text.trim().replaceAll("\\s+", " ")
                .replaceAll("(?<=\\d)Z$", "+0000")
                .replaceAll("(?<=\\d)([+-]\\d\\d):(\\d\\d)$", "$1$2")
                .replaceAll(" UT$", " GMT");
        // After normalizing, "2024-01-02T10:00:00+01:00" becomes "2024-01-02T10:00:00+0100" and
        // matches "yyyy-MM-dd'T'HH:mm:ssZ"; "Tue, 02 Jan 2024 10:00 UT" becomes "... GMT" and
        // matches the fourth pattern.
        for (String pattern : PATTERNS) {
            ParsePosition position = new ParsePosition(0);
            // Locale.US lets English day and month names parse whatever the device language is,
            // and each try gets a new formatter because SimpleDateFormat keeps parse state and is
            // not thread-safe.
            Date date = new SimpleDateFormat(pattern, Locale.US).parse(s, position);
            // A pattern can match only the start of the text, for example "d MMM yyyy" on "2 Jan
            // 2024 10:00", so a match counts only when the parse position reaches the end.
            if (date != null && position.getIndex() == s.length()) return date;
        }
        return null;
    }
}

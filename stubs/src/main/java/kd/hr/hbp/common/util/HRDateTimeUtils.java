/*
 * Stand-in for the HR platform library, not the library itself: formats and parses dates with a
 * SimpleDateFormat pattern.
 */
package kd.hr.hbp.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {

    /**
     * Pattern used when the caller gives none.
     */
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    private HRDateTimeUtils() {
    }

    /**
     * Formats with the default pattern; null gives null.
     */
    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    /**
     * Formats with the pattern, or with the default pattern when it is null or empty; null gives
     * null. An invalid pattern throws IllegalArgumentException.
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(HRStringUtils.isEmpty(pattern) ? DEFAULT_PATTERN : pattern).format(date);
    }

    /**
     * Parses the whole text with the pattern (the default pattern when it is null or empty); null
     * gives null. Text that does not match throws IllegalArgumentException.
     */
    public static Date parseDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(HRStringUtils.isEmpty(pattern) ? DEFAULT_PATTERN : pattern);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            throw new IllegalArgumentException("Unparseable date: " + text);
        }
        return date;
    }
}

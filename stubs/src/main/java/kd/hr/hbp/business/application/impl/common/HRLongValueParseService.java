/*
 * Stand-in for the HR platform library, not the library: parses ids that come as numbers, texts
 * or nothing.
 */
package kd.hr.hbp.business.application.impl.common;

public class HRLongValueParseService {
    private static final HRLongValueParseService INSTANCE = new HRLongValueParseService();

    public static HRLongValueParseService getInstance() {
        return INSTANCE;
    }

    /** The value as a long: null or blank gives 0, a number its long value, a text its parse. */
    public long parseLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(value.toString().trim());
    }
}

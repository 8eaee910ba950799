/*
 * Common checks of the early-warning forms.
 */
package kd.hr.hrcs.common.util.earlywarn;

import java.util.regex.Pattern;

public final class WarningCommonUtils {

    /**
     * System property naming the developer (ISV) the environment works for; "kd" is the maker of
     * the platform, whose numbers start with "kdhr_".
     */
    public static final String ISV_PROPERTY = "hrcs.isv";

    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[A-Za-z0-9_]+$");

    private WarningCommonUtils() {
    }

    /**
     * True when the current developer is the platform's maker, so new numbers must start with
     * "kdhr_"; false when they must not.
     */
    public static boolean validateNumberByISVIsKD() {
        return "kd".equalsIgnoreCase(System.getProperty(ISV_PROPERTY, ""));
    }

    /**
     * True when the number holds only letters, digits and underscores.
     */
    public static boolean validateNumber(String number) {
        return number != null && NUMBER_PATTERN.matcher(number).matches();
    }
}

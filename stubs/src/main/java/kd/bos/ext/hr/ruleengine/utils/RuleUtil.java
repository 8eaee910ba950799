/*
 * Stand-in for the platform, not the platform: rule-condition helpers.
 */
package kd.bos.ext.hr.ruleengine.utils;

public final class RuleUtil {

    private RuleUtil() {
    }

    /**
     * A stored condition in the newest JSON form. The stand-in knows one form only, so a stored
     * condition is already the newest.
     */
    public static String getNewestConditionValue(String value) {
        return value;
    }
}

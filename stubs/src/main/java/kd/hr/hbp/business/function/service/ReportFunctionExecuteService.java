/*
 * Stand-in for the HR platform library, not the library itself: the executor of report formulas.
 * Its public static methods are the functions a formula may call, by name in any case, e.g.
 * IF([Age] > 60, "old", "young"); FunctionSubPageService.preExecuteExpr runs formulas with them.
 */
package kd.hr.hbp.business.function.service;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class ReportFunctionExecuteService {

    private ReportFunctionExecuteService() {
    }

    /** The second value when the condition holds, else the third. */
    public static Object IF(Boolean condition, Object whenTrue, Object whenFalse) {
        return Boolean.TRUE.equals(condition) ? whenTrue : whenFalse;
    }

    /** The number rounded half up to the given count of decimals. */
    public static BigDecimal ROUND(Number value, Integer scale) {
        return new BigDecimal(value.toString()).setScale(scale, RoundingMode.HALF_UP);
    }

    /** The absolute value, of the same kind of number. */
    public static Number ABS(Number value) {
        if (value instanceof Integer) {
            return Math.abs(value.intValue());
        }
        if (value instanceof Long) {
            return Math.abs(value.longValue());
        }
        return new BigDecimal(value.toString()).abs();
    }
}

/*
 * The comparison operators a condition on a field may use, by the kind of control that edits the
 * field's value.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.model.complexobj.FieldControlType;

public final class FilterOperatorUtils {

    /** Operator, name, resource key. */
    private static final String[][] OPERATORS = {
        {"=", "等于", "FilterOperatorUtils_0"}, {"!=", "不等于", "FilterOperatorUtils_1"},
        {">", "大于", "FilterOperatorUtils_2"}, {">=", "大于等于", "FilterOperatorUtils_3"},
        {"<", "小于", "FilterOperatorUtils_4"}, {"<=", "小于等于", "FilterOperatorUtils_5"},
        {"like", "包含", "FilterOperatorUtils_6"}, {"not like", "不包含", "FilterOperatorUtils_7"},
        {"in", "等于任一", "FilterOperatorUtils_8"}, {"not in", "不等于任一", "FilterOperatorUtils_9"},
        {"is null", "为空", "FilterOperatorUtils_10"}, {"is not null", "不为空", "FilterOperatorUtils_11"}};

    /**
     * Indices into OPERATORS: equality, like, not like and the two null checks, with no ordering
     * comparisons.
     */
    private static final int[] TEXT = {0, 1, 6, 7, 10, 11};

    /**
     * Indices 0 to 5 are the six comparisons from = to <=, then the two null checks; no like or
     * in.
     */
    private static final int[] ORDERED = {0, 1, 2, 3, 4, 5, 10, 11};

    /**
     * Only in, not in and the null checks; every control type not named in operatorsOf gets this
     * set.
     */
    private static final int[] CHOICE = {8, 9, 10, 11};

    /**
     * A checkbox is compared only with =.
     */
    private static final int[] CHECKBOX = {0};

    private FilterOperatorUtils() {
    }

    /** For each control type (a FieldControlType value) its operators, each as {value, name}. */
    public static Map<String, List<Map<String, String>>> getAllOperatorMap() {
        // Linked maps keep control types in enum declaration order and operators in table order,
        // so the result reads the same on each call.
        Map<String, List<Map<String, String>>> operatorMap = new LinkedHashMap<>();
        for (FieldControlType type : FieldControlType.values()) {
            List<Map<String, String>> operators = new ArrayList<>();
            for (int index : operatorsOf(type)) {
                Map<String, String> operator = new LinkedHashMap<>();
                operator.put("value", OPERATORS[index][0]);
                // The name column is the default text; the resource key looks up its localised
                // form in the warn formplugin resources.
                operator.put("name", ResManager.loadKDString(OPERATORS[index][1], OPERATORS[index][2], "hrmp-hrcs-warn-formplugin"));
                operators.add(operator);
            }
            operatorMap.put(type.getValue(), operators);
        }
        return operatorMap;
    }

    private static int[] operatorsOf(FieldControlType type) {
        switch (type) {
            case TEXT:
            case MUL_LANG_TEXT:
            case LARGE_TEXT:
                return TEXT;
            case CHECKBOX:
                return CHECKBOX;
            case INTEGER:
            case BIGINT:
            case DECIMAL:
            case AMOUNT:
            case DATE:
            case DATE_TIME:
            case TIME:
                return ORDERED;
            // Any type not listed falls here, including base data, combos, users and
            // organisations.
            default:
                return CHOICE;
        }
    }
}

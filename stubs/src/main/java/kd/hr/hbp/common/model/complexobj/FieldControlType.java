/*
 * Stand-in for the HR platform library, not the library itself: the kind of UI control that shows
 * a field's value. The value is what JSON and the page cache store as "controlType".
 */
package kd.hr.hbp.common.model.complexobj;

public enum FieldControlType {
    TEXT("text"),
    MUL_LANG_TEXT("mullangtext"),
    LARGE_TEXT("largetext"),
    INTEGER("integer"),
    BIGINT("bigint"),
    DECIMAL("decimal"),
    AMOUNT("amount"),
    CHECKBOX("checkbox"),
    DATE("date"),
    DATE_TIME("datetime"),
    TIME("time"),
    COMBO("combo"),
    MUL_COMBO("mulcombo"),
    BASE_DATA("basedata"),
    HIS_BASE_DATA("hisbasedata"),
    ORG("org"),
    ADMIN_DIVISION("admindivision"),
    USER("user"),
    HR_USER("hruser");

    private final String value;

    FieldControlType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant whose value equals the given one, ignoring case. Never null: null or an unknown
     * value gives TEXT, so callers can switch on the result.
     */
    public static FieldControlType getFieldControlTypeByValue(String value) {
        for (FieldControlType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return TEXT;
    }
}

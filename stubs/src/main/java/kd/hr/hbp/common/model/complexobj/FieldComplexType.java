/*
 * Stand-in for the HR platform library, not the library itself: the supplementary ("complex")
 * type of a queried field, telling plain fields from the kinds of base-data reference.
 */
package kd.hr.hbp.common.model.complexobj;

public enum FieldComplexType {
    NORMAL("normal"),
    BASE_DATA("basedata"),
    ADMIN_ORG("adminorg"),
    HIS_BASE_DATA("hisbasedata");

    private final String value;

    FieldComplexType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

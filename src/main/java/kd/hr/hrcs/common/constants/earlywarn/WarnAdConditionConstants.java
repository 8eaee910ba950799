package kd.hr.hrcs.common.constants.earlywarn;

/**
 * Constants of the advanced (true/false) condition of a warning object template, scene or scheme.
 * The condition is stored as a calculated field of boolean value type.
 */
public interface WarnAdConditionConstants {

    /**
     * Name given to the calculated field that holds the advanced condition.
     */
    WarnLangText AD_CONDITION_CAL_FIELD_NAME = new WarnLangText("高级条件", "WarnAdConditionConstants_0",
            "hrmp-hrcs-common");
}

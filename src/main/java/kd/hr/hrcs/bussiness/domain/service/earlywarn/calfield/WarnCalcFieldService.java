/*
 * Reads and describes the calculated fields of templates, scenes and schemes.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;

public class WarnCalcFieldService {

    private static final WarnCalcFieldService INSTANCE = new WarnCalcFieldService();

    public static WarnCalcFieldService getInstance() {
        return INSTANCE;
    }

    // region calculated-field dialog (expfield)

    /**
     * The control that shows a value of the DataTypeEnum key: text for text and unknown keys,
     * multi-language text, date-time, integer, bigint for long, decimal, checkbox for boolean.
     */
    public String getControlTypeByValueType(String valueType) {
        DataTypeEnum type = DataTypeEnum.of(valueType);
        if (type == null) {
            return FieldControlType.TEXT.getValue();
        }
        switch (type) {
            case LOCALESTRING:
                return FieldControlType.MUL_LANG_TEXT.getValue();
            case DATETIME:
                return FieldControlType.DATE_TIME.getValue();
            case INTEGER:
                return FieldControlType.INTEGER.getValue();
            case LONG:
                return FieldControlType.BIGINT.getValue();
            case BIGDECIMAL:
                return FieldControlType.DECIMAL.getValue();
            case BOOLEAN:
                return FieldControlType.CHECKBOX.getValue();
            default:
                return FieldControlType.TEXT.getValue();
        }
    }
    // endregion
}

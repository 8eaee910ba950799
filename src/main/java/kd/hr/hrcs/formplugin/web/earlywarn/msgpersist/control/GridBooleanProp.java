package kd.hr.hrcs.formplugin.web.earlywarn.msgpersist.control;

import kd.bos.entity.property.BooleanProp;

/**
 * The yes/no property of a column of the message data grid. A stored cell is the text "true" or
 * "false"; an empty cell reads as no, as the mobile viewer shows it.
 */
public class GridBooleanProp extends BooleanProp {

    @Override
    public Object convert(Object value) {
        return value == null || "".equals(value) ? Boolean.FALSE : super.convert(value);
    }
}

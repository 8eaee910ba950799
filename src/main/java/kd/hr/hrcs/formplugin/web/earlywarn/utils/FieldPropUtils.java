package kd.hr.hrcs.formplugin.web.earlywarn.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * The properties a form built at run time holds the value of a query field in: one named with the
 * field's alias, of the kind its control type edits, and for a field of base data, users or
 * organisations a yes/no "allcbx_" + alias (default no) that leaves it unlimited.
 */
public final class FieldPropUtils {

    private FieldPropUtils() {
    }

    /** Registers the field's properties on the type; returns the one named with the alias. */
    public static DynamicProperty getProp(WarnQueryFieldBo queryField, MainEntityType entityType) {
        DynamicProperty property = newProp(queryField);
        property.setName(queryField.getFieldAlias());
        property.setDisplayName(queryField.getFieldName());
        entityType.getProperties().add(property);
        if (isUnlimitable(queryField)) {
            BooleanProp unlimited = new BooleanProp();
            unlimited.setName("allcbx_" + queryField.getFieldAlias());
            entityType.getProperties().add(unlimited);
        }
        return property;
    }

    /** Whether the field holds references (one or several records of base data). */
    static boolean isReference(WarnQueryFieldBo queryField) {
        DynamicProperty property = newProp(queryField);
        return property instanceof BasedataProp || property instanceof MulBasedataProp;
    }

    /** Whether the field offers "unlimited": every reference but an administrative division. */
    static boolean isUnlimitable(WarnQueryFieldBo queryField) {
        return isReference(queryField) && FieldControlType.getFieldControlTypeByValue(queryField.getControlType())
                != FieldControlType.ADMIN_DIVISION;
    }

    private static DynamicProperty newProp(WarnQueryFieldBo queryField) {
        switch (FieldControlType.getFieldControlTypeByValue(queryField.getControlType())) {
            case INTEGER:
            case BIGINT:
                return new LongProp();
            case DECIMAL:
            case AMOUNT:
                return new DecimalProp();
            case TIME:
                return new IntegerProp();
            case DATE:
                return new DateProp();
            case DATE_TIME:
                return new DateTimeProp();
            case BASE_DATA:
            case HR_USER:
            case HIS_BASE_DATA:
                return mulBasedata(queryField.getBaseDataNum());
            case USER:
                return basedata("bos_user");
            case ADMIN_DIVISION:
                return basedata(queryField.getBaseDataNum());
            case ORG:
                return new OrgProp();
            case CHECKBOX:
                return new BooleanProp();
            case COMBO:
            case MUL_COMBO:
                return new ComboProp();
            default:
                // a text holding the ids of base data is picked as that base data
                return AnalyseObjectUtil.isBaseDataType(queryField.getComplexType())
                        ? mulBasedata(queryField.getBaseDataNum()) : new TextProp();
        }
    }

    private static DynamicProperty basedata(String baseEntityId) {
        BasedataProp property = new BasedataProp();
        property.setBaseEntityId(baseEntityId);
        return property;
    }

    private static DynamicProperty mulBasedata(String baseEntityId) {
        MulBasedataProp property = new MulBasedataProp();
        property.setBaseEntityId(baseEntityId);
        return property;
    }
}

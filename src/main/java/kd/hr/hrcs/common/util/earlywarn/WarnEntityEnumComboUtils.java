package kd.hr.hrcs.common.util.earlywarn;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ComboProp;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * Fills the drop-down items of queried combo fields from their entity's metadata.
 */
public final class WarnEntityEnumComboUtils {

    private WarnEntityEnumComboUtils() {
    }

    /** Each combo or multi-combo field gets the items of the combo property its alias names. */
    public static void setQueryFieldEnumComboItems(List<WarnQueryFieldBo> queryFields) {
        MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();
        for (WarnQueryFieldBo queryField : queryFields) {
            FieldControlType controlType = FieldControlType.getFieldControlTypeByValue(queryField.getControlType());
            if (controlType != FieldControlType.COMBO && controlType != FieldControlType.MUL_COMBO) {
                continue;
            }
            IDataEntityProperty property = AnalyseObjectUtil.parseFieldAliasGetProperty(
                    queryField.getEntityNumber(), queryField.getFieldAlias(), entityTypeUtil);
            if (property instanceof ComboProp) {
                queryField.setComboItems(((ComboProp) property).getComboItems());
            }
        }
    }
}

/*
 * The save operation's work for the advanced condition of a warning object template, scene or
 * scheme. The edit form hands the condition, built and checked, to the operation as the JSON of
 * one calculated field in the option variable OP_AD_CONDITION_CAL_FIELD_KEY, or no variable when
 * the condition is empty. After the record is stored, that field becomes the record's
 * advanced-condition field (a calculated field of the source of the record's kind), or the record
 * keeps none.
 */
package kd.hr.hrcs.opplugin.web.earlywarn;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;

public class WarnAdConditionSaveOp extends AbstractOperationServicePlugIn {

    /**
     * The source of the advanced-condition field by the entity of its record.
     */
    private static final Map<String, String> SOURCES = ImmutableMap.of("hrcs_warnobjtpl", "warnObjTplAd",
            "hrcs_warnscene", "warnSceneAd", "hrcs_warnscheme", "warnSchemeAD");

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String calField = getOption().getVariableValue("OP_AD_CONDITION_CAL_FIELD_KEY");
        for (DynamicObject record : e.getDataEntities()) {
            WarnCalcFieldService.getInstance().saveADConditionCalField(record.getPkValue(),
                    SOURCES.get(record.getDataEntityType().getName()), calField);
        }
    }
}

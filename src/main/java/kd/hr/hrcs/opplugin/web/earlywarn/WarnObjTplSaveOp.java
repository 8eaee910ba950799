/*
 * The save operation's own work for a warning object template. The template form hands the
 * designer's state to the operation as four JSON option variables (joinEntities, queryFields,
 * entityRelations, calculateFields). After the template record is stored, each list given
 * replaces the template's child records of that kind; a list not given (null) leaves them as they
 * are. A record keeps its id when it is already the template's own, so entity ids stay stable
 * across saves, while a copied template gets new records and its source keeps its own.
 */
package kd.hr.hrcs.opplugin.web.earlywarn;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnChildRecords;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;

public class WarnObjTplSaveOp extends AbstractOperationServicePlugIn {

    /**
     * What the child records are marked as coming from.
     */
    private static final String SOURCE = "warnobjtpl";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject template : e.getDataEntities()) {
            Object id = template.getPkValue();
            String joinEntities = getOption().getVariableValue("joinEntities");
            String queryFields = getOption().getVariableValue("queryFields");
            String entityRelations = getOption().getVariableValue("entityRelations");
            String calculateFields = getOption().getVariableValue("calculateFields");
            if (joinEntities != null) {
                List<DynamicObject> rows = new ArrayList<>();
                for (WarnJoinEntityBo entity : JSON.parseArray(joinEntities, WarnJoinEntityBo.class)) {
                    rows.add(WarnChildRecords.fromJoinEntity(entity, SOURCE, rows.size()));
                }
                WarnChildRecords.replace(WarnChildRecords.JOIN_ENTITY, id, rows);
            }
            if (entityRelations != null) {
                Map<String, Object> entityIds = WarnChildRecords.entityIdsByAlias(id);
                List<DynamicObject> rows = new ArrayList<>();
                for (WarnEntityRelationBo relation : JSON.parseArray(entityRelations, WarnEntityRelationBo.class)) {
                    rows.add(WarnChildRecords.fromRelation(relation, SOURCE, entityIds));
                }
                WarnChildRecords.replace(WarnChildRecords.ENTITY_RELATION, id, rows);
            }
            WarnChildRecords.replaceFields(id, SOURCE, queryFields, calculateFields);
        }
    }
}

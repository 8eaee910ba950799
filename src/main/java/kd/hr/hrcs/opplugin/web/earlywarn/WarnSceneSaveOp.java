/*
 * The save operation's own work for a warning scene. The scene form hands the designer's state
 * over as the four JSON option variables the template form uses (joinEntities, queryFields,
 * entityRelations, calculateFields). The scene's own records are its entities that are not core
 * entities of its template (those it added, and the template's others it took over), the
 * relations that join them, and all its query and calculated fields; the core entities and their
 * relations stay the template's. A list not given leaves those records as they are.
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

public class WarnSceneSaveOp extends AbstractOperationServicePlugIn {

    /**
     * What the scene's own child records are marked as coming from.
     */
    private static final String SOURCE = "warnscene";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject scene : e.getDataEntities()) {
            Object id = scene.getPkValue();
            String joinEntities = getOption().getVariableValue("joinEntities");
            String queryFields = getOption().getVariableValue("queryFields");
            String entityRelations = getOption().getVariableValue("entityRelations");
            String calculateFields = getOption().getVariableValue("calculateFields");
            if (joinEntities != null) {
                List<DynamicObject> rows = new ArrayList<>();
                for (WarnJoinEntityBo entity : JSON.parseArray(joinEntities, WarnJoinEntityBo.class)) {
                    if (!entity.isCore()) {
                        rows.add(WarnChildRecords.fromJoinEntity(entity, SOURCE, rows.size()));
                    }
                }
                WarnChildRecords.replace(WarnChildRecords.JOIN_ENTITY, id, rows);
            }
            if (entityRelations != null) {
                DynamicObject template = scene.getDynamicObject("warnobjtpl");
                Map<String, Object> entityIds = WarnChildRecords.entityIdsByAlias(template == null ? 0L : template.getPkValue());
                Map<String, Object> ownIds = WarnChildRecords.entityIdsByAlias(id);
                entityIds.putAll(ownIds);
                List<DynamicObject> rows = new ArrayList<>();
                for (WarnEntityRelationBo relation : JSON.parseArray(entityRelations, WarnEntityRelationBo.class)) {
                    if (ownIds.containsKey(relation.getJoinEntityAlias())) {
                        rows.add(WarnChildRecords.fromRelation(relation, SOURCE, entityIds));
                    }
                }
                WarnChildRecords.replace(WarnChildRecords.ENTITY_RELATION, id, rows);
            }
            WarnChildRecords.replaceFields(id, SOURCE, queryFields, calculateFields);
        }
    }
}

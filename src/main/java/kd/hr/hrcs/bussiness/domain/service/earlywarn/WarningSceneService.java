/*
 * Reads the stored warning scenes and their child records.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

public class WarningSceneService {

    private static final WarningSceneService INSTANCE = new WarningSceneService();

    public static WarningSceneService getInstance() {
        return INSTANCE;
    }

    // ---- template edit form (objecttpl)

    /**
     * The stored query fields of the scene (or of the template, whose id the template form
     * passes) whose alias is one of the given ones, with entitynumber and fieldname.
     */
    public DynamicObject[] loadSceneQueryFieldsByFieldAlias(Long id, Set<String> fieldAliases) {
        return WarnChildRecords.load(WarnChildRecords.QUERY_FIELD, id, new QFilter("fieldalias", "in", fieldAliases));
    }

    /** The scene's own stored relations, with the ids of their entity records. */
    public List<WarnEntityRelationBo> queryEntityRelAndAssembleBy(Long sceneId) {
        return WarnChildRecords.relations(sceneId, true);
    }

    /** The scene's own stored join entities, with their record ids. */
    public List<WarnJoinEntityBo> queryJoinEntitiesAndAssembleByID(Long sceneId) {
        return WarnChildRecords.joinEntities(sceneId, true);
    }

    // ---- scheme must-conditions (scheme)

    /** The query fields of the scene's template followed by the scene's own, as stored. */
    public List<WarnQueryFieldBo> queryAllQueryFieldsAndAssemble(DynamicObject sceneDy) {
        DynamicObject template = sceneDy.getDynamicObject("warnobjtpl");
        List<WarnQueryFieldBo> fields = new ArrayList<>();
        for (Object ownerId : new Object[]{template == null ? null : template.getPkValue(), sceneDy.getPkValue()}) {
            if (ownerId == null) {
                continue;
            }
            for (DynamicObject row : WarnChildRecords.load(WarnChildRecords.QUERY_FIELD, ownerId)) {
                fields.add(WarnChildRecords.toQueryField(row));
            }
        }
        return fields;
    }
}

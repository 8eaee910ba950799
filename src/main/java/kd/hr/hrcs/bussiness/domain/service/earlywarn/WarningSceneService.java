/*
 * Reads the stored warning scenes and their child records.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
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

    // ---- message page (scene/WarnSceneMsgPlugin); the scene loaders are the scene form's (issue 6)

    /** The scene's own query fields. */
    public List<WarnQueryFieldBo> queryWarnQueryFieldsAndAssemble(DynamicObject scene) {
        List<WarnQueryFieldBo> fields = new ArrayList<>();
        for (DynamicObject row : WarnChildRecords.load(WarnChildRecords.QUERY_FIELD, scene.getPkValue())) {
            fields.add(WarnChildRecords.toQueryField(row));
        }
        return fields;
    }

    /** The join entities of the scene's template followed by the scene's own. */
    public List<WarnJoinEntityBo> queryAllJoinEntitiesAndAssemble(DynamicObject scene) {
        List<WarnJoinEntityBo> entities = WarnChildRecords.joinEntities(scene.getLong("warnobjtpl.id"), true);
        entities.addAll(WarnChildRecords.joinEntities(scene.getPkValue(), true));
        return entities;
    }

    /**
     * The field aliases that the schemes of the scene (or of the scenes of the template, whose id
     * is given) reference: receivers, message texts and tables, their own calculated fields.
     */
    public Set<String> getRefBySchemeFieldAliasCollection(Long id) {
        Set<String> aliases = new HashSet<>();
        if (id == null || id == 0L) {
            return aliases;
        }
        DynamicObject[] schemes = WarnSchemeService.getSceneRefSchemeDys(id);
        Object[] schemeIds = Arrays.stream(schemes).map(DynamicObject::getPkValue).toArray();
        for (DynamicObject scheme : schemes) {
            scheme.getDynamicObjectCollection("rcrelationentryentity").forEach(row -> aliases.add(row.getString("rcuser")));
            aliases.addAll(WarnSchemeService.getSchemeDyBCRefFieldAlias(scheme));
        }
        for (DynamicObject msgConf : WarnSchemeService.getSchemeMsgConfDys(schemeIds)) {
            aliases.addAll(WarnSchemeService.getMsgConfigRefFieldAlias(msgConf));
        }
        for (DynamicObject row : new HRBaseServiceHelper(WarnSchemeService.MSG_TABLE)
                .query("dataline", new QFilter[]{new QFilter("sourceid", "in", schemeIds)})) {
            aliases.add(row.getString("dataline").replace("#", ""));
        }
        aliases.remove(null);
        return aliases;
    }
}

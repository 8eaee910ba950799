/*
 * Reads the stored warning scenes and their child records.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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

    // ---- scene edit form (scene)

    /**
     * The core join entities of the scene's template, then the scene's own (the template's other
     * entities become the scene's own when the scene takes the template over), with record ids.
     */
    public List<WarnJoinEntityBo> queryAllJoinEntitiesAndAssemble(DynamicObject scene) {
        List<WarnJoinEntityBo> entities = WarnChildRecords.joinEntities(templateId(scene), true);
        entities.removeIf(entity -> !entity.isCore());
        entities.addAll(WarnChildRecords.joinEntities(scene.getPkValue(), true));
        return entities;
    }

    /** The scene's own query fields. */
    public List<WarnQueryFieldBo> queryWarnQueryFieldsAndAssemble(DynamicObject scene) {
        return WarnChildRecords.queryFields(scene.getPkValue());
    }

    /** The template's relations that join its core entities, then the scene's own. */
    public List<WarnEntityRelationBo> queryAllEntityRelationsAndAssemble(DynamicObject scene) {
        Set<String> coreAliases = WarnChildRecords.joinEntities(templateId(scene), false).stream()
                .filter(WarnJoinEntityBo::isCore).map(WarnJoinEntityBo::getEntityAlias).collect(Collectors.toSet());
        List<WarnEntityRelationBo> relations = WarnChildRecords.relations(templateId(scene), true);
        relations.removeIf(relation -> !coreAliases.contains(relation.getJoinEntityAlias()));
        relations.addAll(WarnChildRecords.relations(scene.getPkValue(), true));
        return relations;
    }

    /** Whether a scheme is made from the scene. */
    public boolean isWarnObjRefByScheme(Object scenePk) {
        return new HRBaseServiceHelper("hrcs_warnscheme").isExists(new QFilter[]{new QFilter("warnscene", "=", scenePk)});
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
            aliases.addAll(WarnObjTplService.rcUsers(scheme));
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

    private static Object templateId(DynamicObject scene) {
        return scene.getDynamicObject("warnobjtpl").getPkValue();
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
            fields.addAll(WarnChildRecords.queryFields(ownerId));
        }
        return fields;
    }
}

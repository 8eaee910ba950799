/*
 * Reads the stored warning object templates and their child records for the template and scene
 * forms.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.utils.WarnObjComUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneControlSceneEnum;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnObjTplBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

public class WarnObjTplService {

    private static final WarnObjTplService INSTANCE = new WarnObjTplService();

    public static WarnObjTplService getInstance() {
        return INSTANCE;
    }

    // ---- template edit form (objecttpl)

    /** The template entity. */
    public static final String WARN_OBJ_TPL = "hrcs_warnobjtpl";

    /** The key of the tab after the current one, or null on the last tab (or an unknown one). */
    public String getNextTab(Tab tab) {
        List<Control> items = tab.getItems();
        String currentTab = tab.getCurrentTab();
        for (int i = 0; i < items.size() - 1; i++) {
            if (HRStringUtils.equals(items.get(i).getKey(), currentTab)) {
                return items.get(i + 1).getKey();
            }
        }
        return null;
    }

    /**
     * Drops what is kept of the template's field references between calls. This service reads
     * the references afresh on every call and keeps none, so nothing is left to drop.
     */
    public void removeRefByFieldAliasCache(long id) {
    }

    public DynamicObject loadSingle(Long pkId) {
        return new HRBaseServiceHelper(WARN_OBJ_TPL).loadSingle(pkId);
    }

    /**
     * The template's join entities in their order. fromDb is true for the template being edited;
     * false gives them without record ids, as the entities of a new (copied) template.
     */
    public List<WarnJoinEntityBo> queryAndAssembleJoinEntities(Long id, boolean fromDb) {
        return WarnChildRecords.joinEntities(id, fromDb);
    }

    /** The template's query fields; they carry no record ids, so fromDb changes nothing. */
    public List<WarnQueryFieldBo> queryAndAssembleQueryFields(Long id, boolean fromDb) {
        return WarnChildRecords.queryFields(id);
    }

    /** The relations; with fromDb false they carry no ids of the source's entity records. */
    public List<WarnEntityRelationBo> queryAndAssembleEntityRelations(Long id, boolean fromDb) {
        return WarnChildRecords.relations(id, fromDb);
    }

    public boolean isWarnObjRefByScene(Long id) {
        return scenes(id).length > 0;
    }

    /**
     * Adds, per scene category, the given aliases that the template's scenes reference (data
     * filter, common conditions, receivers), and the ids of those scenes.
     */
    public void getWarnSceneFields(Long warnObjTplId, Set<String> schemeNames, Set<String> fieldAlias,
                                   List<WarnQueryFieldBo> queryFields,
                                   Map<WarnSceneControlSceneEnum, Set<String>> refFieldAliasMap, Set<Long> sceneIds) {
        for (DynamicObject scene : scenes(warnObjTplId)) {
            sceneIds.add(scene.getLong("id"));
            put(refFieldAliasMap, WarnSceneControlSceneEnum.SCENE_DATA_FILTER,
                    WarnObjComUtils.getDataFilterRefField(scene.getString("datafilter"), new HashSet<>(queryFields)));
            String commonCondition = scene.getString("commoncondition");
            if (HRStringUtils.isNotEmpty(commonCondition)) {
                put(refFieldAliasMap, WarnSceneControlSceneEnum.COMMON_CONDITION,
                        JSON.parseArray(commonCondition, WarnCommonConditionBo.class).stream()
                                .filter(condition -> "warnObject".equals(condition.getSource()))
                                .map(WarnCommonConditionBo::getRuleValue).filter(fieldAlias::contains)
                                .collect(Collectors.toSet()));
            }
            put(refFieldAliasMap, WarnSceneControlSceneEnum.RC_RELATION_SCENE,
                    rcUsers(scene).stream().filter(fieldAlias::contains).collect(Collectors.toSet()));
        }
    }

    /**
     * Adds the given aliases that the schemes of those scenes reference (receivers, message
     * texts).
     */
    public void getWarnSchemeFields(Set<String> fieldAlias, Map<WarnSceneControlSceneEnum, Set<String>> refFieldAliasMap,
                                    Set<Long> sceneIds) {
        checkWarnSchemeFields(new HashSet<>(), fieldAlias, refFieldAliasMap, sceneIds);
    }

    /** As getWarnSceneFields, for the fields of entities about to be removed. */
    public void checkWarnSceneFields(Long warnObjTplId, Set<String> schemeNames, Set<String> fieldAlias,
                                     Set<WarnQueryFieldBo> delFields,
                                     Map<WarnSceneControlSceneEnum, Set<String>> refFieldAliasMap, Set<Long> sceneIds) {
        getWarnSceneFields(warnObjTplId, schemeNames, fieldAlias, new ArrayList<>(delFields), refFieldAliasMap, sceneIds);
    }

    /** As getWarnSchemeFields; the names of the schemes with a reference go to schemeNames. */
    public void checkWarnSchemeFields(Set<String> schemeNames, Set<String> fieldAlias,
                                      Map<WarnSceneControlSceneEnum, Set<String>> refFieldAliasMap, Set<Long> sceneIds) {
        if (sceneIds.isEmpty()) {
            return;
        }
        DynamicObject[] schemes = new HRBaseServiceHelper("hrcs_warnscheme")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("warnscene", "in", sceneIds)});
        Map<Object, DynamicObject> msgConfs = new HashMap<>();
        for (DynamicObject msgConf : WarnSchemeService.getSchemeMsgConfDys(
                Arrays.stream(schemes).map(DynamicObject::getPkValue).toArray())) {
            msgConfs.put(msgConf.getLong("sourceid"), msgConf);
        }
        for (DynamicObject scheme : schemes) {
            Set<String> rcRefs = rcUsers(scheme).stream().filter(fieldAlias::contains).collect(Collectors.toSet());
            DynamicObject msgConf = msgConfs.get(scheme.getLong("id"));
            Set<String> msgRefs = msgConf == null ? new HashSet<>() : WarnSchemeService.getMsgConfigRefFieldAlias(msgConf)
                    .stream().filter(fieldAlias::contains).collect(Collectors.toSet());
            put(refFieldAliasMap, WarnSceneControlSceneEnum.RC_RELATION_SCHEME, rcRefs);
            put(refFieldAliasMap, WarnSceneControlSceneEnum.MSG_SCHEME, msgRefs);
            if (!rcRefs.isEmpty() || !msgRefs.isEmpty()) {
                schemeNames.add(scheme.getString("name"));
            }
        }
    }

    /** The scenes made from the template. */
    static DynamicObject[] scenes(Long warnObjTplId) {
        return new HRBaseServiceHelper("hrcs_warnscene")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("warnobjtpl", "=", warnObjTplId)});
    }

    /** The receiver fields (aliases) of the scene's or scheme's receiver entry. */
    static Set<String> rcUsers(DynamicObject record) {
        return record.getDynamicObjectCollection("rcrelationentryentity").stream()
                .map(row -> row.getString("rcuser")).filter(HRStringUtils::isNotEmpty).collect(Collectors.toSet());
    }

    /** Only categories with a reference get an entry. */
    private static void put(Map<WarnSceneControlSceneEnum, Set<String>> map, WarnSceneControlSceneEnum category,
                            Collection<String> aliases) {
        if (!aliases.isEmpty()) {
            map.computeIfAbsent(category, key -> new HashSet<>()).addAll(aliases);
        }
    }

    // ---- scene edit form (scene)

    /** The templates whose enable flag has the value ("1": enabled), as the scene designer offers them. */
    public List<WarnObjTplBo> queryTemplates(String enable) {
        List<WarnObjTplBo> templates = new ArrayList<>();
        for (DynamicObject template : new HRBaseServiceHelper(WARN_OBJ_TPL)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("enable", "=", enable)})) {
            WarnObjTplBo bo = new WarnObjTplBo();
            bo.setId(template.getString("id"));
            bo.setName(template.getString("name"));
            templates.add(bo);
        }
        return templates;
    }
}

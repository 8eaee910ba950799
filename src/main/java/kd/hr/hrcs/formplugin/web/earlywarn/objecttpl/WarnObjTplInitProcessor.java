/*
 * Loads a warning object template's join entities, query fields, entity relations and calculated
 * fields, stores them as JSON in the page cache, and builds from that cache the data for the
 * rule-condition filter control "hrfilterap" and the custom designer control "customcontrolap".
 * One of the initData variants runs first and fills the cache, either from a stored template or
 * from a source template being copied. initCustomControl then reads the four cached lists and
 * writes the field tree through setAllFieldsToCache. initDataFilter does nothing until
 * "allFieldTreeNodes" is in the cache. In both controls a preset record opened for edit is shown
 * in view state.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.ext.hr.ruleengine.utils.RuleUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.AnobjWarnFilterUtil;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneControlSceneEnum;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;

/**
 * Shares state with the other handlers of the same form only through the page cache keys it reads
 * and writes, so the key strings here must match theirs exactly.
 */
public class WarnObjTplInitProcessor extends WarnObjTplCommonProcessor {

    public WarnObjTplInitProcessor(HRDataBaseEdit plugin) {
        super(plugin);
    }

    public void initData() {
        // Runs only for a record loaded from the database; for a new unsaved template the cache is
        // left untouched, and initCustomControl then falls back to empty lists unless a copy id is
        // cached.
        if (this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            WarnObjTplService anObjService = WarnObjTplService.getInstance();
            Long id = (Long) getModel().getValue("id");
            List<WarnJoinEntityBo> joinEntities = anObjService.queryAndAssembleJoinEntities(id, true);
            List<WarnQueryFieldBo> queryFields = anObjService.queryAndAssembleQueryFields(id, true);
            List<WarnEntityRelationBo> entityRelations = anObjService.queryAndAssembleEntityRelations(id, true);
            // Attaches each relation to the first join entity whose alias equals the relation's
            // join entity alias; a relation with no matching entity stays only in the
            // entityRelations list.
            for (WarnEntityRelationBo entityRelation : entityRelations) {
                joinEntities.stream()
                        .filter(entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityRelation.getJoinEntityAlias()))
                        .findAny()
                        .ifPresent(entityBo -> entityBo.setEntityRelation(entityRelation));
            }
            // Clear the join type of right joins
            for (WarnEntityRelationBo entityRelation : entityRelations) {
                // The relation objects are the same instances already attached to the join
                // entities, so the cleared join type shows up in both the cached "joinEntities"
                // and "entityRelations" JSON.
                if (HRStringUtils.equals(entityRelation.getJoinType(), "RightJoin")) {
                    entityRelation.setJoinType(null);
                }
            }
            WarnCalcFieldService calFieldService = WarnCalcFieldService.getInstance();
            List<WarnCalFieldBo> calculateFields = calFieldService.loadAllFieldCalFieldsBySourceIdForBo(id, true, true);
            boolean warnObjRefByScene = anObjService.isWarnObjRefByScene(id);
            this.getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
            this.getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
            // The same list is cached under two keys, so "originQueryFields" keeps the loaded
            // state even after "queryFields" is replaced later on the page.
            this.getView().getPageCache().put("originQueryFields", SerializationUtils.toJsonString(queryFields));
            this.getView().getPageCache().put("entityRelations", SerializationUtils.toJsonString(entityRelations));
            this.getView().getPageCache().put("calculateFields", SerializationUtils.toJsonString(calculateFields));
            // The cache key is spelled "warnObjRefByScheme" although the value comes from
            // isWarnObjRefByScene; readers must use this exact key, and the value is the string
            // "true" or "false".
            this.getView().getPageCache().put("warnObjRefByScheme", String.valueOf(warnObjRefByScene));
        }
    }

    /**
     * Copy variant: it always loads from the source template, whatever the state of the current
     * record, and it never sets "warnObjRefByScheme".
     */
    public void initData(Long sourceWarnObjTplId, Long newWarnObjTplId) {
        WarnObjTplService anObjService = WarnObjTplService.getInstance();
        List<WarnJoinEntityBo> joinEntities = anObjService.queryAndAssembleJoinEntities(sourceWarnObjTplId, false);
        List<WarnQueryFieldBo> queryFields = anObjService.queryAndAssembleQueryFields(sourceWarnObjTplId, false);
        List<WarnEntityRelationBo> entityRelations = anObjService.queryAndAssembleEntityRelations(sourceWarnObjTplId, false);
        for (WarnEntityRelationBo entityRelation : entityRelations) {
            joinEntities.stream()
                    .filter(entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityRelation.getJoinEntityAlias()))
                    .findAny()
                    .ifPresent(entityBo -> entityBo.setEntityRelation(entityRelation));
        }
        // Clear the join type of right joins
        for (WarnEntityRelationBo entityRelation : entityRelations) {
            if (HRStringUtils.equals(entityRelation.getJoinType(), "RightJoin")) {
                entityRelation.setJoinType(null);
            }
        }
        WarnCalcFieldService calFieldService = WarnCalcFieldService.getInstance();
        // Passes false as the third flag, where the stored-record variant passes true.
        List<WarnCalFieldBo> calculateFields = calFieldService.loadAllFieldCalFieldsBySourceIdForBo(sourceWarnObjTplId, true, false);
        // Every loaded item is re-pointed at the new template by its id as a string, e.g. 1001L
        // becomes sourceId "1001", so the cached lists describe the copy rather than the source.
        for (WarnJoinEntityBo warnJoinEntityBo : joinEntities) {
            warnJoinEntityBo.setSourceId(String.valueOf(newWarnObjTplId));
        }
        for (WarnQueryFieldBo warnQueryFieldBo : queryFields) {
            warnQueryFieldBo.setSourceId(String.valueOf(newWarnObjTplId));
        }
        for (WarnEntityRelationBo warnEntityRelationBo : entityRelations) {
            warnEntityRelationBo.setSourceId(String.valueOf(newWarnObjTplId));
        }
        for (WarnCalFieldBo warnCalFieldBo : calculateFields) {
            warnCalFieldBo.setSourceId(String.valueOf(newWarnObjTplId));
        }
        this.getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
        this.getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
        this.getView().getPageCache().put("originQueryFields", SerializationUtils.toJsonString(queryFields));
        this.getView().getPageCache().put("entityRelations", SerializationUtils.toJsonString(entityRelations));
        this.getView().getPageCache().put("calculateFields", SerializationUtils.toJsonString(calculateFields));
    }


    public void initDataFilter() {
        List<QueryFieldCommonBo> warnQueryFieldBos = Lists.newArrayListWithExpectedSize(16);
        String fieldTreeNodeStr = getView().getPageCache().get("allFieldTreeNodes");
        // Without the field tree cached there is nothing to offer, so the filter control is left
        // without data.
        if (HRStringUtils.isEmpty(fieldTreeNodeStr)) {
            return;
        }
        String joinEntitiesStr = getView().getPageCache().get("joinEntities");
        List<String> objTplEntityAliases = Lists.newArrayListWithExpectedSize(16);
        // If no join entities are cached this list stays empty and every field node is skipped
        // below.
        if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
            List<WarnJoinEntityBo> joinEntities = JSON.parseArray(joinEntitiesStr, WarnJoinEntityBo.class);
            // Aliases of the core entities
            objTplEntityAliases = joinEntities.stream()
                    .filter(e -> e.isCore())
                    .map(e -> e.getEntityAlias())
                    .collect(Collectors.toList());
        }

        List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(fieldTreeNodeStr, FieldTreeNode.class);
        for (FieldTreeNode node : fieldTreeNodes) {
            // Only fields of core entities are offered in the data filter
            if (!objTplEntityAliases.contains(node.getEntityNumber())) {
                continue;
            }
            QueryFieldCommonBo queryFieldCommonBo = new QueryFieldCommonBo();
            queryFieldCommonBo.setEntityName(node.getEntityName());
            queryFieldCommonBo.setEntityNumber(node.getEntityNumber());
            queryFieldCommonBo.setFieldName(node.getName());
            queryFieldCommonBo.setFieldAlias(node.getFieldAlias());
            queryFieldCommonBo.setFieldPath(node.getFieldPath());
            queryFieldCommonBo.setValueType(node.getValueType());
            queryFieldCommonBo.setComplexType(node.getComplexType());
            queryFieldCommonBo.setControlType(node.getControlType());
            // Every field taken from the tree is marked as not belonging to a virtual entity.
            queryFieldCommonBo.setVirtualEntityField(false);
            queryFieldCommonBo.setBaseDataNum(node.getBaseDataNum());
            warnQueryFieldBos.add(queryFieldCommonBo);
        }
        AnalyseObjectUtil.setFieldControlType(warnQueryFieldBos);
        List<Map<String, String>> inputMap = AnobjWarnFilterUtil.getParamList(warnQueryFieldBos);
        // With no parameters built from the fields, the control receives no data at all, not even
        // the saved value.
        if (inputMap.isEmpty()) {
            return;
        }
        Map<String, List<Map<String, String>>> valueParamMap = AnobjWarnFilterUtil.getValueParamList(warnQueryFieldBos);
        String value = (String) getModel().getValue("datafilter");
        RuleCondition ruleCondition = getPlugin().getControl("hrfilterap");
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(4);
        data.put("param", inputMap);
        data.put("time", System.currentTimeMillis());
        data.put("valueParam", valueParamMap);
        // A saved filter is brought up to date by RuleUtil before it is set both on the control
        // and in the data map, together with the "onlyUpdateWeb" flag.
        if (StringUtils.isNotEmpty(value)) {
            value = RuleUtil.getNewestConditionValue(value);
            data.put("value", value);
            ruleCondition.setValue(value);
            data.put("onlyUpdateWeb", "true");
        }
        // Same rule as in assembleData: a preset template opened for edit gets the view page
        // state, and any other case passes the form's own status through.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT && (Boolean) this.getModel().getValue("issyspreset")) {
            data.put("pageState", OperationStatus.VIEW.toString());
        } else {
            data.put("pageState", this.getView().getFormShowParameter().getStatus().toString());
        }
        ruleCondition.setData(data);
    }


    public void initCustomControl() {
        // These immutable empty lists are what assembleData receives whenever a cache entry is
        // empty or the record is neither stored nor copied.
        List<WarnJoinEntityBo> joinEntities = Collections.emptyList();
        List<WarnQueryFieldBo> queryFields = Collections.emptyList();
        List<WarnEntityRelationBo> entityRelations = Collections.emptyList();
        List<WarnCalFieldBo> calculateFields = Collections.emptyList();
        List<FieldTreeNode> entityAllFields = Lists.newArrayListWithCapacity(10);
        String joinEntitiesStr = getView().getPageCache().get("joinEntities");
        String queryFieldsStr = getView().getPageCache().get("queryFields");
        String entityRelationsStr = getView().getPageCache().get("entityRelations");
        String calFieldsStr = getView().getPageCache().get("calculateFields");

        List<String> selectedFieldKeys = Lists.newArrayListWithCapacity(10);
        Set<String> refFieldKeys = Sets.newHashSetWithExpectedSize(16);
        // Collects the field aliases referenced by every scene control except the data filter;
        // these keys disable referenced calculated fields and are passed both to
        // getEntityAllFields and, as "filterFieldAliasList", to the control.
        Map<WarnSceneControlSceneEnum, Set<String>> allControlRefFieldAlias = getAllControlRefFieldAlias(Sets.newHashSetWithExpectedSize(16));
        for (Map.Entry<WarnSceneControlSceneEnum, Set<String>> entry : allControlRefFieldAlias.entrySet()) {
            Set<String> value = entry.getValue();
            if (value != null) {
                if (WarnSceneControlSceneEnum.DATA_FILTER != entry.getKey()) {
                    refFieldKeys.addAll(value);
                }
            }
        }

        String copyWarnObjTplId = getView().getPageCache().get("copyWarnObjTplId");
        FieldDefineService service = new FieldDefineService();
        // The cached lists are parsed only for a stored record or when a copy source id is cached;
        // for a blank new template the field tree stays empty and "allFieldTreeNodes" is not
        // written.
        if (getModel().getDataEntity().getDataEntityState().getFromDatabase()
                || StringUtils.isNotBlank(copyWarnObjTplId)) {
            if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
                joinEntities = JSON.parseArray(joinEntitiesStr, WarnJoinEntityBo.class);
            }
            if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
                queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
                // Id fields are left out of the selection, e.g. "emp.id" is skipped while
                // "emp.name" is added to selectedFieldKeys.
                queryFields.stream()
                        .filter(queryField -> !queryField.getFieldAlias().endsWith(".id"))
                        .forEach(queryField -> selectedFieldKeys.add(queryField.getFieldAlias()));
            }
            if (HRStringUtils.isNotEmpty(entityRelationsStr)) {
                entityRelations = JSON.parseArray(entityRelationsStr, WarnEntityRelationBo.class);
            }
            if (HRStringUtils.isNotEmpty(calFieldsStr)) {
                calculateFields = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
                // Only selected calculated fields count: each one adds its field number to the
                // selection, and it is disabled when a non-filter scene control references it.
                calculateFields.stream().filter(WarnCalFieldBo::getSelected).forEach(field -> {
                    if (refFieldKeys.contains(field.getFieldNumber())) {
                        field.setDisabled(Boolean.TRUE);
                    }
                    selectedFieldKeys.add(field.getFieldNumber());
                });
            }

            service.setSetComplexType(true);
            service.setShowHRPersonQuery(true);
            List<QueryFieldCommonBo> queryFieldCommonBos = WarnComplexObjTransferUtil.transferQueryFieldBos(queryFields);
            // The same ".id" rule is applied again, this time by field path, to the converted
            // query fields.
            queryFieldCommonBos = queryFieldCommonBos.stream().filter(queryField -> !queryField.getFieldPath().endsWith(".id")).collect(Collectors.toList());
            entityAllFields = service.getEntityAllFields(
                    WarnComplexObjTransferUtil.transferJoinEntityBos(joinEntities),
                    queryFieldCommonBos,
                    refFieldKeys);
            setAllFieldsToCache(entityAllFields);
        }
        // The data source tree is fetched in every case, so the designer always has the list of
        // clouds even for a blank template.
        List<DataSourceCloudBo> dataSourceCloudBos = service.getDataSourceTree();
        Map<String, Object> dataMap = assembleData(dataSourceCloudBos, joinEntities, entityRelations, entityAllFields, calculateFields, selectedFieldKeys, refFieldKeys);
        dataMap.put("form", "warnobjtpl");
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        customcontrol.setData(dataMap);
        // Set only after the control has its data, so other handlers can use "initCompleted" to
        // tell that initialization has finished.
        getView().getPageCache().put("initCompleted", "1");
    }


    private Map<String, Object> assembleData(List<DataSourceCloudBo> clouds, List<WarnJoinEntityBo> joinEntities,
                                             List<WarnEntityRelationBo> entityRelations,
                                             List<FieldTreeNode> entityAllFields,
                                             List<WarnCalFieldBo> calculateFields,
                                             List<String> selectedFieldKeys,
                                             Set<String> refFieldAlias) {
        // For each entity of type "sub", links the first relation whose join entity alias matches,
        // so the entity and the relations list share that instance; an entity with no match keeps
        // whatever relation it was parsed with.
        for (WarnJoinEntityBo joinEntity : joinEntities) {
            if (HRStringUtils.equals(joinEntity.getType(), "sub")) {
                entityRelations.stream()
                        .filter(relation -> HRStringUtils.equals(relation.getJoinEntityAlias(), joinEntity.getEntityAlias()))
                        .findAny()
                        .ifPresent(joinEntity::setEntityRelation);
            }
        }
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String statusParam = status.toString();
        // The effective status is cached as "pageStatus" and sent as "status"; e.g. an EDIT form
        // on a preset record yields "VIEW" in both places.
        if (status == OperationStatus.EDIT && (Boolean) getModel().getValue("issyspreset")) {
            statusParam = OperationStatus.VIEW.toString();
        }
        getView().getPageCache().put("pageStatus", statusParam);
        dataMap.put("status", statusParam);
        dataMap.put("entityNodes", joinEntities);
        dataMap.put("clouds", clouds);
        // In view state every field tree node, children included, and every calculated field is
        // disabled before being put into the map.
        if (HRStringUtils.equals(statusParam, OperationStatus.VIEW.toString())) {
            entityAllFields.forEach(this::disableFieldTreeNode);
            calculateFields.forEach(field -> {
                field.setDisabled(Boolean.TRUE);
            });
        }
        dataMap.put("fieldTreeNode", entityAllFields);
        dataMap.put("calFields", calculateFields);
        // Derived from the calculated fields after the disabled flags above have been applied.
        List<String> refFieldAliasList = getAllRefFieldAliasByCalField(calculateFields);
        dataMap.put("refFieldAliasList", refFieldAliasList);
        dataMap.put("filterFieldAliasList", refFieldAlias);
        dataMap.put("selectedFieldKeys", selectedFieldKeys);
        dataMap.put("method", "init");
        dataMap.put("isReport", Boolean.TRUE);
        FieldDefineService fieldDefineService = new FieldDefineService();
        // The entity list is built from the same clouds list that is sent under "clouds".
        dataMap.put("entities", fieldDefineService.getAllEntities(clouds));
        String dataSource = "business";
        dataMap.put("dataSource", dataSource);
        dataMap.put("time", System.currentTimeMillis());
        return dataMap;
    }

    /**
     * Depth-first: it marks the node, then recurses into each child, and stops at nodes whose
     * children list is null.
     */
    private void disableFieldTreeNode(FieldTreeNode node) {
        node.setDisabled(Boolean.TRUE);
        if (node.getChildren() != null) {
            for (FieldTreeNode child : node.getChildren()) {
                disableFieldTreeNode(child);
            }
        }
    }
}

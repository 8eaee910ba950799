/*
 * Builds the caches and front-end payloads for the warning scene edit page from the scene record
 * on the model. initCacheData loads the scene's join entities, query fields, entity relations and
 * calculated fields, normalises them, and stores them as JSON in the page cache.
 * initCustomControl, initCommonCondition and initDataFilter later read those cache entries back
 * rather than querying again, so initCacheData has to run first for them to have data.
 * initCustomControl builds the field tree and the data for the "customcontrolap" control, and
 * assembleData decides whether that tree is shown read-only. initCommonCondition fills the
 * "hrwarnscene" common-condition control, and initDataFilter fills the "hrfilterap" rule condition
 * from the "allFieldTreeNodes" cache entry.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene.process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.ext.hr.ruleengine.utils.RuleUtil;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.AnobjWarnFilterUtil;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.utils.WarnCommonConditionUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneComConditionConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneControlSceneEnum;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnObjTplBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.model.earlywarn.vo.WarnCommonConditionReturnVo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;
import kd.hr.hrcs.common.util.earlywarn.WarnEntityEnumComboUtils;
import kd.hr.hrcs.common.util.earlywarn.WarningCommonUtils;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.WarnSceneCommonEdit;
import kd.hr.hrcs.formplugin.web.earlywarn.utils.FilterOperatorUtils;

/**
 * 预警场景维护 初始化类
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjInitProcessor extends WarnObjCommonProcessor implements WarnSceneComConditionConstants {

    public WarnObjInitProcessor(WarnSceneCommonEdit plugin) {
        super(plugin);
    }

    /**
     * 初始化缓存
     */
    public void initCacheData(Object newId) {
        DynamicObject sceneDy = getModel().getDataEntity();
        // 预警场景id
        Object id = sceneDy.getPkValue();
        DynamicObject objTplDy = sceneDy.getDynamicObject("warnobjtpl");
        // With no warning object template there is nothing to edit, so every cached list from an
        // earlier load is dropped and the readers below find empty entries.
        if (objTplDy == null) {
            getView().getPageCache().remove("joinEntities");
            getView().getPageCache().remove("queryFields");
            getView().getPageCache().remove("originQueryFields");
            getView().getPageCache().remove("entityRelations");
            getView().getPageCache().remove("calculateFields");
            getView().getPageCache().remove("warnObjRefByScheme");
        } else {
            WarningSceneService sceneService = WarningSceneService.getInstance();
            WarnObjTplService warnObjTplService = WarnObjTplService.getInstance();
            List<WarnJoinEntityBo> joinEntities = sceneService.queryAllJoinEntitiesAndAssemble(sceneDy);
            List<WarnQueryFieldBo> queryObjTplFields = warnObjTplService.queryAndAssembleQueryFields(objTplDy.getLong("id"), true);
            List<WarnQueryFieldBo> querySceneFields = sceneService.queryWarnQueryFieldsAndAssemble(sceneDy);
            List<WarnEntityRelationBo> entityRelations = sceneService.queryAllEntityRelationsAndAssemble(sceneDy);
            // 处理主子默认关联关系
            for (WarnEntityRelationBo entityRelation : entityRelations) {
                // A join entity matches a relation by alias or by id. Only the first match is
                // used. In each condition the left side is checked before the right, and only one
                // side is rewritten. Any prop that contains the entity number gets its first dot
                // segment replaced by the alias. For example, with entity number "hrpi_person" and
                // alias "p1", "hrpi_person.name" becomes "p1.name". The match uses contains, not a
                // prefix test, so a number that appears in a later segment still causes the first
                // segment to be replaced.
                joinEntities.stream()
                        .filter(entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityRelation.getJoinEntityAlias())
                                || HRStringUtils.equals(entityBo.getId(), entityRelation.getJoinEntityId()))
                        .findAny().ifPresent(entityBo -> {
                    entityRelation.getConditions().stream().forEach(con -> {
                        if (con.getLeftProp() != null && con.getLeftProp().contains(entityBo.getEntityNumber())) {
                            String[] propArr = con.getLeftProp().split("\\.");
                            propArr[0] = entityBo.getEntityAlias();
                            con.setLeftProp(String.join(".", propArr));
                        } else if (con.getRightProp() != null && con.getRightProp().contains(entityBo.getEntityNumber())) {
                            String[] propArr = con.getRightProp().split("\\.");
                            propArr[0] = entityBo.getEntityAlias();
                            con.setRightProp(String.join(".", propArr));
                        }
                    });
                    // The matched entity and the relation are linked in both directions, so the
                    // relation carried in joinEntities uses the rewritten conditions.
                    entityRelation.setJoinEntityAlias(entityBo.getEntityAlias());
                    entityBo.setEntityRelation(entityRelation);
                });
            }
            // 剔除右连接
            for (WarnEntityRelationBo entityRelation : entityRelations) {
                // A join type of "RightJoin" is cleared to null. Every other join type is kept
                // unchanged.
                if (HRStringUtils.equals(entityRelation.getJoinType(), "RightJoin")) {
                    entityRelation.setJoinType(null);
                }
            }

            // A non-null newId means the loaded lists are to be owned by another scene record.
            // Join entities and relations are re-pointed only when their source is "warnscene", so
            // items that come from the template keep their owner. Every scene query field is
            // re-pointed, because all of them come from the scene.
            if (newId != null) {
                // 处理业务场景相关实体的归属ID
                for (WarnJoinEntityBo warnJoinEntityBo : joinEntities) {
                    if ("warnscene".equals(warnJoinEntityBo.getSource())) {
                        warnJoinEntityBo.setSourceId(String.valueOf(newId));
                    }
                }
                for (WarnQueryFieldBo warnQueryFieldBo : querySceneFields) {
                    warnQueryFieldBo.setSourceId(String.valueOf(newId));
                }
                for (WarnEntityRelationBo warnEntityRelationBo : entityRelations) {
                    if ("warnscene".equals(warnEntityRelationBo.getSource())) {
                        warnEntityRelationBo.setSourceId(String.valueOf(newId));
                    }
                }
            }
            WarnCalcFieldService calFieldService = WarnCalcFieldService.getInstance();
            // The true flag is passed through to loadSceneAllFieldCalFieldsBySourceId as it
            // stands.
            List<WarnCalFieldBo> calculateFields = calFieldService.loadSceneAllFieldCalFieldsBySourceId(sceneDy, true);
            boolean warnObjRefByScheme = sceneService.isWarnObjRefByScheme(id);
            getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
            getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(querySceneFields));
            // At load time "queryFields" and "originQueryFields" hold the same JSON, so they start
            // out identical.
            getView().getPageCache().put("originQueryFields", SerializationUtils.toJsonString(querySceneFields));
            getView().getPageCache().put("entityRelations", SerializationUtils.toJsonString(entityRelations));
            getView().getPageCache().put("calculateFields", SerializationUtils.toJsonString(calculateFields));
            getView().getPageCache().put("warnObjRefByScheme", String.valueOf(warnObjRefByScheme));
            getView().getPageCache().put("queryObjTplFields", SerializationUtils.toJsonString(queryObjTplFields));
            // The field tree and query-field caches are built from the lists above, so they are
            // dropped here to force a rebuild against the new data.
            getView().getPageCache().remove("allFieldTreeNodes");
            getView().getPageCache().remove("allQueryFields");
        }
    }

    /**
     * 初始公共条件
     */
    public void initCommonCondition(String methodName) {
        WarnCommonConditionReturnVo conditionReturnVo = new WarnCommonConditionReturnVo();
        // Runs on every call, whatever the method name, so the control always gets the current
        // query and calculated fields from the cache.
        setSceneObjFields(conditionReturnVo);// 设置前端需要的查询字段
        // Only "initControl" sends the saved common conditions. The re-render methods just set
        // their method name, and any other name leaves the method unset.
        if ("initControl".equals(methodName)) {
            conditionReturnVo.setInit(true);
            conditionReturnVo.setMethod("initControl");
            // 公共过滤条件
            String commonConditionJson = (String) getModel().getValue("commoncondition");
            if (HRStringUtils.isNotEmpty(commonConditionJson)) {
                List<WarnCommonConditionBo> warnSceneCommonConditionBos = JSONArray.parseArray(commonConditionJson, WarnCommonConditionBo.class);
                // 获取被预警方案引用的公共过滤条件id和预警方案的名称映射列表
                Map<String, List<String>> referencedData = WarnCommonConditionUtils.getReferCommonConditionToSchemeName(getModel().getDataEntity().getLong("id"));
                for (WarnCommonConditionBo conditionBo : warnSceneCommonConditionBos) {
                    // A condition is locked when its unique rule value is non-empty and appears
                    // among the condition ids that warning schemes reference. A condition with an
                    // empty unique value is never locked.
                    conditionBo.setLock(HRStringUtils.isNotEmpty(conditionBo.getRuleValueUnique()) && referencedData.containsKey(conditionBo.getRuleValueUnique()));
                }
                conditionReturnVo.setConditionBos(warnSceneCommonConditionBos);
            }
        } else if ("reRenderControl".equals(methodName)) {
            conditionReturnVo.setMethod("reRenderControl");
        } else if ("reRenderControlAndClearCondition".equals(methodName)) {
            conditionReturnVo.setMethod("reRenderControlAndClearCondition");
        }
        conditionReturnVo.setEnabledLang(InteServiceHelper.getEnabledLang());
        conditionReturnVo.setOperatorMap(FilterOperatorUtils.getAllOperatorMap());
        CustomControl conditionControl = this.getView().getControl("hrwarnscene");
        // 页面状态
        OperationStatus status = getView().getFormShowParameter().getStatus();
        conditionReturnVo.setStatus(status.name());
        // The current time in milliseconds is sent with every payload, so two calls always send
        // different data.
        conditionReturnVo.setTime(String.valueOf(System.currentTimeMillis()));
        conditionControl.setData(conditionReturnVo);
    }

    /**
     * 初始化数据过滤条与标签组件
     */
    public void initDataFilter() {
        //查询表格
        List<QueryFieldCommonBo> warnQueryFieldBos = Lists.newArrayListWithExpectedSize(16);
        String fieldTreeNodeStr = getView().getPageCache().get("allFieldTreeNodes");
        // Returns without touching the filter control until the field tree is in the cache.
        // Because initCacheData removes that entry, this method does nothing after a reload until
        // the tree is rebuilt.
        if (HRStringUtils.isEmpty(fieldTreeNodeStr)) {
            return;
        }
        List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(fieldTreeNodeStr, FieldTreeNode.class);
        for (FieldTreeNode node : fieldTreeNodes) {
            QueryFieldCommonBo queryFieldCommonBo = new QueryFieldCommonBo();
            queryFieldCommonBo.setEntityName(node.getEntityName());
            queryFieldCommonBo.setEntityNumber(node.getEntityNumber());
            queryFieldCommonBo.setFieldName(node.getName());
            queryFieldCommonBo.setFieldAlias(node.getFieldAlias());
            queryFieldCommonBo.setFieldPath(node.getFieldPath());
            queryFieldCommonBo.setValueType(node.getValueType());
            queryFieldCommonBo.setComplexType(node.getComplexType());
            queryFieldCommonBo.setControlType(node.getControlType());
            // Every field built from a tree node is marked as not a virtual entity field.
            queryFieldCommonBo.setVirtualEntityField(false);
            queryFieldCommonBo.setBaseDataNum(node.getBaseDataNum());
            warnQueryFieldBos.add(queryFieldCommonBo);
        }
        // The cache is written before setFieldControlType runs, so the cached JSON does not
        // include anything that call changes on the list.
        getView().getPageCache().put("allQueryFields", SerializationUtils.toJsonString(warnQueryFieldBos));

        //初始化标签组件
        AnalyseObjectUtil.setFieldControlType(warnQueryFieldBos);
        List<Map<String, String>> inputMap = AnobjWarnFilterUtil.getParamList(warnQueryFieldBos);
        // If no filter parameters can be built from the fields, the rule condition control is left
        // as it was, with no value and no data set.
        if (inputMap.isEmpty()) {
            return;
        }
        Map<String, List<Map<String, String>>> valueParamMap = AnobjWarnFilterUtil.getValueParamList(warnQueryFieldBos);
        String value = (String)getModel().getValue("datafilter");
        RuleCondition ruleCondition = getPlugin().getControl("hrfilterap");
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(4);
        data.put("param", inputMap);
        data.put("time", System.currentTimeMillis());
        data.put("valueParam", valueParamMap);
        if (StringUtils.isNotEmpty(value)) {
            // A saved filter is passed through RuleUtil.getNewestConditionValue before use. It is
            // sent together with "onlyUpdateWeb", and both keys are left out when there is no
            // saved value.
            value = RuleUtil.getNewestConditionValue(value);
            data.put("value", value);
            data.put("onlyUpdateWeb", "true");
        }
        ruleCondition.setValue(value);
        // 业务场景 - 是否系统预置，如果是系统预置，只能查看
        if (getView().getFormShowParameter().getStatus() == OperationStatus.EDIT && (Boolean)getModel().getValue("issyspreset")) {
            data.put("pageState", OperationStatus.VIEW.toString());
        } else {
            data.put("pageState", getView().getFormShowParameter().getStatus().toString());
        }
        ruleCondition.setData(data);
    }

    /**
     * Rebuilds the field-tree editor from the page cache. It works out which fields are selected
     * and which are referenced elsewhere, then trims template-owned fields from the tree. It
     * stores the tree with setAllFieldsToCache and finally sends the full payload to
     * "customcontrolap".
     */
    public void initCustomControl() {
        // These empty immutable lists are the defaults for any cache entry that is missing, so the
        // streams below run over nothing instead of failing on null.
        List<WarnJoinEntityBo> joinEntities = Collections.emptyList();
        List<WarnQueryFieldBo> queryFields = Collections.emptyList();
        List<WarnQueryFieldBo> queryObjTplFields = Collections.emptyList();
        List<WarnEntityRelationBo> entityRelations = Collections.emptyList();
        List<WarnCalFieldBo> calculateFields = Collections.emptyList();
        List<FieldTreeNode> entityAllFields = Lists.newArrayListWithCapacity(10);
        String joinEntitiesStr = getView().getPageCache().get("joinEntities");
        String queryFieldsStr = getView().getPageCache().get("queryFields");
        String queryObjTplFieldsStr = getView().getPageCache().get("queryObjTplFields");
        String entityRelationsStr = getView().getPageCache().get("entityRelations");
        String calFieldsStr = getView().getPageCache().get("calculateFields");
        // 查询字段+计算特殊字段
        List<String> selectedFieldKeys = Lists.newArrayListWithCapacity(10);
        // 被引用的字段
        Set<String> refFieldKeys = Sets.newHashSetWithExpectedSize(16);

        Map<WarnSceneControlSceneEnum, Set<String>> allControlRefFieldAlias = getAllControlRefFieldAlias(Sets.newHashSetWithExpectedSize(16));
        for (Map.Entry<WarnSceneControlSceneEnum, Set<String>> entry : allControlRefFieldAlias.entrySet()) {
            Set<String> value = entry.getValue();
            // Aliases referenced by the scene data filter or the data filter are left out. Only
            // references from the other control scenes count as blocking a field.
            if (value != null && WarnSceneControlSceneEnum.SCENE_DATA_FILTER != entry.getKey()
                    && WarnSceneControlSceneEnum.DATA_FILTER != entry.getKey()) {
                // 数据过滤和场景数据过滤中引用的字段不计入
                refFieldKeys.addAll(value);
            }
        }

        if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
            joinEntities = JSON.parseArray(joinEntitiesStr, WarnJoinEntityBo.class);
        }
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
            // 排除id字段
            queryFields.stream().filter(queryField -> !queryField.getFieldAlias()
                    .endsWith(".id"))
                    .forEach(queryField -> selectedFieldKeys.add(queryField.getFieldAlias()));
        }
        if (HRStringUtils.isNotEmpty(queryObjTplFieldsStr)) {
            queryObjTplFields = JSON.parseArray(queryObjTplFieldsStr, WarnQueryFieldBo.class);
        }
        if (HRStringUtils.isNotEmpty(entityRelationsStr)) {
            entityRelations = JSON.parseArray(entityRelationsStr, WarnEntityRelationBo.class);
        }
        if (HRStringUtils.isNotEmpty(calFieldsStr)) {
            calculateFields = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
            // 已选的计算字段被引用时禁用
            calculateFields.stream().filter(WarnCalFieldBo::getSelected).forEach(field -> {
                if (refFieldKeys.contains(field.getFieldNumber())) {
                    field.setDisabled(Boolean.TRUE);
                }
                selectedFieldKeys.add(field.getFieldNumber());
            });
            // 计算字段引用的实体字段也视为被引用
            calculateFields.stream().forEach(field -> refFieldKeys
                    .addAll(field.getRefEntityFields()));
        }
        Set<String> sceneQueryFieldAliasSet = queryFields.stream().map(QueryFieldCommonBo::getFieldAlias)
                .collect(Collectors.toSet());
        // Collectors.toMap throws IllegalStateException when two template fields share an alias,
        // so template field aliases must be unique.
        Map<String, String> fieldMap = queryObjTplFields.stream()
                .collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, QueryFieldCommonBo::getEntityNumber));
        // Only template fields that the scene has not already chosen are included. The names in
        // this map are used to rename tree nodes under core entities.
        Map<String, LocaleString> fieldNameMap = queryObjTplFields.stream()
                .filter(field -> !sceneQueryFieldAliasSet.contains(field.getFieldAlias()))
                .collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, QueryFieldCommonBo::getFieldName));
        // The aliases of the core join entities. They are compared against each tree node's
        // number below.
        List<String> objTplEntityAliases = joinEntities.stream().filter(e -> e.isCore())
                .map(e -> e.getEntityAlias()).collect(Collectors.toList());
        FieldDefineService service = new FieldDefineService();
        // 设置字段默认开启复杂类型，并设置默认开启查询HR人员
        service.setSetComplexType(true);
        service.setShowHRPersonQuery(true);

        List<QueryFieldCommonBo> queryFieldCommonBos = WarnComplexObjTransferUtil.transferQueryFieldBos(queryFields);
        // 过滤id字段
        queryFieldCommonBos = queryFieldCommonBos.stream()
                .filter(queryField -> !queryField.getFieldPath().endsWith(".id")).collect(Collectors.toList());
        entityAllFields = service.getEntityAllFields(WarnComplexObjTransferUtil.transferJoinEntityBos(joinEntities),
                queryFieldCommonBos, refFieldKeys);
        entityAllFields.forEach(e -> {
            // Under core entity nodes, deleteFieldTreeNode prunes against the template field map
            // and the referenced keys. changeFieldTreeNodeName then applies the template names.
            // Nodes of other entities are left as getEntityAllFields returned them.
            if (objTplEntityAliases.contains(e.getNumber())) {
                // 非场景的预警对象信息需要删除
                WarningCommonUtils.deleteFieldTreeNode(e, fieldMap, refFieldKeys, false);
                // 名称改为预警对象模板中的名称
                WarningCommonUtils.changeFieldTreeNodeName(e, fieldNameMap);
            }
        });
        // The tree of all entities replaces the one a template chosen on the first step cached.
        getView().getPageCache().remove("allFieldTreeNodes");
        setAllFieldsToCache(entityAllFields);

        List<DataSourceCloudBo> dataSourceCloudBos = service.getDataSourceTree();
        Map<String, Object> dataMap = assembleData(dataSourceCloudBos, joinEntities, entityRelations, entityAllFields,
                calculateFields, selectedFieldKeys, refFieldKeys);
        // The template list is loaded with the argument "1". Only the template whose id equals the
        // scene's warnobjtpl id is marked selected, and none is marked if the scene has no
        // template.
        List<WarnObjTplBo> warnObjTplBoList = WarnObjTplService.getInstance().queryTemplates("1");
        DynamicObject warnObjTpl = getModel().getDataEntity().getDynamicObject("warnobjtpl");
        if (null != warnObjTpl) {
            warnObjTplBoList.stream()
                    .filter(bo -> HRStringUtils.equals(bo.getId(), warnObjTpl.getString("id"))).findAny()
                    .ifPresent(bo -> bo.setSelected(true));
        }
        dataMap.put("warnObjTplSource", warnObjTplBoList);
        dataMap.put("form", "warnscene");
        CustomControl customcontrol = getView().getControl("customcontrolap");
        customcontrol.setData(dataMap);
        // 标识完成初始化
        getView().getPageCache().put("initCompleted", "1");
    }

    private Map<String, Object> assembleData(List<DataSourceCloudBo> clouds, List<WarnJoinEntityBo> joinEntities,
                                             List<WarnEntityRelationBo> entityRelations, List<FieldTreeNode> entityAllFields,
                                             List<WarnCalFieldBo> calculateFields, List<String> selectedFieldKeys,
                                             Set<String> refFieldAlias) {
        // Only join entities of type "sub" are given a relation here, matched on the relation's
        // join alias. Other join entities keep whatever relation initCacheData set on them.
        for (WarnJoinEntityBo joinEntity : joinEntities) {
            if (HRStringUtils.equals(joinEntity.getType(), "sub")) {
                entityRelations.stream()
                        .filter(relation -> HRStringUtils.equals(relation.getJoinEntityAlias(), joinEntity.getEntityAlias()))
                        .findAny().ifPresent(joinEntity::setEntityRelation);
            }
        }
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        // 页面状态
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String statusParam = status.toString();
        // 如果是系统预置，只能查看
        if (status == OperationStatus.EDIT && (Boolean)getModel().getValue("issyspreset")) {
            statusParam = OperationStatus.VIEW.toString();
        }
        // 缓存给其他方法使用
        getView().getPageCache().put("pageStatus", statusParam);
        dataMap.put("status", statusParam);
        dataMap.put("entityNodes", joinEntities);
        dataMap.put("clouds", clouds);
        // In VIEW status every tree node, down to the leaves, and every calculated field is
        // disabled before the data is sent, so the front end shows them read-only.
        if (HRStringUtils.equals(statusParam, OperationStatus.VIEW.toString())) {
            entityAllFields.forEach(this::disableFieldTreeNode);
            calculateFields.forEach(field -> field.setDisabled(Boolean.TRUE));
        }
        dataMap.put("fieldTreeNode", entityAllFields);
        dataMap.put("calFields", calculateFields);
        // The aliases referenced by calculated fields, taken from getAllRefFieldAliasByCalField,
        // go to the front end as their own list. They are separate from the full referenced set
        // sent as "filterFieldAliasList".
        List<String> refFieldAliasList = getAllRefFieldAliasByCalField(calculateFields);
        dataMap.put("refFieldAliasList", refFieldAliasList);
        dataMap.put("filterFieldAliasList", refFieldAlias);
        dataMap.put("selectedFieldKeys", selectedFieldKeys);
        dataMap.put("method", "init");
        dataMap.put("isReport", Boolean.TRUE);
        FieldDefineService fieldDefineService = new FieldDefineService();
        dataMap.put("entities", fieldDefineService.getAllEntities(clouds));
        String dataSource = "business";
        dataMap.put("dataSource", dataSource);
        dataMap.put("time", System.currentTimeMillis());
        return dataMap;
    }

    /**
     * Disables a node and then recurses depth-first through its children. A node with null
     * children is treated as a leaf, so recursion stops there.
     */
    private void disableFieldTreeNode(FieldTreeNode node) {
        node.setDisabled(Boolean.TRUE);
        if (node.getChildren() != null) {
            for (FieldTreeNode child : node.getChildren()) {
                disableFieldTreeNode(child);
            }
        }
    }

    private void setSceneObjFields(WarnCommonConditionReturnVo conditionReturnVo) {
        // When the "queryFields" cache entry is empty, the query fields on the result are left
        // unset. The same applies to calculated fields below.
        String queryFieldsStr = getPageCache().get("queryFields");
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            List<WarnQueryFieldBo> queryFieldBos = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
            WarnEntityEnumComboUtils.setQueryFieldEnumComboItems(queryFieldBos);
            // 排除掉id字段
            Iterator<WarnQueryFieldBo> iterator = queryFieldBos.iterator();
            while (iterator.hasNext()) {
                WarnQueryFieldBo queryFieldBo = iterator.next();
                String complexType = queryFieldBo.getComplexType();
                // 行政组织和历史基础资料按基础资料处理
                if (FieldComplexType.ADMIN_ORG.getValue().equals(complexType)
                        || FieldComplexType.HIS_BASE_DATA.getValue().equals(complexType)) {
                    queryFieldBo.setComplexType(FieldComplexType.BASE_DATA.getValue());
                }
                String fieldAlias = queryFieldBo.getFieldAlias();
                // A null or empty alias is kept here. This differs from initCustomControl, which
                // would throw on a null alias.
                if (HRStringUtils.isNotEmpty(fieldAlias) && fieldAlias.endsWith(".id")) {
                    iterator.remove();
                }
            }
            conditionReturnVo.setQueryFieldBos(queryFieldBos);
        }
        String calFieldsStr = getPageCache().get("calculateFields");
        if (HRStringUtils.isNotEmpty(calFieldsStr)) {
            List<WarnCalFieldBo> calFieldBos = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
            // Only calculated fields marked selected are offered to the common condition control.
            conditionReturnVo.setCalFieldBos(calFieldBos.stream().filter(e -> e.getSelected()).collect(Collectors.toList()));
        }
    }

}

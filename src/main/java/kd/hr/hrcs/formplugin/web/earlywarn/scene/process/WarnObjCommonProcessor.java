/*
 * Works out which query fields of a warning scene are selected, offered or referenced, so that
 * fields still in use can be locked or reported before they are removed. It reads JSON lists from
 * the page cache (join entities, query fields, field tree nodes, the current calculated condition
 * field) and values from the data model (data filter, common condition, relation entry rows). It
 * also queries the scene's warning schemes, their relation rows and message configurations. The
 * results are grouped by WarnSceneControlSceneEnum, and setFieldLock sends the union to the custom
 * control. setAllFieldsToCache must fill "allFieldTreeNodes" before getAllFieldsForCalFieldPage
 * can return anything.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene.process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.utils.WarnObjComUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneControlSceneEnum;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneFieldConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarningSceneConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.WarnSceneCommonEdit;

import org.apache.commons.lang3.StringUtils;

@ExcludeFromJacocoGeneratedReport
public class WarnObjCommonProcessor implements WarningSceneConstants, WarnSceneFieldConstants {

    /**
     * Key of the custom control that setFieldLock sends the locked alias list to.
     */
    public static final String CUSTOM_CONTROL = "customcontrolap";
    /**
     * Each constructor sets only one of the two plugins; getView, getModel and getPageCache use
     * plugin whenever it is non-null and otherwise fall back to basePlugin.
     */
    private WarnSceneCommonEdit plugin;
    private HRDataBaseEdit basePlugin;

    public WarnObjCommonProcessor(WarnSceneCommonEdit plugin) {
        this.plugin = plugin;
    }

    public WarnObjCommonProcessor(HRDataBaseEdit basePlugin) {
        this.basePlugin = basePlugin;
    }

    /**
     * An absent or empty "joinEntities" entry yields the immutable empty list, so callers must not
     * add to the result.
     */
    public List<WarnJoinEntityBo> getAllJoinEntity() {
        List<WarnJoinEntityBo> warnJoinEntityBos = Collections.emptyList();

        String entityStr = getView().getPageCache().get("joinEntities");
        if (HRStringUtils.isNotEmpty(entityStr)) {
            warnJoinEntityBos = JSON.parseArray(entityStr, WarnJoinEntityBo.class);
        }

        return warnJoinEntityBos;
    }

    /**
     * 获取选择的数据
     *
     * @param entityNodes
     * @return
     */
    public List<WarnQueryFieldBo> getSelectedQueryFields(Object entityNodes) {
        // A null tree means nothing was selected; the immutable empty list is returned.
        if (entityNodes == null) {
            return Collections.emptyList();
        }

        //获取字段设置界面设置的所有查询字段
        String queryFieldsStr = getView().getPageCache().get("originQueryFields");
        Map<String, WarnQueryFieldBo> queryFieldMap = Collections.emptyMap();
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            List<WarnQueryFieldBo> queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
            // Indexed by alias so that a selected node reuses the settings already configured for
            // that field; two cached fields with the same alias would make toMap throw
            // IllegalStateException.
            queryFieldMap = queryFields.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
        }

        //获取字段设置界面修改显示名称的字段的别名
        String changeNameAliasStr = getView().getPageCache().get("changeNameQueryFieldAlias");
        List<String> changeNameFieldAliasList = Lists.newArrayListWithExpectedSize(0);
        if (HRStringUtils.isNotEmpty(changeNameAliasStr)) {
            changeNameFieldAliasList = JSON.parseArray(changeNameAliasStr, String.class);
        }

        List<WarnQueryFieldBo> selectedQueryFields = Lists.newArrayListWithCapacity(10);
        // Serializing to JSON and parsing again turns whatever form the node object has into typed
        // FieldTreeNode instances.
        List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(SerializationUtils.toJsonString(entityNodes), FieldTreeNode.class);
        for (FieldTreeNode fieldTreeNode : fieldTreeNodes) {
            // A node counts only when it is both selected and marked as a field; selected entity
            // or group nodes are skipped.
            if (fieldTreeNode.getSelected() && fieldTreeNode.getField()) {
                // When a cached bo exists, its other settings are kept and only the attributes
                // below are overwritten from the tree. For example, a selected node "org.name"
                // whose alias is cached returns that same object, updated.
                WarnQueryFieldBo warnQueryFieldBo = queryFieldMap.get(fieldTreeNode.getFieldAlias());
                if (warnQueryFieldBo == null) {
                    warnQueryFieldBo = new WarnQueryFieldBo();
                }
                warnQueryFieldBo.setFieldName(fieldTreeNode.getName());
                // The field number is set to the alias, not to a separate number from the node.
                warnQueryFieldBo.setFieldNumber(fieldTreeNode.getFieldAlias());
                warnQueryFieldBo.setEntityNumber(fieldTreeNode.getEntityNumber());
                warnQueryFieldBo.setEntityName(fieldTreeNode.getEntityName());
                warnQueryFieldBo.setFieldAlias(fieldTreeNode.getFieldAlias());
                warnQueryFieldBo.setFieldPath(fieldTreeNode.getFieldPath());
                warnQueryFieldBo.setValueType(fieldTreeNode.getValueType());
                warnQueryFieldBo.setComplexType(fieldTreeNode.getComplexType());
                warnQueryFieldBo.setBaseDataNum(fieldTreeNode.getBaseDataNum());
                warnQueryFieldBo.setBaseDataIdType(fieldTreeNode.getBaseDataIdType());
                // The flag is only ever set to true here, never cleared, so a true value from the
                // cache is kept.
                if (changeNameFieldAliasList.contains(warnQueryFieldBo.getFieldAlias())) {
                    warnQueryFieldBo.setChangeShowName(true);
                }

                selectedQueryFields.add(warnQueryFieldBo);
            }
        }

        return selectedQueryFields;
    }

    /**
     * 获取所有字段，用于计算字段界面字段设置弹窗
     *
     * @param fieldNodes       初始传进来的选中的字段
     * @param entitiesStr      关联实体信息
     * @return
     */
    public List<Map<String, Object>> getAllFieldsForCalFieldPage(Object fieldNodes, String entitiesStr) {
        // Returns empty until setAllFieldsToCache has stored the flattened tree under this key.
        String allTreeNodeStr = getView().getPageCache().get("allFieldTreeNodes");
        if (allTreeNodeStr == null) {
            return Collections.emptyList();
        }

        List<String> selectedNodeAlias = Collections.emptyList();
        if (fieldNodes != null) {
            //获取所有已选择的字段
            List<FieldTreeNode> selectedNodes = JSON.parseArray(SerializationUtils.toJsonString(fieldNodes), FieldTreeNode.class);
            // These aliases are used only to fill the isSelected flag of each returned map.
            selectedNodeAlias = selectedNodes.stream().map(FieldTreeNode::getFieldAlias).collect(Collectors.toList());
        }
        List<String> coreEntities = Collections.emptyList();
        if (StringUtils.isNotEmpty(entitiesStr)) {
            List<WarnJoinEntityBo> joinEntities = JSON.parseArray(entitiesStr, WarnJoinEntityBo.class);
            // Only join entities flagged as core are kept. When entitiesStr is empty or no entity
            // is core, this list is empty and the filter below lets every entity through.
            coreEntities = joinEntities.stream().filter(bo -> bo.isCore()).map(JoinEntityCommonBo::getEntityNumber).collect(Collectors.toList());
        }

        List<Map<String, Object>> fields = Lists.newArrayListWithCapacity(10);
        List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(allTreeNodeStr, FieldTreeNode.class);
        for (FieldTreeNode fieldTreeNode : fieldTreeNodes) {
            //只展示核心实体下的字段
            if(CollectionUtils.isNotEmpty(coreEntities) && !coreEntities.contains(fieldTreeNode.getEntityNumber())){
                continue;
            }


            // Id paths are left out of the popup, so a path "org.id" is skipped while "org.name"
            // is kept.
            if (fieldTreeNode.getField() && !fieldTreeNode.getFieldPath().endsWith(".id")) {
                // The keys are fixed; baseDataNum and enumEntityNum are added only when non-empty,
                // so readers must allow them to be missing.
                Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(6);
                fieldMap.put("fieldName", fieldTreeNode.getName());
                fieldMap.put("fieldNumber", fieldTreeNode.getFieldAlias());
                fieldMap.put("valueType", fieldTreeNode.getValueType());
                if (HRStringUtils.isNotEmpty(fieldTreeNode.getBaseDataNum())) {
                    fieldMap.put("baseDataNum", fieldTreeNode.getBaseDataNum());
                }
                if (HRStringUtils.isNotEmpty(fieldTreeNode.getEnumEntityNum())) {
                    fieldMap.put("enumEntityNum", fieldTreeNode.getEnumEntityNum());
                }
                fieldMap.put("entityNumber", fieldTreeNode.getEntityNumber());
                fieldMap.put("isSelected", selectedNodeAlias.contains(fieldTreeNode.getFieldAlias()));
                fields.add(fieldMap);
            }
        }
        return fields;
    }

    /**
     * 获取所有计算字段
     *
     * @param calFields
     * @return
     */
    public List<WarnCalFieldBo> getAllCalculateFields(Object calFields) {
        // Null gives the immutable empty list; otherwise the value is converted to WarnCalFieldBo
        // through a JSON round trip.
        if (calFields == null) {
            return Collections.emptyList();
        }

        return JSON.parseArray(SerializationUtils.toJsonString(calFields), WarnCalFieldBo.class);
    }

    /**
     * 根据计算字段值获取所有的引用的字段的别名，包含计算字段引用和实体字段引用
     *
     * @param calFields
     * @return
     */
    public List<String> getAllRefFieldAliasByCalField(List<WarnCalFieldBo> calFields) {
        // Entity references ending in ".id" are dropped and deduplicated within each calculated
        // field only, so the same alias used by two calculated fields appears twice. Referenced
        // calculated fields are added by their field number with no ".id" filtering. Example: refs
        // {"x.id","x.name"} plus calculated ref "C" give ["x.name","C"].
        List<String> refFieldAliasList = Lists.newArrayListWithCapacity(10);
        calFields.forEach(field -> {
            refFieldAliasList.addAll(field.getRefEntityFields().stream().filter(fieldAlias -> !fieldAlias.endsWith(".id")).collect(Collectors.toSet()));
            for (WarnCalFieldBo refCalculateField : field.getRefCalculateFields()) {
                refFieldAliasList.add(refCalculateField.getFieldNumber());
            }
        });

        return refFieldAliasList;
    }

    /**
     * 获取通用条件中引用字段所有的字典
     *
     * @param commonConditionStr
     * @param fieldAlias
     * @return
     */
    public Set<String> getDelCommonConditionRefFieldAlias(String commonConditionStr, Set<String> fieldAlias) {
        // Only conditions whose source is "warnObject" are read, and their ruleValue is treated as
        // a field alias. It is kept only if it is among the candidate aliases passed in. An empty
        // condition string gives an empty set.
        List<WarnCommonConditionBo> conditionBos = Collections.emptyList();
        if (HRStringUtils.isNotEmpty(commonConditionStr)) {
            conditionBos = JSONArray.parseArray(commonConditionStr, WarnCommonConditionBo.class);
        }

        Set<String> refFieldAlias = Sets.newHashSetWithExpectedSize(16);
        for (WarnCommonConditionBo conditionBo : conditionBos) {
            String source = conditionBo.getSource();
            if ("warnObject".equals(source)) {
                String ruleValue = conditionBo.getRuleValue();
                if(HRStringUtils.isNotEmpty(ruleValue) && fieldAlias.contains(ruleValue)) {
                    refFieldAlias.add(ruleValue);
                }
            }
        }

        return refFieldAlias;
    }

    /**
     * 获取所有修改的控件场景例如数据授权过滤、获取人员范围、通用条件等引用的字段的别名
     *
     * @param schemeNames
     * @param fieldAlias
     * @return map key为数据授权权限点、获取人员范围、通用条件 value为引用的字段别名，去重
     */
    public Map<WarnSceneControlSceneEnum, Set<String>> getControlRefFieldAlias(Set<String> schemeNames, Set<String> fieldAlias, Set<WarnQueryFieldBo> delWarnQueryFieldBos) {
        // For the given candidate aliases, each map entry holds those that one control scene
        // references, and schemeNames is filled in place. DATA_FILTER and COMMON_CONDITION are
        // always present. RC_AD_FILTER appears only for a non-empty match, and RC_RELATION_SCHEME
        // only when the scene has schemes. The scheme-name loop must run after both the relation
        // query and the message lookup, because both can mark schemes as referencing.
        Map<WarnSceneControlSceneEnum, Set<String>> refFieldAliasMap = Maps.newHashMapWithExpectedSize(4);
        Set<String> dataFilterRefFieldAlias = Sets.newHashSetWithExpectedSize(16);
        String dataFilter = (String) getModel().getValue("datafilter");
        if (HRStringUtils.isNotEmpty(dataFilter)) {
            RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(dataFilter, RuleConditionInfo.class);
            // A candidate field is referenced by the data filter when its HR filter parameter
            // appears among these condition parameters.
            List<String> paramList = conditionInfo.getConditionList().stream().map(ConditionInfo::getParam).collect(Collectors.toList());

            dataFilterRefFieldAlias
              .addAll(delWarnQueryFieldBos
                .stream()
                .filter(field -> paramList.contains(field.getHRFilterParam()))
                .map(QueryFieldCommonBo::getFieldAlias)
                .collect(Collectors.toList()));
        }
        refFieldAliasMap.put(WarnSceneControlSceneEnum.DATA_FILTER, dataFilterRefFieldAlias);

        refFieldAliasMap.put(WarnSceneControlSceneEnum.COMMON_CONDITION, getDelCommonConditionRefFieldAlias((String) getModel().getValue("commoncondition"), fieldAlias));

        WarnCalFieldBo warnCalFieldBo = getCurrentCalField();
        // Candidates are intersected with the entity fields of the cached calculated condition
        // field; an empty intersection leaves RC_AD_FILTER out of the map.
        if (warnCalFieldBo != null && CollectionUtils.isNotEmpty(warnCalFieldBo.getRefEntityFields())) {
            Set<String> adFilterRefFieldAlias = fieldAlias.stream().filter(alias -> warnCalFieldBo.getRefEntityFields().contains(alias))
                    .collect(Collectors.toSet());
            if (!adFilterRefFieldAlias.isEmpty()) {
                refFieldAliasMap.put(WarnSceneControlSceneEnum.RC_AD_FILTER, adFilterRefFieldAlias);
            }
        }

        // The scene's primary key selects its warning schemes, which are collected as id to name.
        final Object scenePkValue = ((BaseModel) getModel()).getPKValue();
        Map<Long, String> schemeMap = Maps.newHashMapWithExpectedSize(16);
        DataSet dataSet = new HRBaseServiceHelper("hrcs_warnscheme")
          .queryDataSet("WarnObjCommonProcessor.getAllControlRefFieldAlias_query", "id,name",
            new QFilter[] {new QFilter("warnscene", "=", scenePkValue)});
        while(dataSet.hasNext()) {
            Row row = dataSet.next();
            schemeMap.put(row.getLong("id"), row.getString("name"));
        }
        // Closed only after every row has been read.
        dataSet.close();

        //获取人员范围
        Set<Long> schemeIds = schemeMap.keySet();
        Set<Long> refSchemeIds = Sets.newHashSetWithExpectedSize(schemeIds.size());
        // With no schemes, no relation query runs, because the IN list would be empty.
        if(null != schemeIds && schemeIds.size() > 0) {
            Set<String> fieldList = Sets.newHashSetWithExpectedSize(16);
            String sql = "select fid,fuser from t_hrcs_rcrelation where fid in (%s)";
            DataSet relationDataSet = DB.queryDataSet("WarnObjCommonProcessor.getRcRelation_query", new DBRoute("hmp"),
              String.format(sql, schemeIds.stream().map(String::valueOf).collect(Collectors.joining(","))));
            while(relationDataSet.hasNext()) {
                Row row = relationDataSet.next();
                String userAlias = row.getString("fuser");
                // Only relation rows whose user alias is a candidate mark their scheme as
                // referencing.
                if (fieldAlias.contains(userAlias)) {
                    fieldList.add(userAlias);
                    refSchemeIds.add(row.getLong("fid"));
                }
            }
            relationDataSet.close();
            refFieldAliasMap.put(WarnSceneControlSceneEnum.RC_RELATION_SCHEME, fieldList);
        }

        //获取通知模板
        refFieldAliasMap.put(WarnSceneControlSceneEnum.MSG_SCHEME, WarnObjComUtils.getDelMsgRefFieldAlias(schemeIds, refSchemeIds, fieldAlias));

        for (Map.Entry<Long, String> entryMap : schemeMap.entrySet()) {
            if (refSchemeIds.contains(entryMap.getKey())) {
                schemeNames.add(entryMap.getValue());
            }
        }

        // The relation entry rows of the loaded data entity are checked; rcuser values that are
        // candidates go to RC_RELATION_SCENE.
        DynamicObjectCollection detailEntry = getModel().getDataEntity(true).getDynamicObjectCollection("rcrelationentryentity");
        if (detailEntry != null) {
            //处理人员范围元数据重复数据
            Set<String> fieldList = Sets.newHashSetWithExpectedSize(16);
            fieldList.addAll(detailEntry.stream()
              .filter(e -> fieldAlias.contains(e.getString("rcuser")))
              .map(m -> m.getString("rcuser"))
              .collect(Collectors.toSet()));
            refFieldAliasMap.put(WarnSceneControlSceneEnum.RC_RELATION_SCENE, fieldList);
        }

        return refFieldAliasMap;
    }

    /**
     * 获取删除的通知模板
     * @param schemeIds
     * @param refSchemeIds
     * @param fieldAlias
     * @return
     */
    public Set<String> getDelMsgRefFieldAlias(Set<Long> schemeIds, Set<Long> refSchemeIds, Set<String> fieldAlias) {
        // 获取通知模板
        Set<String> result = Sets.newHashSetWithExpectedSize(16);
        StringBuilder sourceKey = new StringBuilder();
        // Message configurations are loaded by sourceid within the scheme ids. The four text
        // columns and sourceid are read by index 0 to 4, so the select list order must stay as
        // written.
        DataSet dataSet = new HRBaseServiceHelper("hrcs_warnmsgconf")
          .queryDataSet("WarnObjCommonProcessor.getMsgRefFieldAlias_query2",
            "msgtitle,msgmain,msgtabletitle,msgconclusion,sourceid",
            new QFilter[] {new QFilter("sourceid", "in", schemeIds)});
        while(dataSet.hasNext()) {
            Row row = dataSet.next();
            sourceKey.setLength(0);
            sourceKey.append(row.getString(0))
              .append(row.getString(1))
              .append(row.getString(2))
              .append(row.getString(3));
            // An alias counts as referenced when the combined text contains "[#alias]" or
            // "#alias". For example, alias "name" matches the text "Dear #name".
            Set<String> matches = fieldAlias.stream().filter(alias -> {
                String key = "[#" + alias + "]";
                String key2 = "#" + alias;
                return sourceKey.toString().contains(key) || sourceKey.toString().contains(key2);
            }).collect(Collectors.toSet());
            if (!matches.isEmpty()) {
                // Matched aliases are removed from the caller's set, which therefore shrinks, so
                // each alias is attributed to one configuration only. The configuration's sourceid
                // is added to the caller's refSchemeIds.
                fieldAlias.removeAll(matches);
                result.addAll(matches);
                refSchemeIds.add(row.getLong(4)) ;
            }
        }
        dataSet.close();
        return result;
    }

    /**
     * 获取所有控件场景例如数据授权过滤、获取人员范围、通用条件等引用的字段的别名
     *
     * @param schemeNames
     * @return map key为数据授权权限点、获取人员范围、通用条件 value为引用的字段别名，需去重
     */
    public Map<WarnSceneControlSceneEnum, Set<String>> getAllControlRefFieldAlias(Set<String> schemeNames) {
        // Unlike getControlRefFieldAlias, which checks a set of candidates, this collects every
        // alias that each control scene references, with no candidate set; setFieldLock builds the
        // locked list from it. schemeNames is filled in place with the names of schemes that have
        // relation rows or message references.
        Map<WarnSceneControlSceneEnum, Set<String>> refFieldAliasMap = Maps.newHashMapWithExpectedSize(4);

        Set<String> dataFilterRefFieldAlias = Sets.newHashSetWithExpectedSize(16);
        String dataFilter = (String) getModel().getValue("datafilter");
        if (HRStringUtils.isNotEmpty(dataFilter)) {
            RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(dataFilter, RuleConditionInfo.class);
            List<String> paramList = conditionInfo.getConditionList().stream().map(ConditionInfo::getParam).collect(Collectors.toList());
            // 1. 获取字段设置界面设置的所有查询字段
            String queryFieldsStr = getView().getPageCache().get("queryFields");
            if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
                List<WarnQueryFieldBo> queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
                dataFilterRefFieldAlias.addAll(queryFields.stream()
                        .filter(field -> paramList.contains(field.getHRFilterParam()))
                        .map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toList()));
            }

            // 2. 获取对象字段模板
            String queryObjTplFieldsStr = getView().getPageCache().get("queryObjTplFields");
            if(HRStringUtils.isNotEmpty(queryObjTplFieldsStr)) {
                List<WarnQueryFieldBo> queryObjTplFields = JSON.parseArray(queryObjTplFieldsStr, WarnQueryFieldBo.class);
                dataFilterRefFieldAlias.addAll(queryObjTplFields.stream()
                  .filter(field -> paramList.contains(field.getHRFilterParam()))
                  .map(QueryFieldCommonBo::getFieldAlias)
                  .collect(Collectors.toList()));
            }
        }
        refFieldAliasMap.put(WarnSceneControlSceneEnum.DATA_FILTER, dataFilterRefFieldAlias);

        //通用条件
        refFieldAliasMap.put(WarnSceneControlSceneEnum.COMMON_CONDITION, getCommonConditionRefFieldAlias((String) getModel().getValue("commoncondition")));

        WarnCalFieldBo adCondition = getCurrentCalField();
        // RC_AD_FILTER is present whenever a calculated field is cached. It holds both its entity
        // references, including ".id" paths here, and the field numbers of the calculated fields
        // it references.
        if (adCondition != null) {
            Set<String> adRefAlias = Sets.newHashSetWithExpectedSize(16);
            adRefAlias.addAll(adCondition.getRefEntityFields());
            List<WarnCalFieldBo> refCalculateFields = adCondition.getRefCalculateFields();
            adRefAlias.addAll(refCalculateFields.stream().map(WarnCalFieldBo::getFieldNumber).collect(Collectors.toSet()));

            refFieldAliasMap.put(WarnSceneControlSceneEnum.RC_AD_FILTER, adRefAlias);
        }

        Object scenePkValue = ((BaseModel) getModel()).getPKValue();

        Map<Long, String> schemeMap = Maps.newHashMapWithExpectedSize(16);
        // An unsaved scene, with a null or non-positive key, skips the scheme query; schemeIds
        // then stays empty and RC_RELATION_SCHEME is left out. The cast requires the key to be a
        // Long.
        if (scenePkValue != null && (long) scenePkValue > 0) {
            DataSet dataSet = new HRBaseServiceHelper("hrcs_warnscheme")
              .queryDataSet("WarnObjCommonProcessor.getAllControlRefFieldAlias_query", "id,name",
                new QFilter[] {new QFilter("warnscene", "=", scenePkValue)});
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                schemeMap.put(row.getLong("id"), row.getString("name"));
            }
            dataSet.close();
        }

        Set<Long> schemeIds = schemeMap.keySet();
        Set<Long> refSchemeIds = Sets.newHashSetWithExpectedSize(schemeIds.size());
        if(null != schemeIds && schemeIds.size() > 0) {
            Set<String> fieldList = Sets.newHashSetWithExpectedSize(16);
            String sql = "select fid,fuser from t_hrcs_rcrelation where fid in (%s)";
            DataSet relationDataSet = DB.queryDataSet("WarnObjCommonProcessor.getRcRelation_query", new DBRoute("hmp"),
              String.format(sql, schemeIds.stream().map(String::valueOf).collect(Collectors.joining(","))));
            while(relationDataSet.hasNext()) {
                Row row = relationDataSet.next();
                // Here every relation row counts: each user alias is collected and each scheme id
                // is marked as referencing.
                fieldList.add(row.getString("fuser"));
                refSchemeIds.add(row.getLong("fid"));
            }
            relationDataSet.close();
            refFieldAliasMap.put(WarnSceneControlSceneEnum.RC_RELATION_SCHEME, fieldList);
        }

        //获取通知模板
        refFieldAliasMap.put(WarnSceneControlSceneEnum.MSG_SCHEME, getMsgRefFieldAlias(schemeIds, refSchemeIds));

        for (Map.Entry<Long, String> entryMap : schemeMap.entrySet()) {
            if (refSchemeIds.contains(entryMap.getKey())) {
                schemeNames.add(entryMap.getValue());
            }
        }

        DynamicObjectCollection detailEntry = getModel().getDataEntity(true).getDynamicObjectCollection("rcrelationentryentity");
        if (detailEntry != null) {
            Set<String> fieldList = Sets.newHashSetWithExpectedSize(16);
            // Every rcuser in the relation entry rows is treated as referenced, with no candidate
            // filter.
            fieldList.addAll(detailEntry.stream().map(m -> m.getString("rcuser")).collect(Collectors.toSet()));
            refFieldAliasMap.put(WarnSceneControlSceneEnum.RC_RELATION_SCENE, fieldList);
        }

        return refFieldAliasMap;
    }

    public Set<String> getMsgRefFieldAlias(Set<Long> schemeIds, Set<Long> refSchemeIds) {
        // 获取通知模板
        String queryFieldsStr = getPageCache().get("queryFields");
        if(!HRStringUtils.isEmpty(queryFieldsStr)) {
            List<WarnQueryFieldBo> warnQueryFieldBos = JSON.parseArray(queryFieldsStr,WarnQueryFieldBo.class);
            Set<String> fieldAlias = warnQueryFieldBos.stream().map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toSet());
            return WarnObjComUtils.getDelMsgRefFieldAlias(schemeIds, refSchemeIds, fieldAlias);
        }
        return Collections.EMPTY_SET;
    }

    /**
     * 获取通用条件引用字典
     *
     * @param commonConditionStr
     * @return
     */
    public Set<String> getCommonConditionRefFieldAlias(String commonConditionStr) {
        // Same reading as getDelCommonConditionRefFieldAlias, but every "warnObject" ruleValue is
        // kept, with no candidate filter.
        List<WarnCommonConditionBo> conditionBos = Collections.emptyList();
        if (HRStringUtils.isNotEmpty(commonConditionStr)) {
            conditionBos = JSONArray.parseArray(commonConditionStr, WarnCommonConditionBo.class);
        }

        Set<String> refFieldAlias = Sets.newHashSetWithExpectedSize(16);
        for (WarnCommonConditionBo conditionBo : conditionBos) {
            String source = conditionBo.getSource();
            if ("warnObject".equals(source)) {
                String ruleValue = conditionBo.getRuleValue();
                if(HRStringUtils.isNotEmpty(ruleValue)) {
                    refFieldAlias.add(ruleValue);
                }
            }
        }

        return refFieldAlias;
    }

    /**
     * 将对象所有字段缓存至页面缓存中
     *
     * @param entityAllFields
     */
    public void setAllFieldsToCache(List<FieldTreeNode> entityAllFields) {
        // New nodes are appended to any cached list without checking for aliases already present,
        // so caching the same entity twice stores its nodes twice.
        String allFieldTreeNodesStr = getView().getPageCache().get("allFieldTreeNodes");
        if (HRStringUtils.isNotEmpty(allFieldTreeNodesStr)) {
            List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(allFieldTreeNodesStr, FieldTreeNode.class);
            entityAllFields.forEach(field -> this.addFieldTreeNode(field, fieldTreeNodes));
            getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(fieldTreeNodes));
        } else {
            List<FieldTreeNode> allFieldTreeNodes = Lists.newArrayListWithCapacity(10);
            entityAllFields.forEach(field -> this.addFieldTreeNode(field, allFieldTreeNodes));
            getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(allFieldTreeNodes));
        }
    }

    /**
     * 递归遍历引用字段树，并将所有字段添加至缓存中allFieldTreeNodes
     *
     * @param node
     * @param allFieldTreeNodes
     */
    private void addFieldTreeNode(FieldTreeNode node, List<FieldTreeNode> allFieldTreeNodes) {
        // Only field nodes are stored, but recursion goes into the children of every node, so
        // fields nested under entity nodes are still reached. A stored node is serialized together
        // with its own children.
        if (node.getField()) {
            allFieldTreeNodes.add(node);
        }

        if (node.getChildren() != null) {
            for (FieldTreeNode child : node.getChildren()) {
                this.addFieldTreeNode(child, allFieldTreeNodes);
            }
        }
    }

    /**
     * 获取所有被引用锁定的字段
     */
    public void setFieldLock() {
        // The locked set is the union of all scenes except SCENE_DATA_FILTER and DATA_FILTER, so
        // fields used only by the data filter stay unlocked. The scheme names set passed in is
        // discarded.
        Set<String> refFieldAlias = Sets.newHashSetWithExpectedSize(16);
        Map<WarnSceneControlSceneEnum, Set<String>> allControlRefFieldAlias = getAllControlRefFieldAlias(Sets.newHashSetWithExpectedSize(16));
        for (Map.Entry<WarnSceneControlSceneEnum, Set<String>> entry : allControlRefFieldAlias.entrySet()) {
            Set<String> value = entry.getValue();
            if (value != null && WarnSceneControlSceneEnum.SCENE_DATA_FILTER != entry.getKey()
                    && WarnSceneControlSceneEnum.DATA_FILTER != entry.getKey()) {
                refFieldAlias.addAll(value);
            }
        }

        // The custom control receives a method name and the alias list as its data.
        CustomControl customcontrol = this.getView().getControl(CUSTOM_CONTROL);
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "updateFilterFieldAliasList");
        dataMap.put("filterFieldAliasList", refFieldAlias);
        // The timestamp makes each payload distinct even when the alias list is unchanged.
        dataMap.put("time", System.currentTimeMillis());
        customcontrol.setData(dataMap);
    }

    public IFormView getView() {
        if (plugin == null) {
            // The base plugin supplies the view when no scene plugin is set.
            return basePlugin.getView();
        }
        return plugin.getView();
    }

    public IDataModel getModel() {
        if (plugin == null) {
            // The model is taken from the base plugin's view when no scene plugin is set.
            return basePlugin.getView().getModel();
        }
        return plugin.getView().getModel();
    }

    public IPageCache getPageCache() {
        if (plugin == null) {
            // The page cache is taken from the base plugin when no scene plugin is set.
            return basePlugin.getPageCache();
        }
        return plugin.getPageCache();
    }

    public WarnSceneCommonEdit getPlugin() {
        return plugin;
    }

    /**
     * Setting a non-null plugin switches all three accessors to it, even when the processor was
     * built with the base plugin.
     */
    public void setPlugin(WarnSceneCommonEdit plugin) {
        this.plugin = plugin;
    }

    /**
     * 获取已设置的计算字段
     *
     * @return
     */
    private WarnCalFieldBo getCurrentCalField() {
        // A missing or empty entry returns null, so callers must check for null before reading
        // references.
        String currentCalFieldStr = getPageCache().get("CACHE_CURRENT_AD_CONDITION_FIELD");
        if (HRStringUtils.isEmpty(currentCalFieldStr)) {
            return null;
        }
        return SerializationUtils.fromJsonString(currentCalFieldStr, WarnCalFieldBo.class);
    }
}

/*
 * Gathers shared page-cache and model helpers for the warning-category parsing pages, working
 * through whichever HRDataBaseEdit plugin it wraps. Each method reads JSON from that plugin's page
 * cache, including join entities, original and current query fields, renamed aliases, the current
 * combined condition and the flattened field list. getAllControlRefFieldAlias gathers, per scene,
 * the field aliases referenced by the data filter, the current combined condition, scene controls
 * and scheme controls. setFieldLock merges those aliases and pushes them to the custom control.
 * The wrapped plugin must have a live view before any method runs.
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

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.utils.WarnObjComUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnObjTplConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneControlSceneEnum;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * @desc :预警分类解析页面通用方法
 */
public class WarnObjTplCommonProcessor implements WarnObjTplConstants {

    /**
     * The owning form plugin; the view, model and page cache are all reached through it, so it
     * must be set before any other call.
     */
    private HRDataBaseEdit basePlugin;

    /**
     * Key of the custom control on the form that receives the locked field alias list from
     * setFieldLock.
     */
    public static final String CUSTOM_CONTROL="customcontrolap";


    public WarnObjTplCommonProcessor(HRDataBaseEdit basePlugin) {
        this.basePlugin = basePlugin;
    }


    /**
     * @desc :获取当前所有关联实体
     */
    public List<WarnJoinEntityBo> getAllJoinEntity() {
        // Callers get an immutable empty list when the cache holds nothing, so they must not add
        // to the result.
        List<WarnJoinEntityBo> warnJoinEntityBos = Collections.emptyList();
        String entityStr=this.getView().getPageCache().get("joinEntities");
        if (HRStringUtils.isNotEmpty(entityStr)){
            warnJoinEntityBos=JSON.parseArray(entityStr,WarnJoinEntityBo.class);
        }
        return warnJoinEntityBos;
    }



    /**
     * 获取字段选取后的查询字段
     *  @param entityNodes 字段树
     *  @return 查询字段
     */
    public List<WarnQueryFieldBo> getSelectedQueryFields(Object entityNodes) {
        // A null tree yields an immutable empty list.
        if (entityNodes==null){
            return Collections.emptyList();
        }
        //原始查询字段
        String queryFieldsStr=this.getView().getPageCache().get("originQueryFields");
        Map<String,WarnQueryFieldBo> queryFieldMap=Collections.emptyMap();
        if (HRStringUtils.isNotEmpty(queryFieldsStr)){
            List<WarnQueryFieldBo> warnQueryFieldBos=JSON.parseArray(queryFieldsStr,WarnQueryFieldBo.class);
            // toMap throws IllegalStateException if two original query fields share an alias.
            // Looking up by alias keeps settings already stored on a field that is selected again.
            queryFieldMap=warnQueryFieldBos.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias,field->field));
        }

        String changeNameAliasStr=this.getView().getPageCache().get("changeNameQueryFieldAlias");
        List<String> changeNameFieldAliasList=Lists.newArrayListWithExpectedSize(0);
        if (HRStringUtils.isNotEmpty(changeNameAliasStr)){
            changeNameFieldAliasList=JSON.parseArray(changeNameAliasStr,String.class);
        }

        List<WarnQueryFieldBo> selectedQueryFields = Lists.newArrayListWithCapacity(10);
        // The nodes are re-serialized and parsed as a flat list; only these top-level nodes are
        // examined, and their children are not walked.
        List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(SerializationUtils.toJsonString(entityNodes), FieldTreeNode.class);
        for (FieldTreeNode fieldTreeNode :fieldTreeNodes) {
            // A node counts only when it is both selected and a real field rather than a grouping
            // node.
            if (fieldTreeNode.getSelected() && fieldTreeNode.getField()) {
                // A field with no original record starts blank; either way, its tree-derived
                // properties below overwrite the old ones.
                WarnQueryFieldBo warnQueryFieldBo = queryFieldMap.get(fieldTreeNode.getFieldAlias());
                if (warnQueryFieldBo == null){
                    warnQueryFieldBo = new WarnQueryFieldBo();
                }
                warnQueryFieldBo.setFieldName(fieldTreeNode.getName());
                warnQueryFieldBo.setFieldNumber(fieldTreeNode.getFieldAlias());
                warnQueryFieldBo.setEntityNumber(fieldTreeNode.getEntityNumber());
                warnQueryFieldBo.setEntityName(fieldTreeNode.getEntityName());
                warnQueryFieldBo.setFieldAlias(fieldTreeNode.getFieldAlias());
                warnQueryFieldBo.setFieldPath(fieldTreeNode.getFieldPath());
                warnQueryFieldBo.setValueType(fieldTreeNode.getValueType());
                warnQueryFieldBo.setComplexType(fieldTreeNode.getComplexType());
                warnQueryFieldBo.setBaseDataNum(fieldTreeNode.getBaseDataNum());
                warnQueryFieldBo.setBaseDataIdType(fieldTreeNode.getBaseDataIdType());
                // Fields whose alias was recorded as renamed keep the changed-show-name flag.
                if (changeNameFieldAliasList.contains(warnQueryFieldBo.getFieldAlias())){
                    warnQueryFieldBo.setChangeShowName(true);
                }
                selectedQueryFields.add(warnQueryFieldBo);
            }
        }
        return selectedQueryFields;
    }

    /**
     * 获取计算字段引用的字段
     * @param calFields 计算字段字段
     * @return 字段别名
     */
    public List<String> getAllRefFieldAliasByCalField(List<WarnCalFieldBo> calFields){
        List<String> refFieldAliasList = Lists.newArrayListWithCapacity(10);
        calFields.forEach(field->{
            // Aliases ending in ".id" are dropped. Entity aliases are deduplicated within one
            // calculated field but not across fields. For example, refEntityFields
            // ["a.name","a.id"] plus one referenced calculated field "cal1" give
            // ["a.name","cal1"].
            refFieldAliasList.addAll(field.getRefEntityFields().stream().filter(fieldAlias->!fieldAlias.endsWith(".id")).collect(Collectors.toSet()));
            for(WarnCalFieldBo refCalculateField:field.getRefCalculateFields()){
                refFieldAliasList.add(refCalculateField.getFieldNumber());
            }
        });
        return refFieldAliasList;
    }

    /**
     * 获取所有控制引用的字段
     *  @return Map<场景枚举, 字段别名Set>
     */
    public Map<WarnSceneControlSceneEnum, Set<String>> getAllControlRefFieldAlias(Set<String> schemeNames){
        // The map is keyed by control scene, with each value holding the aliases that scene
        // references.
        Map<WarnSceneControlSceneEnum, Set<String>> refFieldAliasMap = Maps.newHashMapWithExpectedSize(4);
        Set<String> dataFilterRefFieldAlias = Sets.newHashSetWithExpectedSize(16);
        List<WarnQueryFieldBo> queryFields=Collections.emptyList();
        String queryFieldsStr=this.getView().getPageCache().get("queryFields");
        // Without cached query fields the map comes back empty, and the scene and scheme services
        // are not consulted.
        if (HRStringUtils.isNotEmpty(queryFieldsStr)){
            queryFields=JSON.parseArray(queryFieldsStr,WarnQueryFieldBo.class);
            //获得数据过滤中引用的字段
            String dataFilter = (String) this.getModel().getValue("datafilter");
            if (HRStringUtils.isNotEmpty(dataFilter)){
                // The data filter is the model's "datafilter" value, resolved against the current
                // query fields.
                dataFilterRefFieldAlias = WarnObjComUtils.getDataFilterRefFieldAlias(dataFilter,queryFields);
            }
            refFieldAliasMap.put(WarnSceneControlSceneEnum.DATA_FILTER,dataFilterRefFieldAlias);

            //当前组合条件字段
            WarnCalFieldBo adCondition=getCurrentCalField();
            // The RC_AD_FILTER entry appears only while a combined condition is being edited, that
            // is, when it is cached.
            if(adCondition!=null){
                //取得当前组合字段分类条件的过滤引用字段
                Set<String> adRefAlias = Sets.newHashSetWithExpectedSize(16);
                adRefAlias.addAll(adCondition.getRefEntityFields());
                List<WarnCalFieldBo> refCalculateFields = adCondition.getRefCalculateFields();
                adRefAlias.addAll(refCalculateFields.stream().map(WarnCalFieldBo::getFieldNumber).collect(Collectors.toSet()));
                refFieldAliasMap.put(WarnSceneControlSceneEnum.RC_AD_FILTER,adRefAlias);
            }

            WarnObjTplService warnObjTplService = WarnObjTplService.getInstance();
            //所有场景数据Id
            Set<Long> sceneIds = Sets.newHashSetWithExpectedSize(16);
            // The set of all current query field aliases that is handed to both services.
            Set<String> fieldAlias = queryFields.stream().map(field -> field.getFieldAlias())
                    .collect(Collectors.toSet());

            Long warnObjTplId = (Long) this.getModel().getValue("id");
            //获得场景控制引用字段
            warnObjTplService.getWarnSceneFields(warnObjTplId,schemeNames,fieldAlias,
                    queryFields,refFieldAliasMap, sceneIds);
            //获得方案控制引用字段
            warnObjTplService.getWarnSchemeFields(fieldAlias, refFieldAliasMap, sceneIds);

        }

        return refFieldAliasMap;
    }

    /**
     * 保存所有字段到缓存
     *  @param entityAllFields 实体所有字段
     */
    public void setAllFieldsToCache(List<FieldTreeNode> entityAllFields){
        // When a flattened list already exists, new fields are appended to it instead of replacing
        // it, so repeated calls can add duplicate nodes.
        String allFieldTreeNodesStr=this.getView().getPageCache().get("allFieldTreeNodes");
        if (HRStringUtils.isNotEmpty(allFieldTreeNodesStr)){
            List<FieldTreeNode> fieldTreeNodes=JSON.parseArray(allFieldTreeNodesStr,FieldTreeNode.class);
            entityAllFields.forEach(field->addFieldTreeNode(field,fieldTreeNodes));
            this.getView().getPageCache().put("allFieldTreeNodes",SerializationUtils.toJsonString(fieldTreeNodes));
        }else{
            List<FieldTreeNode> allFieldTreeNodes = Lists.newArrayListWithCapacity(10);
            //字段树字段保存到缓存中
            entityAllFields.forEach(field->addFieldTreeNode(field,allFieldTreeNodes));
            this.getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(allFieldTreeNodes));
        }
    }


    /**
     * Walks the tree depth-first and adds every field node, at any depth, to the flat list.
     * Grouping nodes are skipped, but their children are still visited.
     */
    private void addFieldTreeNode(FieldTreeNode node,List<FieldTreeNode> allFieldTreeNodes) {
        if(node.getField()){
            allFieldTreeNodes.add(node);
        }
        if (node.getChildren() != null) {
            for (FieldTreeNode child : node.getChildren()) {
                addFieldTreeNode(child,allFieldTreeNodes);
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    public void setFieldLock(List<WarnSceneControlSceneEnum> ignoreEnum){
        // The scheme names passed below start empty, so scenes are looked up without any scheme
        // filter.
        Set<String> refFieldAlias = Sets.newHashSetWithExpectedSize(16);
        Map<WarnSceneControlSceneEnum, Set<String>> allControlRefFieldAlias=this.getAllControlRefFieldAlias(
                Sets.newHashSetWithExpectedSize(16));
        for (Map.Entry<WarnSceneControlSceneEnum, Set<String>> entry : allControlRefFieldAlias.entrySet()) {
            Set<String> value = entry.getValue();
            // Scenes listed in ignoreEnum are left out of the lock. If ignoreEnum is null, nothing
            // is added and an empty alias list is sent.
            if (value!=null && ignoreEnum != null && !ignoreEnum.contains(entry.getKey())) {
                refFieldAlias.addAll(value);
            }
        }
        // The form must have a CustomControl under this key.
        CustomControl customcontrol = this.getView().getControl(CUSTOM_CONTROL);
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "updateFilterFieldAliasList");
        dataMap.put("filterFieldAliasList", refFieldAlias);

        // The current time makes each payload differ from the previous one, even when the alias
        // set is unchanged.
        dataMap.put("time", System.currentTimeMillis());
        customcontrol.setData(dataMap);
    }


    @ExcludeFromJacocoGeneratedReport
    private WarnCalFieldBo getCurrentCalField(){
        // The combined condition being edited is cached under this key as JSON.
        String currentCalFieldStr=this.getPageCache().get("CACHE_CURRENT_AD_CONDITION_FIELD");
        if (HRStringUtils.isEmpty(currentCalFieldStr)){
            return null;
        }
        return SerializationUtils.fromJsonString(currentCalFieldStr,WarnCalFieldBo.class);
    }

    public IFormView getView() {
        return basePlugin.getView();
    }


    public IDataModel getModel(){
        // The model is reached through the wrapped plugin's view.
        return basePlugin.getView().getModel();
    }

    @ExcludeFromJacocoGeneratedReport
    public IPageCache getPageCache(){
        return basePlugin.getPageCache();
    }


    public HRDataBaseEdit getPlugin() {
        return basePlugin;
    }

    public void setPlugin(HRDataBaseEdit plugin) {
        // Replacing the plugin redirects every later view, model and cache access to the new
        // plugin's page.
        this.basePlugin = plugin;
    }
}

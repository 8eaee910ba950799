/*
 * Drives the entity canvas of a warning scene form: it loads the bound warning object template's
 * entities, relations, query fields and calculated fields, then edits that set as the user drags
 * in, deletes or relinks entities. Each result goes to the custom control "customcontrolap" as a
 * map whose "method" key tells the front end what changed. All working state lives in the view's
 * page cache as JSON, under keys such as "joinEntities", "entityRelations", "allFieldTreeNodes"
 * and "calculateFields", so every handler reloads what it needs and writes it back. Entities form
 * a tree of "!"-separated long numbers rooted at "0". Deletion is split in two: delEntity caches
 * "deleteEntityInfo" and "delRefCalculateFieldNums", and deleteEntityCustomEvent depends on both.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene.process;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneControlSceneEnum;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;
import kd.hr.hrcs.common.util.earlywarn.WarningCommonUtils;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.WarnSceneCommonEdit;

import org.apache.commons.lang3.StringUtils;

/**
 * 实体拖拽操作业务处理器
 *
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjEntityProcessor extends WarnObjCommonProcessor {

    /**
     * Offset added to the last long-number segment when rebuildLongNumber or buildLongNumber
     * renumbers an entity, so a segment of 1 becomes 101.
     */
    private static final int INDEX_START = 100;

    /**
     * Passes the owning scene form plugin to the base processor; the confirm and close callbacks
     * in this class are registered against the plugin returned by getPlugin.
     */
    public WarnObjEntityProcessor(WarnSceneCommonEdit plugin) {
        super(plugin);
    }

    /**
     * 重新加载实体
     */
    public void resetCustomControl() {
        // Rebuilds the whole canvas from the scene's "warnobjtpl" reference. With no template,
        // every scene cache is dropped and the control is not updated. Otherwise the template's
        // entities, query fields and relations are loaded and long numbers are shifted by
        // INDEX_START. Relations are attached to their entities and the template and scene field
        // caches are reset. The field tree is then built and trimmed, and assembleData produces
        // the "reset" payload.
        DynamicObject sceneDy = this.getModel().getDataEntity();
        DynamicObject objTplDy = sceneDy.getDynamicObject("warnobjtpl");
        // 处理没有关联预警对象模版的情况
        if (objTplDy == null) {
            getView().getPageCache().remove("joinEntities");
            getView().getPageCache().remove("queryFields");
            getView().getPageCache().remove("originQueryFields");
            getView().getPageCache().remove("entityRelations");
            getView().getPageCache().remove("calculateFields");
            getView().getPageCache().remove("warnObjRefByScheme");
            getView().getPageCache().remove("allQueryFields");
        } else {
            WarnObjTplService warnObjTplService = WarnObjTplService.getInstance();
            List<WarnJoinEntityBo> joinEntities = warnObjTplService.queryAndAssembleJoinEntities(objTplDy.getLong("id"), true);
            List<WarnQueryFieldBo> queryFields = warnObjTplService.queryAndAssembleQueryFields(objTplDy.getLong("id"), true);
            List<WarnEntityRelationBo> entityRelations = warnObjTplService.queryAndAssembleEntityRelations(objTplDy.getLong("id"), true);
            // Aliases of the template's core entities; relations and top-level field-tree nodes
            // are tested against this list, so entities added in the scene escape the
            // template-only handling.
            List<String> objTplEntityAliases = joinEntities.stream().filter(e -> e.isCore()).map(e -> e.getEntityAlias()).collect(Collectors.toList());
            //1、重新生成long_number
            rebuildLongNumber(null,null,joinEntities);

            // Collects every entity field referenced by a template calculated field; it is filled
            // from the calculated fields below and handed to the tree pruning step.
            Set<String> refFieldKeys = Sets.newHashSetWithExpectedSize(16);
            // 把实体关系设置到对应的实体上
            for (WarnEntityRelationBo entityRelation : entityRelations) {
                //关联实体不是模板核心实体时，去掉关系的来源信息
                if (!objTplEntityAliases.contains(entityRelation.getJoinEntityAlias())){
                    // Clearing the source matters because clickRelevance opens a relation
                    // read-only when its source is "warnobjtpl"; relations to non-core entities
                    // therefore stay editable.
                    entityRelation.setSource(null);
                    entityRelation.setSourceId(null);
                }
                // The same relation object is attached to the first entity with a matching alias,
                // so the join-type reset in the next loop also shows on that entity when it is
                // serialized.
                joinEntities.stream()
                        .filter(entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityRelation.getJoinEntityAlias()))
                        .findAny()
                        .ifPresent(entityBo -> entityBo.setEntityRelation(entityRelation));
            }

            //预警场景不支持“包含全部数据的关联类型，关联类型改回无
            for (WarnEntityRelationBo entityRelation : entityRelations) {
                // clickRelevance also passes hideJoinType "right", so the relation dialog does not
                // offer this join type again.
                if (HRStringUtils.equals(entityRelation.getJoinType(), "RightJoin")){
                    entityRelation.setJoinType(null);
                }
            }

            // Both lists are serialized only after the two loops, so the cache holds the shifted
            // long numbers, the cleared sources and the reset join types.
            getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
            getView().getPageCache().put("entityRelations", SerializationUtils.toJsonString(entityRelations));

            // 处理预警模板的计算字段
            WarnCalcFieldService expFieldService = WarnCalcFieldService.getInstance();
            // Template calculated fields are loaded with the flag false and type "warnfield"; the
            // entity fields they reference feed refFieldKeys for the pruning below.
            List<WarnCalFieldBo> calculateFields = expFieldService.loadAllFieldCalFieldsBySourceIdForScene(objTplDy.getLong("id"), false, "warnfield");
            calculateFields.stream().forEach(field -> refFieldKeys.addAll(field.getRefEntityFields()));
            // 预警模板的字段缓存，为了实时更新树需要
            getView().getPageCache().put("calculateObjTplFields", SerializationUtils.toJsonString(calculateFields));
            // validateDelEntity reads "queryObjTplFields" back and adds these template fields to
            // the fields it checks for references before a deletion.
            getView().getPageCache().put("queryObjTplFields", SerializationUtils.toJsonString(queryFields));
            // 清空场景的字段
            getView().getPageCache().remove("allFieldTreeNodes");
            // Scene-level field caches are dropped so later handlers start from the template
            // alone; setAllFieldsToCache is given the rebuilt tree further down.
            getView().getPageCache().remove("allQueryFields");
            getView().getPageCache().remove("queryFields");
            getView().getPageCache().remove("originQueryFields");
            getView().getPageCache().remove("calculateFields");

            FieldDefineService service = new FieldDefineService();
            // Complex types and the HR person query are both switched on here, whereas
            // addEntityFields enables only the person query for a dropped entity.
            service.setSetComplexType(true);
            service.setShowHRPersonQuery(true);
            // Builds the field tree for all joined entities from their common-BO forms, including
            // the template's query fields.
            List<FieldTreeNode> entityAllFields = service.getEntityAllFields(WarnComplexObjTransferUtil.transferJoinEntityBos(joinEntities), WarnComplexObjTransferUtil.transferQueryFieldBos(queryFields), null);
            // Collectors.toMap throws IllegalStateException on a repeated alias and
            // NullPointerException on a null value, so template query fields need unique aliases
            // and non-null entity numbers and names.
            Map<String,String> fieldMap=queryFields.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, QueryFieldCommonBo::getEntityNumber));
            Map<String,LocaleString> fieldNameMap=queryFields.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, QueryFieldCommonBo::getFieldName));
            //剔除已经删除的字段的字段树节点和节点下面的父节点
            entityAllFields.forEach(e->{
                // Only the trees of template core entities are pruned and renamed; trees of other
                // entities stay as the service built them.
                if (objTplEntityAliases.contains(e.getNumber())){
                    WarningCommonUtils.deleteFieldTreeNode(e,fieldMap,refFieldKeys,true);
                    WarningCommonUtils.changeFieldTreeNodeName(e,fieldNameMap);
                }
            });
            //过滤后重新给数据进行判断是否选中
            entityAllFields.forEach(WarningCommonUtils::updateParentNodeSelect);

            // Passes the pruned tree to the base processor's cache before the payload is built.
            setAllFieldsToCache(entityAllFields);

            // assembleData also settles the page status and disables every node in view mode, so
            // it must receive the final, pruned tree.
            Map<String, Object> dataMap = assembleData(joinEntities, entityRelations, entityAllFields, calculateFields);
            CustomControl customcontrol = this.getView().getControl("customcontrolap");
            customcontrol.setData(dataMap);
        }
    }

    /**
     * 重新构建long_number
     */
    private void rebuildLongNumber(WarnJoinEntityBo parent, String newParentLongNumber,List<WarnJoinEntityBo> joinEntities){
        // Shifts the last segment of non-core entities by INDEX_START, walking down from each core
        // entity. With a null parent, only core entities act: one non-core entity whose parent
        // long number is the core's own is renumbered, for example "0!1" becomes "0!101". With a
        // parent, each non-core child matching the parent's still-old long number gets
        // newParentLongNumber plus its shifted index, so "0!1!2" under the new "0!101" becomes
        // "0!101!102". Recursion runs before setLongNumber because children are matched against
        // the old number.
        joinEntities.stream().forEach(entity->{
            if (!entity.isCore() && null!=parent && StringUtils.equalsIgnoreCase(parent.getLongNumber(),entity.getParentLongNumber())){
                String longNumber=entity.getLongNumber();
                // The last segment must be numeric, otherwise Integer.parseInt throws
                // NumberFormatException.
                String[] longNumberArr=longNumber.split("!");
                String indexStr=longNumberArr[longNumberArr.length-1];
                indexStr=String.valueOf(Integer.parseInt(indexStr)+INDEX_START);
                longNumber=String.join("!",newParentLongNumber,indexStr);
                rebuildLongNumber(entity,longNumber,joinEntities);
                entity.setLongNumber(longNumber);
                entity.setParentLongNumber(newParentLongNumber);
            }else if(entity.isCore() && null==parent){
                // findFirst picks one direct non-core child of this core entity; that child's own
                // descendants are handled by the recursive call.
                Optional<WarnJoinEntityBo> entityBoOptional = joinEntities.stream().filter(e -> !e.isCore()&&StringUtils.equalsIgnoreCase(e.getParentLongNumber(), entity.getLongNumber())).findFirst();

                if (entityBoOptional.isPresent()){
                    WarnJoinEntityBo entityBo=entityBoOptional.get();
                    String longNumber=entityBo.getLongNumber();
                    String[] longNumberArr=longNumber.split("!");
                    String indexStr=longNumberArr[longNumberArr.length-1];
                    indexStr=String.valueOf(Integer.parseInt(indexStr)+INDEX_START);
                    longNumberArr[longNumberArr.length-1]=indexStr;
                    longNumber=String.join("!",longNumberArr);
                    rebuildLongNumber(entityBo,longNumber,joinEntities);
                    entityBo.setLongNumber(longNumber);
                }
            }
        });
    }


    /**
     * 组装拖拽实体需要的数据信息
     * @param joinEntities - 场景下的实体
     * @param entityRelations - 实体关系
     * @param entityAllFields - 所有字段的树
     * @param calculateFields - 所有计算字段
     * @return - 数据信息
     */
    private Map<String, Object> assembleData(List<WarnJoinEntityBo> joinEntities,
                                             List<WarnEntityRelationBo> entityRelations,
                                             List<FieldTreeNode> entityAllFields,
                                             List<WarnCalFieldBo> calculateFields) {
        // First re-attaches each "sub" entity's relation by join alias. The status sent to the
        // control and cached under "pageStatus" is the form's status, except that EDIT on a preset
        // scene ("issyspreset" true) becomes VIEW. In view mode every field-tree node and
        // calculated field is disabled. The payload also carries the calculated fields, their
        // referenced aliases, an empty filter alias set and method "reset".
        for (WarnJoinEntityBo joinEntity : joinEntities) {
            if (HRStringUtils.equals(joinEntity.getType(), "sub")) {
                entityRelations.stream()
                        .filter(relation -> HRStringUtils.equals(relation.getJoinEntityAlias(), joinEntity.getEntityAlias()))
                        .findAny()
                        .ifPresent(joinEntity::setEntityRelation);
            }
        }
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String statusParam = status.toString();
        // The Boolean cast unboxes the model value, so "issyspreset" must be non-null whenever the
        // form opens in EDIT.
        if (status == OperationStatus.EDIT && (Boolean) this.getModel().getValue("issyspreset")) {
            statusParam = OperationStatus.VIEW.toString();
        }
        // The cached value matches what the control receives, including the downgrade for preset
        // scenes.
        this.getView().getPageCache().put("pageStatus", statusParam);
        dataMap.put("status", statusParam);
        dataMap.put("entityNodes", joinEntities);

        if (HRStringUtils.equals(statusParam, OperationStatus.VIEW.toString())) {
            // 查看状态，所有引用实体和字段的点击置灰
            entityAllFields.forEach(this::disableFieldTreeNode);
            calculateFields.forEach(field -> field.setDisabled(Boolean.TRUE));
        }

        dataMap.put("fieldTreeNode", entityAllFields);
        // 所有计算字段
        dataMap.put("calFields", calculateFields);
        // deleteEntityCustomEvent resends this same helper's output after calculated fields are
        // removed, so the two payloads stay aligned.
        List<String> refFieldAliasList = getAllRefFieldAliasByCalField(calculateFields);
        dataMap.put("refFieldAliasList", refFieldAliasList);
        dataMap.put("filterFieldAliasList", Sets.newHashSetWithExpectedSize(1));
        dataMap.put("method", "reset");
        dataMap.put("isReport", Boolean.TRUE);
        //用于区分拖拽事件是否执行完成
        dataMap.put("time", System.currentTimeMillis());
        return dataMap;
    }

    /**
     * 所有的字段依据、字段等置灰，无法选中
     * @param node - 字段树节点
     */
    private void disableFieldTreeNode(FieldTreeNode node) {
        // Marks the node and then, depth first, every descendant as disabled; a null child list
        // ends that branch.
        node.setDisabled(Boolean.TRUE);
        if (node.getChildren() != null) {
            for (FieldTreeNode child : node.getChildren()) {
                disableFieldTreeNode(child);
            }
        }
    }

    /**
     * 拖拽实体
     */
    public void dragEntity(CustomEventArgs args) {
        // Adds one entity dropped on the canvas and refuses with a tip while no template is bound.
        // The dropped JSON becomes a non-core entity with source "warnscene", and addJoinEntity
        // numbers and caches it. It then gets its field tree. A "sub" entity also gets a relation
        // with join type "none" to the cached entity at its parent long number. The control
        // receives method "addEntity" with the new entity and its tree.
        DynamicObject sceneDy = this.getModel().getDataEntity();
        DynamicObject objTplDy = sceneDy.getDynamicObject("warnobjtpl");
        if (null == objTplDy) {
            this.getView().showTipNotification(ResManager.loadKDString("请先拖入预警对象模板。", "WarnObjEntityProcessor_1",
                    "hrmp-hrcs-warn-formplugin", new Object[0]));
            return;
        }
        WarnJoinEntityBo addJoinEntity = SerializationUtils.fromJsonString(args.getEventArgs(), WarnJoinEntityBo.class);
        // 拖拽出来的均为从对象
        addJoinEntity.setCore(false);
        addJoinEntity.setSource("warnscene");
        // 增加实体信息到缓存中
        addJoinEntity(addJoinEntity);
        // 增加所有字段到缓存中
        FieldTreeNode fieldTreeNode = addEntityFields(addJoinEntity.getEntityAlias(), addJoinEntity.getEntityNumber(), addJoinEntity.getType());
        // addJoinEntity must already have run: getEntityBoByLongNumber and
        // updateEntityRelationCache both read "joinEntities", and the cache update looks the new
        // entity up by alias.
        if (HRStringUtils.equals(addJoinEntity.getType(), "sub")) {
            WarnEntityRelationBo relationBo = new WarnEntityRelationBo();
            String parentLongNumber = addJoinEntity.getParentLongNumber();
            // buildLongNumber rewrites only the last segment, so the parent long number sent by
            // the front end still names the parent; if no cached entity has it, the relation keeps
            // no left entity.
            Optional<WarnJoinEntityBo> entityBoByLongNumber = getEntityBoByLongNumber(parentLongNumber);
            entityBoByLongNumber.ifPresent(leftEntity -> {
                relationBo.setEntityNumber(leftEntity.getEntityNumber());
                relationBo.setEntityAlias(leftEntity.getEntityAlias());
            });
            // A new relation starts with join type "none" and the dropped entity as its join side.
            relationBo.setJoinType("none");
            relationBo.setJoinEntityNumber(addJoinEntity.getEntityNumber());
            relationBo.setJoinEntityAlias(addJoinEntity.getEntityAlias());
            addJoinEntity.setEntityRelation(relationBo);
            updateEntityRelationCache(relationBo);
        }

        List<FieldTreeNode> fieldTreeNodes = Lists.newArrayListWithCapacity(10);
        fieldTreeNodes.add(fieldTreeNode);

        setAllFieldsToCache(fieldTreeNodes);

        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("fieldTreeNode", fieldTreeNode);
        dataMap.put("entityNode", addJoinEntity);
        // No field starts selected for a freshly dropped entity.
        dataMap.put("selectedFieldKeys", Collections.EMPTY_LIST);
        dataMap.put("method", "addEntity");
        //用于区分拖拽事件是否执行完成
        dataMap.put("time", System.currentTimeMillis());
        customcontrol.setData(dataMap);
    }

    /**
     * 删除实体
     */
    public void delEntity(CustomEventArgs args) {
        // Starts a deletion requested by the control; the event map carries "entityInfo", the
        // entity to delete, and "calFields", the calculated fields on the canvas. A "sub" entity
        // brings along every entity under its long number, and validateDelEntity can veto. The
        // entity is then cached as "deleteEntityInfo" and the affected calculated fields are
        // worked out. The user confirms when a main entity or calculated fields are involved;
        // otherwise deleteEntityCustomEvent runs at once.
        Map<String,Object> dataMap=SerializationUtils.fromJsonString(args.getEventArgs(),Map.class);
        Object entityInfo = dataMap.get("entityInfo");
        String entityInfoStr = SerializationUtils.toJsonString(entityInfo);
        // The map value is a generic JSON structure, so it is re-serialized and parsed into a
        // WarnJoinEntityBo; the same string is what gets cached for deleteEntityCustomEvent.
        WarnJoinEntityBo delWarnJoinEntityBo = JSON.parseObject(entityInfoStr, WarnJoinEntityBo.class);
        List<WarnJoinEntityBo> allJoinEntity = getAllJoinEntity();
        List<WarnJoinEntityBo> delEntityAndSubEntityList = Lists.newArrayListWithCapacity(10);
        delEntityAndSubEntityList.add(delWarnJoinEntityBo);
        if (HRStringUtils.equals(delWarnJoinEntityBo.getType(), "sub")) {
            String longNumber = delWarnJoinEntityBo.getLongNumber();
            // The trailing "!" limits the match to descendants: deleting "0!1" collects "0!1!1"
            // and "0!1!1!2" but never "0!10"; the entity itself is already in the list.
            delEntityAndSubEntityList.addAll(allJoinEntity.stream().filter(entityBo -> entityBo.getLongNumber() != null && entityBo.getLongNumber()
                    .startsWith(longNumber + "!")).collect(Collectors.toList()));
        }
        if(!validateDelEntity(delWarnJoinEntityBo, delEntityAndSubEntityList)){
            return;
        }
        //设置页面缓存，删除实体
        this.getView().getPageCache().put("deleteEntityInfo", entityInfoStr);

        //检查删除对象的计算字段是否被其他计算字段引用
        //获取计算字段
        Object calFields = dataMap.get("calFields");
        List<WarnCalFieldBo> calFieldBos = JSON.parseArray(SerializationUtils.toJsonString(calFields),WarnCalFieldBo.class);

        // 实体别名到实体标识的映射
        Map<String, String> entityAliasMap = allJoinEntity.stream().collect(Collectors.toMap(JoinEntityCommonBo::getEntityAlias, JoinEntityCommonBo::getEntityNumber));
        // The alias map built just above comes from Collectors.toMap, which throws on a repeated
        // alias, so cached entity aliases must be unique.
        Set<String> delRefCalculateFieldNums = Sets.newHashSetWithExpectedSize(16);
        for (WarnCalFieldBo calFieldBo : calFieldBos) {
            List<String> refEntityFields = calFieldBo.getRefEntityFields();
            for (String refFieldAlias : refEntityFields) {
                // A reference looks like "alias.field"; only the text before the first dot names
                // the entity, so "e1.name" points at "e1".
                String[] split = refFieldAlias.split("\\.");
                String entityAlias = split[0];
                String entityNumber = entityAliasMap.get(entityAlias);
                //删除的是主节点，主节点名称一定在主动态对象里，也就是为空的情况
                //删除的是从节点或者子节点，在删除对象列表中判断是否存在别名的实体
                boolean isRefDelete;
                // Example: with cached aliases {e1, e2}, the reference "x.f" counts only when a
                // "main" entity is deleted, while "e2.f" counts when e2 is in the deletion list.
                if (entityNumber==null){
                    isRefDelete=HRStringUtils.equals(delWarnJoinEntityBo.getType(), "main");
                }else {
                    isRefDelete = delEntityAndSubEntityList.stream()
                            .anyMatch(entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityAlias));
                }
                if (isRefDelete) {
                    delRefCalculateFieldNums.add(calFieldBo.getFieldNumber());
                    // One hit is enough to mark the calculated field, so its remaining references
                    // are skipped.
                    break;
                }
            }
        }
        // 查找出所有被影响的计算字段
        if (!delRefCalculateFieldNums.isEmpty()) {
            // Transitive closure: each pass looks for an unmarked calculated field that refers to
            // a marked one, marks it and restarts the scan; a pass that finds nothing ends the
            // loop. Example: if C uses B and B uses deleted entity fields, B is marked above, the
            // first pass marks C and the second pass stops. Each restart adds one field to a
            // finite set, so the loop terminates.
            while (true) {
                boolean isOver = true;
                for (WarnCalFieldBo calFieldBo : calFieldBos) {
                    if (delRefCalculateFieldNums.contains(calFieldBo.getFieldNumber())) {
                        continue;
                    }
                    List<WarnCalFieldBo> refCalculateFields = calFieldBo.getRefCalculateFields();
                    if (refCalculateFields.stream().anyMatch(calField -> delRefCalculateFieldNums.contains(calField.getFieldNumber()))) {
                        delRefCalculateFieldNums.add(calFieldBo.getFieldNumber());
                        // 重新标志循环，防止有多层连贯计算字段引用需要多次循环
                        isOver = false;
                        break;
                    }
                }
                if (isOver) {
                    // deleteEntityCustomEvent reads this set back to drop the fields from
                    // "calculateFields"; it is written only when at least one field is affected.
                    this.getView().getPageCache().put("delRefCalculateFieldNums", SerializationUtils.toJsonString(delRefCalculateFieldNums));
                    break;
                }
            }
        }

        // 判断删除的是否是主实体，如果主实体则给出特定提示
        if (HRStringUtils.equals("main", delWarnJoinEntityBo.getType())) {
            // The keys "deleteMainEntity" and "deleteEntity" go to the plugin with the confirm;
            // only the branch without a prompt calls deleteEntityCustomEvent here.
            ConfirmCallBackListener deleteMainEntityConfirmListener = new ConfirmCallBackListener("deleteMainEntity", this.getPlugin());
            this.getView().showConfirm(ResManager.loadKDString("删除该对象后，将清空所有配置，确定删除吗？", "WarnObjectEdit_3", "hrmp-hrcs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, deleteMainEntityConfirmListener);
        } else if (!delRefCalculateFieldNums.isEmpty()) {
            ConfirmCallBackListener deleteEntityConfirmListener = new ConfirmCallBackListener("deleteEntity", this.getPlugin());
            this.getView().showConfirm(ResManager.loadKDString("删除该对象后，相关的计算字段也将被一并删除，确定要删除吗？",
                    "WarnObjectEdit_4", "hrmp-hrcs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, deleteEntityConfirmListener);
        } else {
            deleteEntityCustomEvent();
        }

    }

    /**
     * 判断是否可以删除,若引用了场景的某个字段或者对象，则提示不可以删除。
     * @param delWarnJoinEntityBo  -要删除的实体
     * @param delEntityAndSubEntityList -要删除的实体和从子实体的列表
     *
     */
    private boolean validateDelEntity(WarnJoinEntityBo delWarnJoinEntityBo,  List<WarnJoinEntityBo> delEntityAndSubEntityList) {
        // Returns false, after a tip, when fields of the entities being deleted are referenced
        // elsewhere; with no cached "allFieldTreeNodes" nothing is checked. The top-level tree
        // nodes become query-field objects and are joined with the template's cached query fields.
        // The fields of the deleted entities go to getControlRefFieldAlias, which is also given
        // schemeNames. Control scenes with references, except MSG_SCHEME and RC_RELATION_SCHEME,
        // are collected by display name for checkDelEntityRef.
        Set<String> schemeNames = Sets.newHashSetWithExpectedSize(16);
        String allTreeNodeStr = getView().getPageCache().get("allFieldTreeNodes");
        if (HRStringUtils.isEmpty(allTreeNodeStr)) {
            return true;
        }
        List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(allTreeNodeStr, FieldTreeNode.class);
        List<WarnQueryFieldBo> queryFieldBos = Lists.newArrayListWithExpectedSize(16);
        // Only top-level nodes of the cached tree are converted, and each is marked as not a
        // virtual entity field.
        for (FieldTreeNode node : fieldTreeNodes) {
            WarnQueryFieldBo queryFieldCommonBo = new WarnQueryFieldBo();
            queryFieldCommonBo.setEntityName(node.getEntityName());
            queryFieldCommonBo.setEntityNumber(node.getEntityNumber());
            queryFieldCommonBo.setFieldName(node.getName());
            queryFieldCommonBo.setFieldAlias(node.getFieldAlias());
            queryFieldCommonBo.setFieldPath(node.getFieldPath());
            queryFieldCommonBo.setValueType(node.getValueType());
            queryFieldCommonBo.setComplexType(node.getComplexType());
            queryFieldCommonBo.setControlType(node.getControlType());
            queryFieldCommonBo.setVirtualEntityField(false);
            queryFieldCommonBo.setBaseDataNum(node.getBaseDataNum());
            queryFieldBos.add(queryFieldCommonBo);
        }
        String queryObjTplFieldsStr = getView().getPageCache().get("queryObjTplFields");
        if (HRStringUtils.isNotEmpty(queryObjTplFieldsStr)) {
            queryFieldBos.addAll(JSON.parseArray(queryObjTplFieldsStr, WarnQueryFieldBo.class));
        }
        Set<String> refAlias = Sets.newHashSetWithExpectedSize(16);
        List<String> controlSceneNames = Lists.newArrayListWithExpectedSize(6);
        Set<WarnQueryFieldBo> delWarnQueryFieldBos = Sets.newHashSetWithExpectedSize(queryFieldBos.size());
        if (HRStringUtils.equals(delWarnJoinEntityBo.getType(), "main")) {
            // For a main entity, fields are matched by entity number, ignoring case, so the
            // deleted entity's number must be non-null.
            delWarnQueryFieldBos = queryFieldBos.stream()
                    .filter(field -> delWarnJoinEntityBo.getEntityNumber().equalsIgnoreCase(field.getEntityNumber()))
                    .collect(Collectors.toSet());
            Set<String> fieldAlias = delWarnQueryFieldBos.stream()
                    .map(field -> field.getFieldAlias())
                    .collect(Collectors.toSet());
            Map<WarnSceneControlSceneEnum, Set<String>> allControlRefFieldAlias = getControlRefFieldAlias(schemeNames, fieldAlias, delWarnQueryFieldBos);
            for (Map.Entry<WarnSceneControlSceneEnum, Set<String>> entry : allControlRefFieldAlias.entrySet()) {
                Set<String> value = entry.getValue();
                refAlias.addAll(value);
                // Message schemes and RC relation schemes are kept out of the listed control
                // scenes, although their aliases still go into refAlias.
                if (value != null && !value.isEmpty() && WarnSceneControlSceneEnum.MSG_SCHEME !=entry.getKey() &&WarnSceneControlSceneEnum.RC_RELATION_SCHEME !=entry.getKey() ) {
                    controlSceneNames.add(entry.getKey().getDisplayName().loadKDString());
                }
            }

            //引用了预警场景的对象
            return checkDelEntityRef(delWarnJoinEntityBo.getDisplayName(), schemeNames, controlSceneNames);
        }

        //非删除主实体事件，则要处理待删除的子实体和从实体
        for (WarnJoinEntityBo joinEntityBo : delEntityAndSubEntityList) {
            // For other entities, a field belongs to a deleted entity when the part of its alias
            // before the first dot equals that entity's alias, ignoring case.
            delWarnQueryFieldBos.addAll(queryFieldBos.stream()
                    .filter(field -> joinEntityBo.getEntityAlias()
                            .equalsIgnoreCase(field.getFieldAlias().split("\\.")[0]))
                    .collect(Collectors.toSet()));
        }
        Set<String> fieldAlias = delWarnQueryFieldBos.stream()
                .map(field -> field.getFieldAlias())
                .collect(Collectors.toSet());

        Map<WarnSceneControlSceneEnum, Set<String>> allControlRefFieldAlias = getControlRefFieldAlias(schemeNames, fieldAlias, delWarnQueryFieldBos);

        for (Map.Entry<WarnSceneControlSceneEnum, Set<String>> entry : allControlRefFieldAlias.entrySet()) {
            Set<String> value = entry.getValue();
            refAlias.addAll(value);
            if (value != null && !value.isEmpty() && WarnSceneControlSceneEnum.MSG_SCHEME !=entry.getKey() &&WarnSceneControlSceneEnum.RC_RELATION_SCHEME !=entry.getKey() ) {
                controlSceneNames.add(entry.getKey().getDisplayName().loadKDString());
            }
        }

        // schemeNames and controlSceneNames do not change between passes, so the first entity in
        // the list, the one the user picked, decides the result and is the name shown in the tip.
        for (WarnJoinEntityBo joinEntityBo : delEntityAndSubEntityList) {
            if(!checkDelEntityRef(joinEntityBo.getDisplayName(), schemeNames, controlSceneNames)){
                return false;
            }
        }
        return true;
    }


    /**
     * Shows at most one tip and returns false when anything refers to the deleted fields. Schemes
     * together with control scenes give the combined message, control scenes alone give the second
     * and schemes alone the third. Scheme names are joined with a closing and opening quote pair
     * so each name ends up quoted. MessageFormat fills the text before it reaches loadKDString.
     */
    private boolean checkDelEntityRef(String displayName, Set<String> schemeNames, List<String> controlSceneNames) {
        //字段已被引用提示信息
        if (!controlSceneNames.isEmpty() && !schemeNames.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(MessageFormat.format("“{0}”业务对象删除失败，其字段已被预警方案“{1}”引用，并被用于{2}配置。",displayName, StringUtils.join(schemeNames, "”、“"),StringUtils.join(controlSceneNames,"、")),
                    "WarnObjectEdit_21", "hrmp-hrcs-warn-formplugin", new Object[0]));
            return false;
        }
        if (!controlSceneNames.isEmpty()) {
            // Here the placeholder {1} takes the second argument, the joined control scene names;
            // displayName fills no placeholder.
            this.getView().showTipNotification(ResManager.loadKDString(MessageFormat.format("该实体或子实体下有字段被“{1}”引用。请先取消引用关系，再进行删除操作。",displayName, StringUtils.join(controlSceneNames, "、")),
                    "WarnObjectEdit_20", "hrmp-hrcs-warn-formplugin", new Object[0]));
            return false;
        }
        if (!schemeNames.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(MessageFormat.format("“{0}”业务对象删除失败，其字段已被预警方案“{1}”引用。",displayName, StringUtils.join(schemeNames, "”、“")),
                    "WarnObjectEdit_22", "hrmp-hrcs-warn-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 删除自定义事件
     */
    public void deleteEntityCustomEvent() {
        // Carries out a deletion that delEntity has already checked, using the entity cached in
        // "deleteEntityInfo". A "sub" entity is removed with its descendants, the gap in sibling
        // long numbers is closed, and their nodes leave "allFieldTreeNodes". Any other type clears
        // every entity along with the field tree and relation caches. "joinEntities" is then
        // written back, calculated fields listed in "delRefCalculateFieldNums" are removed, and
        // method "confirmDelete" is sent with the remaining entities.
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "confirmDelete");
        //用于区分拖拽事件是否执行完成
        dataMap.put("time", System.currentTimeMillis());
        // 从缓存中删除实体
        String deleteEntityInfo = this.getView().getPageCache().get("deleteEntityInfo");
        WarnJoinEntityBo deleteWarnJoinEntityBo = JSON.parseObject(deleteEntityInfo, WarnJoinEntityBo.class);
        List<WarnJoinEntityBo> allJoinEntity = getAllJoinEntity();
        if (HRStringUtils.equals(deleteWarnJoinEntityBo.getType(), "sub")) {
            // 删除选择的实体和长号为自己的子的实体
            Set<String> delEntityAliasSet = allJoinEntity.stream()
                    .filter(joinEntity -> HRStringUtils.equals(joinEntity.getEntityAlias(), deleteWarnJoinEntityBo.getEntityAlias()) || (joinEntity.getLongNumber() != null && joinEntity.getLongNumber()
                            .startsWith(deleteWarnJoinEntityBo.getLongNumber() + "!")))
                    .map(JoinEntityCommonBo::getEntityAlias)
                    .collect(Collectors.toSet());

            allJoinEntity.removeIf(joinEntity -> delEntityAliasSet.contains(joinEntity.getEntityAlias()));

            // 刷新long_number
            String parentPrefix = deleteWarnJoinEntityBo.getLongNumber()
                    .substring(0, deleteWarnJoinEntityBo.getLongNumber().lastIndexOf("!") + 1);
            // The prefix is the deleted entity's parent path with its trailing "!", for example
            // "0!2!" for "0!2!3", so every remaining sibling and each sibling's descendants are
            // selected.
            List<WarnJoinEntityBo> joinEntityBos = allJoinEntity.stream()
                    .filter(joinEntity -> joinEntity.getLongNumber().startsWith(parentPrefix))
                    .collect(Collectors.toList());
            // index is the deleted entity's depth, and that segment is decremented for siblings at
            // or after it. Example: deleting "0!2" from "0!1", "0!2", "0!3", "0!3!1" leaves "0!1"
            // alone and turns "0!3" into "0!2" and "0!3!1" into "0!2!1", each with its parent long
            // number reset.
            String[] delNumSpArr = deleteWarnJoinEntityBo.getLongNumber().split("!");
            int index = delNumSpArr.length - 1;
            int delNumSp = Integer.parseInt(delNumSpArr[index]);
            for (WarnJoinEntityBo joinEntityBo : joinEntityBos) {
                String longNumber = joinEntityBo.getLongNumber();
                String[] numSpArr = longNumber.split("!");
                int numSp = Integer.parseInt(numSpArr[index]);
                if (numSp < delNumSp) {
                    continue;
                }
                numSp--;
                List<String> newLongNumberList = Lists.newArrayListWithCapacity(10);
                for (int i = 0; i < numSpArr.length; i++) {
                    if (i == index) {
                        newLongNumberList.add(String.valueOf(numSp));
                    } else {
                        newLongNumberList.add(numSpArr[i]);
                    }
                }
                String newLongNumber = String.join("!", newLongNumberList);
                joinEntityBo.setLongNumber(newLongNumber);
                // The root number "0" has no "!", so it cannot go through the substring that
                // derives a parent long number and is handled apart.
                if (HRStringUtils.equals(newLongNumber, "0")) {
                    joinEntityBo.setLongNumber(null);
                } else {
                    joinEntityBo.setParentLongNumber(newLongNumber.substring(0, newLongNumber.lastIndexOf("!")));
                }
            }

            dataMap.put("entityType", "sub");
            // 删除字段
            String allFieldTreeNodesStr = this.getView().getPageCache().get("allFieldTreeNodes");
            List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(allFieldTreeNodesStr, FieldTreeNode.class);
            // 移除字段树
            for (String delEntityAlias : delEntityAliasSet) {
                // Nodes are matched by the prefix "alias.", so only fields of the removed entities
                // are dropped from the cached tree.
                fieldTreeNodes.removeIf(node -> node.getFieldAlias().startsWith(delEntityAlias + "."));
            }
            this.getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(fieldTreeNodes));
        } else {
            // 删除主对象，清空所有缓存
            allJoinEntity.clear();
            // After a main-entity delete the emptied entity list is still written back below, so
            // the canvas restarts from nothing.
            getView().getPageCache().remove("allFieldTreeNodes");
            this.getView().getPageCache().remove("entityRelations");
            dataMap.put("entityType", "main");
        }
        // 更新对象缓存
        this.getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(allJoinEntity));
        // The control receives the full remaining entity list with its renumbered long numbers,
        // not just the removed entity.
        dataMap.put("entityInfo", allJoinEntity);

        // 更新计算字段缓存
        String calFieldsStr = this.getView().getPageCache().get("calculateFields");
        // With no "calculateFields" cache, no calculated-field data is sent; otherwise the fields
        // marked by delEntity are removed, and the cache, the sent list and the referenced aliases
        // are refreshed together.
        if (HRStringUtils.isNotEmpty(calFieldsStr)) {
            List<WarnCalFieldBo> calFieldBos = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
            String delRefCalculateFieldNumsStr = this.getView().getPageCache().get("delRefCalculateFieldNums");
            if (HRStringUtils.isNotEmpty(delRefCalculateFieldNumsStr)) {
                Set<String> delRefCalculateFieldNums = SerializationUtils.fromJsonString(delRefCalculateFieldNumsStr, Set.class);
                calFieldBos.removeIf(calField -> delRefCalculateFieldNums.contains(calField.getFieldNumber()));
            }
            dataMap.put("calFields", calFieldBos);
            this.getView().getPageCache().put("calculateFields", SerializationUtils.toJsonString(calFieldBos));
            List<String> refFieldAliasList = getAllRefFieldAliasByCalField(calFieldBos);
            dataMap.put("refFieldAliasList", refFieldAliasList);
        }
        customcontrol.setData(dataMap);
    }

    /**
     * 点击关联设置
     */
    public void clickRelevance(CustomEventArgs args) {
        // Opens the "hbp_setentityrelation" dialog modally for one relation, passing the event's
        // relation JSON unchanged and the first cached entity's alias as "mainEntityAlias", so at
        // least one entity must be cached. The dialog opens in view status when the scene is
        // preset or the relation's source is "warnobjtpl". "pageStatus" "view" is sent in those
        // cases and also when the form itself is in view. The close callback is keyed
        // "hbp_setentityrelation" and registered on the plugin.
        String warnEntityRelationBoStr = args.getEventArgs();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hbp_setentityrelation");
        formShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        WarnEntityRelationBo warnEntityRelationBo = null;
        if (HRStringUtils.isNotEmpty(warnEntityRelationBoStr)) {
            warnEntityRelationBo = SerializationUtils.fromJsonString(warnEntityRelationBoStr, WarnEntityRelationBo.class);
        }
        if (getModel().getValue("issyspreset") == Boolean.TRUE || (warnEntityRelationBo != null && "warnobjtpl".equalsIgnoreCase(warnEntityRelationBo.getSource()))) {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
        //设置关联设置界面
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "hbp_setentityrelation"));
        formShowParameter.setCustomParam("relation", warnEntityRelationBoStr);
        formShowParameter.setCustomParam("mainEntityAlias", this.getAllJoinEntity().get(0).getEntityAlias());
        // Right joins are hidden, in line with resetCustomControl clearing "RightJoin" from loaded
        // relations.
        formShowParameter.setCustomParam("hideJoinType", "right");
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW || getModel().getValue("issyspreset") == Boolean.TRUE ||
                (warnEntityRelationBo != null && "warnobjtpl".equalsIgnoreCase(warnEntityRelationBo.getSource()))) {
            formShowParameter.setCustomParam("pageStatus", "view");
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * 更新实体关系
     *
     * @param returnData 关联设置界面返回的关系数据
     */
    public void updateEntityRelation(Object returnData) {
        // Parses the returned relation from its string form, stores it on the matching cached
        // entity and sends method "setEntityRelation", so the control updates only that relation;
        // returnData must be non-null.
        WarnEntityRelationBo entityRelationBo = SerializationUtils.fromJsonString(returnData.toString(), WarnEntityRelationBo.class);
        updateEntityRelationCache(entityRelationBo);
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "setEntityRelation");
        dataMap.put("entityRelation", entityRelationBo);
        customcontrol.setData(dataMap);
    }

    /**
     * 更新场景缓存中的的关系
     */
    private void updateEntityRelationCache(WarnEntityRelationBo entityRelationBo) {
        // Sets the relation on the first cached entity whose alias equals the relation's join
        // alias; when none matches, the list is written back unchanged.
        List<WarnJoinEntityBo> allJoinEntity = getAllJoinEntity();
        allJoinEntity
                .stream()
                .filter(entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityRelationBo.getJoinEntityAlias()))
                .findAny()
                .ifPresent(entityBo -> entityBo.setEntityRelation(entityRelationBo));
        this.getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(allJoinEntity));
    }

    /**
     * 关联实体，添加到缓存中
     */
    private void addJoinEntity(WarnJoinEntityBo addJoinEntity) {
        // Appends a new entity to the "joinEntities" cache, starting from an empty list when
        // nothing is cached; buildLongNumber runs before the add so the entity is never compared
        // with itself.
        String entityStr = this.getView().getPageCache().get("joinEntities");
        List<WarnJoinEntityBo> joinEntityBos;
        if (HRStringUtils.isNotEmpty(entityStr)) {
            joinEntityBos = JSON.parseArray(entityStr, WarnJoinEntityBo.class);
        } else {
            joinEntityBos = Lists.newArrayListWithCapacity(10);
        }
        buildLongNumber(addJoinEntity, joinEntityBos);
        joinEntityBos.add(addJoinEntity);
        this.getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntityBos));
    }

    /**
     * 设置从数据长号
     *
     * @param addJoinEntity  添加的实体
     * @param joinEntityBos  已有的实体
     */
    private void buildLongNumber(WarnJoinEntityBo addJoinEntity, List<WarnJoinEntityBo> joinEntityBos) {
        // Gives the new entity a last segment that no cached entity of the same depth uses. It
        // takes the largest last segment among cached long numbers with as many segments. It then
        // uses that maximum plus one if the proposed segment is not above it, or adds INDEX_START
        // otherwise. Examples: cached "0!101" and proposed "0!1" give "0!102"; with nothing cached
        // at that depth the maximum stays 0 and "0!1" becomes "0!101". Depth is compared across
        // all entities, not only siblings.
        String longNumber=addJoinEntity.getLongNumber();
        String[] longNumberArr=longNumber.split("!");
        // AtomicInteger is a mutable holder the lambda can update; it starts at 0.
        AtomicInteger index = new AtomicInteger();
        joinEntityBos.stream().forEach(bo->{
            String preLongNumber=bo.getLongNumber();
            String[] preLongNumberArr = preLongNumber.split("!");
            if (longNumberArr.length==preLongNumberArr.length){
                String indexStr=preLongNumberArr[preLongNumberArr.length-1];
                if (Integer.parseInt(indexStr)>index.get()){
                    index.set(Integer.parseInt(indexStr));
                }
            }
        });
        String indexStr= longNumberArr[longNumberArr.length-1];
        if (Integer.parseInt(indexStr)<=index.get()){
            longNumberArr[longNumberArr.length-1]=String.valueOf(index.get()+1);
        }else{
            longNumberArr[longNumberArr.length-1]=String.valueOf(Integer.parseInt(indexStr)+INDEX_START);
        }
        addJoinEntity.setLongNumber(String.join("!",longNumberArr));
    }

    /**
     * 把实体字段和自定义字段添加到缓存
     *
     * @param entityAlias - 实体别名
     * @param entityNumber - 实体标识
     * @param entityType - 主实体/从实体
     * @return - 字段树
     */
    private FieldTreeNode addEntityFields(String entityAlias, String entityNumber, String entityType) {
        // Builds one entity's field tree through FieldDefineService with the HR person query
        // shown, flagging a "main" entity type. The tree is only returned; dragEntity passes it to
        // setAllFieldsToCache.
        boolean isMainEntity = HRStringUtils.equals(entityType, "main");
        FieldDefineService service = new FieldDefineService();
        service.setShowHRPersonQuery(true);
        return service.getEntityFiledBo(entityNumber, entityAlias, isMainEntity, null);
    }

    /**
     * 根据长号获取 实体对象
     *
     * @param longNumber - 实体对应的长号
     * @return Optional<WarnJoinEntityBo> - 实体对象
     */
    private Optional<WarnJoinEntityBo> getEntityBoByLongNumber(String longNumber) {
        // Exact, case-sensitive long-number match against the cached entities; dragEntity calls it
        // only after addJoinEntity has written the cache it parses.
        String entityStr = this.getView().getPageCache().get("joinEntities");
        List<WarnJoinEntityBo> joinEntityBos = JSON.parseArray(entityStr, WarnJoinEntityBo.class);
        return joinEntityBos.stream().filter(entity -> HRStringUtils.equals(entity.getLongNumber(), longNumber)).findAny();
    }

    /**
     * 判断被引用的字段中是否有属于待删除实体的字段
     */
    private boolean isEntityRefDataFilterOrPivot(WarnJoinEntityBo delWarnJoinEntityBo, Set<String> refAlias) {
        // Reads the scene's "queryFields" cache and returns true when a field whose alias is in
        // refAlias belongs to the given entity, taking the text before the first dot as the entity
        // alias. Example: refAlias {"e2.amount"} and entity alias "e2" give true. An empty cache
        // or an empty refAlias gives false.
        String queryFieldsStr = this.getView().getPageCache().get("queryFields");
        if (!HRStringUtils.isEmpty(queryFieldsStr) && !refAlias.isEmpty()) {
            List<WarnQueryFieldBo> queryFieldBos = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
            Set<String> entityNums = queryFieldBos.stream().filter(field -> refAlias.contains(field.getFieldAlias()))
                    .map(field -> field.getFieldAlias().split("\\.")[0]).collect(Collectors.toSet());
            return entityNums.contains(delWarnJoinEntityBo.getEntityAlias());
        }
        return false;
    }

    /**
     * 按照长号对于实体进行排序
     *
     * @param joinEntityBos - 实体列表
     * @return 排序后结果
     */
    public List<WarnJoinEntityBo> sortEntities(List<WarnJoinEntityBo> joinEntityBos) {
        // Orders entities depth first by long number: the root "0" comes first, then each child
        // followed by its own subtree. Example: "0!2", "0", "0!1!1", "0!1" become "0", "0!1",
        // "0!1!1", "0!2". Collectors.toMap throws on duplicate long numbers.
        List<WarnJoinEntityBo> result = Lists.newArrayListWithExpectedSize(joinEntityBos.size());
        Map<String, WarnJoinEntityBo> joinEntityMap = joinEntityBos.stream().collect(Collectors.toMap(JoinEntityCommonBo::getLongNumber, Function.identity()));
        WarnJoinEntityBo rootEntityBo = joinEntityMap.get("0");
        result.add(rootEntityBo);
        this.findSub("0", joinEntityMap, result);
        return result;
    }

    /**
     * 找到从实体和从实体的子的排序
     *
     * @param parentLongNumber - 主实体的长号
     * @param joinEntityMap    - 实体缓存
     * @param sortedResult     - 最终结果
     */
    private void findSub(String parentLongNumber, Map<String, WarnJoinEntityBo> joinEntityMap, List<WarnJoinEntityBo> sortedResult) {
        // Tries children "parent!1", "parent!2" and so on in turn, removing each from the map,
        // appending it and recursing into it before the next index; the first missing index ends
        // this level. An index after a gap, such as 101 when 1 is absent, is never visited.
        // Entries are removed, so the caller's map is used up, and once it is empty every further
        // call returns at once.
        if (joinEntityMap.isEmpty()) {
            return;
        }
        int i = 1;
        while (true) {
            String longNum = parentLongNumber + "!" + i;
            WarnJoinEntityBo joinEntityBo = joinEntityMap.remove(longNum);
            if (joinEntityBo == null) {
                return;
            }
            sortedResult.add(joinEntityBo);
            this.findSub(longNum, joinEntityMap, sortedResult);
            i++;
        }
    }
}

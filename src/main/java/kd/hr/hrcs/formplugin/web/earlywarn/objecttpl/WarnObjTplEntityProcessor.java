/*
 * Handles the entity-designer events of a warning object template: adding a dragged entity,
 * locking, unlocking, deleting an entity with its sub-entities, and editing the join relation
 * between entities. All state lives as JSON in the view's page cache, mainly "joinEntities",
 * "allFieldTreeNodes" and "calculateFields". Each handler reads that cache, updates it, then
 * pushes a map whose "method" key names the action to the "customcontrolap" control. Entities form
 * a tree through long numbers such as "0", "0!1" and "0!1!2". Deletion takes two steps: delEntity
 * validates and caches what to delete, then deleteEntityCustomEvent applies it.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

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
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.utils.WarnObjComUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneControlSceneEnum;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

import org.apache.commons.lang3.StringUtils;

/**
 * Gets the view, the model, the page cache and the shared join-entity and field-cache helpers from
 * the parent processor, which wraps the given form plugin.
 */
public class WarnObjTplEntityProcessor extends WarnObjTplCommonProcessor {
    public WarnObjTplEntityProcessor(HRDataBaseEdit basePlugin) {
        super(basePlugin);
    }

    /**
     * 拖拽实体生成对应字段
     */
    public void dragEntity(CustomEventArgs args) {
        // The event payload is one serialized join entity; its type "main" marks the core root and
        // "sub" marks a child placed under the entity named by its parent long number.
        WarnJoinEntityBo addJoinEntity = SerializationUtils.fromJsonString(args.getEventArgs(),
            WarnJoinEntityBo.class);
        // 设置核心对象标志
        if ("main".equalsIgnoreCase(addJoinEntity.getType())) {
            // Any type other than "main" (case-insensitive) clears the core flag, including a
            // missing type.
            addJoinEntity.setCore(true);
        } else {
            addJoinEntity.setCore(false);
        }
        // 添加拖拽的实体标识
        addJoinEntity(addJoinEntity);
        // 添加拖拽的实体字段
        FieldTreeNode fieldTreeNode =
            addEntityFields(addJoinEntity.getEntityAlias(), addJoinEntity.getEntityNumber(), addJoinEntity.getType());
        // 关联方式默认设置为 无   如果是拖拽的子对象 生成关联方式
        if (HRStringUtils.equals(addJoinEntity.getType(), "sub")) {
            // Only a sub entity gets a relation: the parent is the left side and the dragged
            // entity is the join side.
            WarnEntityRelationBo relationBo = new WarnEntityRelationBo();
            String parentLongNumber = addJoinEntity.getParentLongNumber();
            // The lookup runs after addJoinEntity, so the cache is never empty here; if no cached
            // entity has this parent long number, the left side of the relation stays unset.
            Optional<WarnJoinEntityBo> entityBoByLongNumber = getEntityBoByLongNumber(parentLongNumber);
            entityBoByLongNumber.ifPresent(leftEntity -> {
                relationBo.setEntityNumber(leftEntity.getEntityNumber());
                relationBo.setEntityAlias(leftEntity.getEntityAlias());
            });
            // New relations start with join type "none" until the user picks one in the relation
            // dialog.
            relationBo.setJoinType("none");
            relationBo.setJoinEntityNumber(addJoinEntity.getEntityNumber());
            relationBo.setJoinEntityAlias(addJoinEntity.getEntityAlias());
            // 设置关联方式
            addJoinEntity.setEntityRelation(relationBo);
            // addJoinEntity has already serialized the dragged entity, so the setter above does
            // not reach the cache; this call finds the cached copy by alias and stores the
            // relation there.
            updateEntityRelationCache(relationBo);
        }
        List<FieldTreeNode> fieldTreeNodes = Lists.newArrayListWithCapacity(10);
        fieldTreeNodes.add(fieldTreeNode);
        // 将字段放入缓存
        setAllFieldsToCache(fieldTreeNodes);
        // The payload sends the new entity and its field tree with an empty selection, and the
        // timestamp makes each push differ from the previous one.
        CustomControl customcontrol = getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("fieldTreeNode", fieldTreeNode);
        dataMap.put("entityNode", addJoinEntity);
        dataMap.put("selectedFieldKeys", Collections.EMPTY_LIST);
        dataMap.put("method", "addEntity");
        dataMap.put("time", System.currentTimeMillis());
        customcontrol.setData(dataMap);
    }

    /**
     * 锁定
     */
    public void lockEntity(CustomEventArgs args) {
        // Replaces the whole cached entity list with the client's serialized list, unchecked;
        // later handlers rely on this cache as the source of truth.
        this.getView().getPageCache().put("joinEntities", args.getEventArgs());
    }


    /**
     * Checks whether an entity can be unlocked and, if so, asks the control to unlock it. An empty
     * payload does nothing.
     */
    @ExcludeFromJacocoGeneratedReport
    public void unlockEntity(CustomEventArgs args) {
        if (StringUtils.isEmpty(args.getEventArgs())) {
            return;
        }
        WarnJoinEntityBo delWarnJoinEntityBo = JSON.parseObject(args.getEventArgs(), WarnJoinEntityBo.class);
        List<WarnJoinEntityBo> allJoinEntity = getAllJoinEntity();
        // 获取当前待删除的节点及子节点们
        List<WarnJoinEntityBo> delEntityAndSubEntityList = Lists.newArrayListWithCapacity(10);
        delEntityAndSubEntityList.add(delWarnJoinEntityBo);
        String longNumber = delWarnJoinEntityBo.getLongNumber();
        // Adds every cached entity flagged core whose long number starts with the target's long
        // number plus "!"; for "0!1" this matches "0!1!1" and "0!1!2" but not "0!10".
        delEntityAndSubEntityList.addAll(allJoinEntity.stream()
            .filter(entityBo -> entityBo.isCore() && entityBo.getLongNumber() != null && entityBo.getLongNumber()
                .startsWith(longNumber + "!"))
            .collect(Collectors.toList()));

        // 校验是否可删除
        if (!validateDelEntity("unlock", delWarnJoinEntityBo, delEntityAndSubEntityList)) {
            // validateDelEntity has already shown the reason, so the method simply stops.
            return;
        }
        // 判断计算字段是否引用
        String calFieldsStr = this.getView().getPageCache().get("calculateFields");
        // With no "calculateFields" cache the parsed list is null, and the reference check below
        // is skipped.
        List<WarnCalFieldBo> calFieldBos = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
        // 引用字段
        Set<String> delRefCalculateFieldNums = Sets.newHashSetWithExpectedSize(16);
        if (calFieldBos != null) {
            // Maps alias to entity number; Collectors.toMap throws on a duplicate alias or a null
            // entity number, so cached aliases must be unique.
            Map<String, String> entityAliasMap = allJoinEntity.stream()
                .collect(Collectors.toMap(JoinEntityCommonBo::getEntityAlias, JoinEntityCommonBo::getEntityNumber));

            for (WarnCalFieldBo calFieldBo : calFieldBos) {
                List<String> refEntityFields = calFieldBo.getRefEntityFields();
                for (String refFieldAlias : refEntityFields) {
                    // A referenced field alias has the form "entityAlias.field", so "t1.name"
                    // yields the entity alias "t1".
                    String[] split = refFieldAlias.split("\\.");
                    String entityAlias = split[0];
                    String entityNumber = entityAliasMap.get(entityAlias);
                    boolean isRefDelete;
                    // 如果是实体字段 判断是否拖拽核心对象 如果不是 判断被引用的实体是否被删除
                    if (entityNumber == null) {
                        // An alias that is not a join entity counts as a reference only when the
                        // entity being unlocked is the main one.
                        isRefDelete = HRStringUtils.equals(delWarnJoinEntityBo.getType(), "main");
                    } else {
                        isRefDelete = delEntityAndSubEntityList.stream()
                            .anyMatch(entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityAlias));
                    }
                    if (isRefDelete) {
                        delRefCalculateFieldNums.add(calFieldBo.getFieldNumber());
                        // One matching reference is enough to flag a calculated field, so its
                        // other references are not checked.
                        break;
                    }
                }
            }
        }
        // Any calculated field that references the affected entities blocks the unlock and no
        // payload is sent.
        if (!delRefCalculateFieldNums.isEmpty()) {
            this.getView()
                .showTipNotification(ResManager.loadKDString(MessageFormat.format("解锁失败，核心对象字段已有计算字段引用。", ""),
                    "WarnObjTplEntityProcessor_5", "hrmp-hrcs-warn-formplugin", new Object[0]));
            return;
        }
        // The control receives only the unlocked entity, and the cache is left as it was.
        CustomControl customcontrol = getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "unlock");
        dataMap.put("time", System.currentTimeMillis());
        dataMap.put("entityInfo", delWarnJoinEntityBo);
        customcontrol.setData(dataMap);
    }

    @ExcludeFromJacocoGeneratedReport
    public void delEntity(CustomEventArgs args) {
        // The payload is a map holding "entityInfo" (the entity to delete) and "calFields" (the
        // client's calculated fields); entityInfo is round-tripped through JSON to get a typed
        // object.
        Map<String, Object> dataMap = (Map<String, Object>)SerializationUtils.fromJsonString(args.getEventArgs(), Map.class);
        Object entityInfo = dataMap.get("entityInfo");
        String entityInfoStr = SerializationUtils.toJsonString(entityInfo);
        WarnJoinEntityBo delWarnJoinEntityBo = JSON.parseObject(entityInfoStr, WarnJoinEntityBo.class);
        List<WarnJoinEntityBo> allJoinEntity = getAllJoinEntity();
        // 获取当前待删除的节点及子节点们
        List<WarnJoinEntityBo> delEntityAndSubEntityList = Lists.newArrayListWithCapacity(10);
        delEntityAndSubEntityList.add(delWarnJoinEntityBo);
        String longNumber = delWarnJoinEntityBo.getLongNumber();
        // Collects the same subtree as unlockEntity: the target plus the core entities whose long
        // number starts with its own followed by "!".
        delEntityAndSubEntityList.addAll(allJoinEntity.stream()
            .filter(entityBo -> entityBo.isCore() && entityBo.getLongNumber() != null && entityBo.getLongNumber()
                .startsWith(longNumber + "!"))
            .collect(Collectors.toList()));

        // 校验是否可删除
        if (!validateDelEntity("delEntity", delWarnJoinEntityBo, delEntityAndSubEntityList)) {
            return;
        }
        // Cached only after validation passes; deleteEntityCustomEvent later reads it to know what
        // to remove.
        this.getView().getPageCache().put("deleteEntityInfo", entityInfoStr);

        // 判断计算字段是否引用
        Object calFields = dataMap.get("calFields");
        // Unlike unlockEntity, the calculated fields come from the event payload and not from the
        // page cache.
        List<WarnCalFieldBo> calFieldBos =
            JSON.parseArray(SerializationUtils.toJsonString(calFields), WarnCalFieldBo.class);
        Map<String, String> entityAliasMap = allJoinEntity.stream()
            .collect(Collectors.toMap(JoinEntityCommonBo::getEntityAlias, JoinEntityCommonBo::getEntityNumber));
        // 引用字段
        Set<String> delRefCalculateFieldNums = Sets.newHashSetWithExpectedSize(16);
        // Direct references follow the same rule as in unlockEntity: an alias outside the join
        // entities counts only when deleting the main entity, otherwise the alias must belong to
        // the deleted subtree.
        for (WarnCalFieldBo calFieldBo : calFieldBos) {
            List<String> refEntityFields = calFieldBo.getRefEntityFields();
            for (String refFieldAlias : refEntityFields) {
                String[] split = refFieldAlias.split("\\.");
                String entityAlias = split[0];
                String entityNumber = entityAliasMap.get(entityAlias);
                boolean isRefDelete;
                // 如果是实体字段 判断是否拖拽核心对象 如果不是 判断被引用的实体是否被删除
                if (entityNumber == null) {
                    isRefDelete = HRStringUtils.equals(delWarnJoinEntityBo.getType(), "main");
                } else {
                    isRefDelete = delEntityAndSubEntityList.stream()
                        .anyMatch(entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityAlias));
                }
                if (isRefDelete) {
                    delRefCalculateFieldNums.add(calFieldBo.getFieldNumber());
                    break;
                }
            }
        }
        if (!delRefCalculateFieldNums.isEmpty()) {
            // 逐轮收集间接引用了待删除计算字段的计算字段，直到没有新增
            while (true) {
                // Builds the transitive closure: each pass adds at most one calculated field that
                // references an already flagged one, then starts over. Example: A uses the deleted
                // entity, B uses A and C uses B; the passes add B, then C, and a third pass adds
                // nothing.
                boolean isOver = true;

                // Fields already flagged are skipped, so each pass only looks for new dependents
                // and the loop ends once a pass adds nothing.
                for (WarnCalFieldBo calFieldBo : calFieldBos) {
                    if (delRefCalculateFieldNums.contains(calFieldBo.getFieldNumber())) {
                        continue;
                    }
                    List<WarnCalFieldBo> refCalculateFields = calFieldBo.getRefCalculateFields();
                    if (refCalculateFields.stream()
                        .anyMatch(calField -> delRefCalculateFieldNums.contains(calField.getFieldNumber()))) {
                        delRefCalculateFieldNums.add(calFieldBo.getFieldNumber());
                        isOver = false;
                        // Restarts the scan from the top because the set just grew, so a field
                        // listed earlier may now qualify.
                        break;
                    }
                }
                if (isOver) {
                    // The full set of calculated field numbers to remove is cached for
                    // deleteEntityCustomEvent; this happens only when at least one field was
                    // flagged.
                    this.getView().getPageCache()
                        .put("delRefCalculateFieldNums", SerializationUtils.toJsonString(delRefCalculateFieldNums));
                    break;
                }
            }
        }
        if (HRStringUtils.equals("main", delWarnJoinEntityBo.getType())) {
            // Deleting the main entity always asks for confirmation, because it wipes the whole
            // configuration; the listener key lets the plugin tell this dialog apart.
            ConfirmCallBackListener deleteMainEntityConfirmListener =
                new ConfirmCallBackListener("deleteMainEntity", getPlugin());
            this.getView().showConfirm(
                ResManager.loadKDString("删除该对象后，将清空所有配置，确定删除吗？", "WarnObjectEdit_3",
                    "hrmp-hrcs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, deleteMainEntityConfirmListener);
        } else if (!delRefCalculateFieldNums.isEmpty()) {
            // A sub entity with dependent calculated fields asks for confirmation under a separate
            // callback key.
            ConfirmCallBackListener deleteEntityConfirmListener =
                new ConfirmCallBackListener("deleteEntity", getPlugin());
            this.getView().showConfirm(
                ResManager.loadKDString("删除该对象后，相关的计算字段也将被一并删除，确定要删除吗？", "WarnObjectEdit_4",
                    "hrmp-hrcs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, deleteEntityConfirmListener);
        } else {
            // With nothing dependent, the deletion is applied at once, without a dialog.
            deleteEntityCustomEvent();
        }
    }

    /**
     * Returns false and shows a tip when the entity or its subtree is still referenced by a scene
     * join, the data filter, the current AD condition field, a scene or a scene scheme. The key
     * ("unlock" or "delEntity") only selects the operation word in the message.
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean validateDelEntity(String key, WarnJoinEntityBo delWarnJoinEntityBo,
        List<WarnJoinEntityBo> delEntityAndSubEntityList) {
        // 校验场景实体关系引用
        if (!checkSceneEntityRef(delWarnJoinEntityBo, delEntityAndSubEntityList)) {
            // Scene join relations are checked first, and they block the operation even when no
            // field tree is cached.
            return false;
        }

        // 根据所有字段中统计【删除节点】与【删除节点的子节点】们所有被引用字段
        Set<String> schemeNames = Sets.newHashSetWithExpectedSize(16);
        String allTreeNodeStr = this.getView().getPageCache().get("allFieldTreeNodes");
        // With no cached field tree there are no field references to find, so the entity may be
        // removed.
        if (HRStringUtils.isEmpty(allTreeNodeStr)) {
            return true;
        }
        List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(allTreeNodeStr, FieldTreeNode.class);
        // 所有字段对象
        List<WarnQueryFieldBo> queryFieldBos = Lists.newArrayListWithExpectedSize(16);
        for (FieldTreeNode node : fieldTreeNodes) {
            // Each cached tree node is turned into a query field so the shared reference checks
            // can run; every node is marked as a non-virtual entity field.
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
        // 被引用的字段
        Set<String> refAlias = Sets.newHashSetWithExpectedSize(16);
        List<String> controlSceneNames = Lists.newArrayListWithExpectedSize(6);

        Set<WarnQueryFieldBo> delWarnQueryFieldBos = Sets.newHashSetWithExpectedSize(queryFieldBos.size());
        // 判断删除的是核心还是子对象
        if (HRStringUtils.equals(delWarnJoinEntityBo.getType(), "main")) {
            // 删除核心对象时，需要获取核心对象的所有字段
            delWarnQueryFieldBos = queryFieldBos.stream()
                .filter(field -> delWarnJoinEntityBo.getEntityNumber().equalsIgnoreCase(field.getEntityNumber()))
                .collect(Collectors.toSet());
            // 场景
            Set<String> fieldAlias =
                delWarnQueryFieldBos.stream().map(field -> field.getFieldAlias()).collect(Collectors.toSet());
            // Main entity: the candidate fields are all fields whose entity number matches the
            // main entity, case-insensitive.
            Map<WarnSceneControlSceneEnum, Set<String>> allControlRefFieldAlias =
                getControlRefFieldAlias(schemeNames, fieldAlias, delWarnQueryFieldBos);
            // Each reference category with at least one field adds its localized display name to
            // the list that decides the outcome.
            for (Map.Entry<WarnSceneControlSceneEnum, Set<String>> entry : allControlRefFieldAlias.entrySet()) {
                Set<String> value = entry.getValue();
                refAlias.addAll(value);
                if (value != null && !value.isEmpty()) {
                    controlSceneNames.add(entry.getKey().getDisplayName().loadKDString());
                }
            }
            // schemeNames is passed in empty; getControlRefFieldAlias hands it to the template
            // service calls.
            return checkDelEntityRef(key, delWarnJoinEntityBo.getDisplayName(), schemeNames, controlSceneNames);
        }

        // 获取删除节点的所有字段
        for (WarnJoinEntityBo joinEntity : delEntityAndSubEntityList) {
            // Sub entity: a field belongs to a deleted entity when the part of its alias before
            // the first "." equals that entity's alias, ignoring case.
            delWarnQueryFieldBos.addAll(queryFieldBos.stream()
                .filter(field -> joinEntity.getEntityAlias()
                    .equalsIgnoreCase(field.getFieldAlias().split("\\.")[0]))
                .collect(Collectors.toSet()));
        }
        // 场景
        Set<String> fieldAlias =
            delWarnQueryFieldBos.stream().map(field -> field.getFieldAlias()).collect(Collectors.toSet());
        Map<WarnSceneControlSceneEnum, Set<String>> allControlRefFieldAlias =
            getControlRefFieldAlias(schemeNames, fieldAlias, delWarnQueryFieldBos);
        for (Map.Entry<WarnSceneControlSceneEnum, Set<String>> entry : allControlRefFieldAlias.entrySet()) {
            Set<String> value = entry.getValue();
            refAlias.addAll(value);
            if (value != null && !value.isEmpty()) {
                controlSceneNames.add(entry.getKey().getDisplayName().loadKDString());
            }
        }
        // 判断删除节点和子节点
        for (WarnJoinEntityBo joinEntity : delEntityAndSubEntityList) {
            // Every call gets the same scene-name list, so any recorded category makes the first
            // call fail and stops the loop.
            if (!checkDelEntityRef(key, joinEntity.getDisplayName(), schemeNames, controlSceneNames)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 场景实体关系引用，校验当前配置[核心对象]是否存在场景关联
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean checkSceneEntityRef(WarnJoinEntityBo delWarnJoinEntityBo,
        List<WarnJoinEntityBo> delEntityAndSubEntityList) {
        // A template id of 0 means the template has not been saved, so no scene can point at it
        // yet.
        Long warnObjTplId = (Long)this.getModel().getValue("id");
        if (warnObjTplId == 0L) {
            return true;
        }
        // 查询当前模板下的所有场景ID+NAME
        Map<Long, String> sceneMap = Maps.newHashMapWithExpectedSize(16);
        // Loads every warning scene of this template from the "hmp" route, keyed by scene id with
        // its name.
        String sql = "select fid,fname from t_hrcs_warnscene where fwarnobjtplid =%s ";
        DataSet dataSet = DB.queryDataSet("WarnObjTplEntityProcessor.getControlRefFieldAlias_sceneQuery", new DBRoute("hmp"),
            String.format(sql, warnObjTplId));
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            sceneMap.put(row.getLong("fid"), row.getString("fname"));
        }
        dataSet.close();
        // A template with no scenes has no scene join relations to break.
        if (sceneMap.size() == 0) {
            return true;
        }
        List<WarnJoinEntityBo> joinEntities = null;
        // Scenes are checked one at a time, and the search stops at the first scene that joins an
        // entity onto a deleted one.
        WarningSceneService sceneService = WarningSceneService.getInstance();
        // 查询关联关系
        for (Long key : sceneMap.keySet()) {
            // 根据场景ID查询实体关联，并返回[数据库数据]
            List<WarnEntityRelationBo> entityRelations = sceneService.queryEntityRelAndAssembleBy(key);
            // 删除的实体包含子实体
            entityRelations = entityRelations.stream().filter(ref -> StringUtils.equalsIgnoreCase(delWarnJoinEntityBo.getId(), ref.getEntityId())
                || delEntityAndSubEntityList.stream().anyMatch(entity -> StringUtils.equalsIgnoreCase(entity.getId(), ref.getEntityId()))).collect(Collectors.toList());

            // 根据场景查询实体信息，并返回[数据库数据]
            joinEntities = sceneService.queryJoinEntitiesAndAssembleByID(key);
            // Copied into an effectively final variable so the lambda below can use the filtered
            // relations.
            List<WarnEntityRelationBo> finalEntityRelations = entityRelations;
            // 找出实体
            joinEntities = joinEntities.stream().filter(entity -> finalEntityRelations.stream().anyMatch(ref -> StringUtils.equalsIgnoreCase(entity.getId(), ref.getJoinEntityId()))).collect(Collectors.toList());

            // Keeps only the scene entities on the join side of relations whose left side is a
            // deleted entity; a non-empty result ends the search.
            if (CollectionUtils.isNotEmpty(joinEntities)) {
                break;
            }
        }
        // After the loop the list holds the matches of the scene that ended the search, or an
        // empty list when no scene matched.
        if (joinEntities != null && !joinEntities.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                MessageFormat.format("操作失败，此核心对象已被场景非核心对象“{0}”关联。",
                    StringUtils.join(joinEntities.stream().map(en -> en.getDisplayName()).toArray(), "、")), "WarnObjTplEntityProcessor_1",
                "hrmp-hrcs-warn-formplugin", new Object[0]));
            // The message lists the display names of the blocking scene entities, joined by "、".
            return false;
        }
        return true;
    }

    /**
     * Turns the internal key into the localized word for delete or unlock, then fails with a tip
     * naming all referencing categories when the list is non-empty.
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean checkDelEntityRef(String key, String displayName, Set<String> schemeNames,
        List<String> controlSceneNames) {
        if ("delEntity".equalsIgnoreCase(key)) {
            key = ResManager.loadKDString("删除", "WarnObjTplEntityProcessor_3", "hrmp-hrcs-warn-formplugin",
                new Object[0]);
        } else if ("unlock".equalsIgnoreCase(key)) {
            key = ResManager.loadKDString("解锁", "WarnObjTplEntityProcessor_4", "hrmp-hrcs-warn-formplugin",
                new Object[0]);
        }
        // displayName and schemeNames do not affect the result; only the category list decides.
        if (!controlSceneNames.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                MessageFormat.format("该实体或子实体下有字段被“{0}”引用。请先取消引用关系，再进行{1}操作。",
                    StringUtils.join(controlSceneNames, "、"), key), "WarnObjTplEntityProcessor_2",
                "hrmp-hrcs-warn-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 获取当前计算字段
     */
    @ExcludeFromJacocoGeneratedReport
    private WarnCalFieldBo getCurrentCalField() {
        // The current AD condition calculated field is held in the page cache as JSON; returns
        // null when nothing is cached.
        String currentCalFieldStr = getPageCache().get("CACHE_CURRENT_AD_CONDITION_FIELD");
        if (HRStringUtils.isEmpty(currentCalFieldStr)) {
            return null;
        }
        return SerializationUtils.fromJsonString(currentCalFieldStr, WarnCalFieldBo.class);
    }

    /**
     * @param schemeNames         需要返回的场景方案统计
     * @param fieldAlias          所有字段
     * @param delWarnQueryFieldBos 删除节点字段
     */
    @ExcludeFromJacocoGeneratedReport
    public Map<WarnSceneControlSceneEnum, Set<String>> getControlRefFieldAlias(Set<String> schemeNames,
        Set<String> fieldAlias, Set<WarnQueryFieldBo> delWarnQueryFieldBos) {
        // The checks run in a fixed order, and the first two return right away with a single-entry
        // map: data filter, then the current AD condition field, then scenes, then scene schemes.
        Map<WarnSceneControlSceneEnum, Set<String>> refFieldAliasMap = Maps.newHashMapWithExpectedSize(9);
        // 判断数据过滤引用字段
        Set<String> dataRefFieldAlias =
            WarnObjComUtils.getDataFilterRefField((String)this.getModel().getValue("datafilter"), delWarnQueryFieldBos);
        // The template's "datafilter" value is checked against the fields being deleted; any hit
        // ends the search under DATA_FILTER.
        if (!dataRefFieldAlias.isEmpty()) {
            refFieldAliasMap.put(WarnSceneControlSceneEnum.DATA_FILTER, dataRefFieldAlias);
            return refFieldAliasMap;
        }
        // 判断AD计算字段引用字段
        WarnCalFieldBo warnCalFieldBo = getCurrentCalField();
        // Only reached when the data filter references none of the fields, so the set is still
        // empty and collects just the aliases referenced by the cached AD condition field.
        if (warnCalFieldBo != null && CollectionUtils.isNotEmpty(warnCalFieldBo.getRefEntityFields())) {
            dataRefFieldAlias.addAll(fieldAlias.stream().filter(
                fieldAlia -> warnCalFieldBo.getRefEntityFields().contains(fieldAlia)
            ).collect(Collectors.toSet()));
            if (!dataRefFieldAlias.isEmpty()) {
                refFieldAliasMap.put(WarnSceneControlSceneEnum.RC_AD_FILTER, dataRefFieldAlias);
                return refFieldAliasMap;
            }
        }
        // 判断场景引用字段
        Set<Long> sceneIds = Sets.newHashSetWithExpectedSize(16);
        // The template id is read again from the model for the scene checks done by the service.
        Long warnObjTplId = (Long)this.getModel().getValue("id");
        WarnObjTplService warnObjTplService = WarnObjTplService.getInstance();
        // The service adds scene-based categories to the map and collects scene ids that the
        // scheme check below uses.
        warnObjTplService.checkWarnSceneFields(warnObjTplId, schemeNames, fieldAlias, delWarnQueryFieldBos,
            refFieldAliasMap, sceneIds);
        // Scene references take priority, so the scheme check runs only when no scene references
        // were found.
        if (refFieldAliasMap.size() > 0) {
            return refFieldAliasMap;
        }
        // 判断场景方案引用字段
        warnObjTplService.checkWarnSchemeFields(schemeNames, fieldAlias, refFieldAliasMap, sceneIds);
        // The map may be empty, which lets the deletion or unlock go ahead.
        return refFieldAliasMap;
    }

    /**
     * 确认删除后的回调，统一处理
     */
    @ExcludeFromJacocoGeneratedReport
    public void deleteEntityCustomEvent() {
        // Applies a deletion validated by delEntity. It relies on the "deleteEntityInfo" and
        // "delRefCalculateFieldNums" caches that delEntity writes, so delEntity must run first.
        CustomControl customcontrol = getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "confirmDelete");
        dataMap.put("time", System.currentTimeMillis());
        String deleteEntityInfo = this.getView().getPageCache().get("deleteEntityInfo");
        WarnJoinEntityBo deleteWarnJoinEntityBo = JSON.parseObject(deleteEntityInfo, WarnJoinEntityBo.class);
        // Works on the cached entity list and writes it back at the end, so the removals and
        // renumbering below become the new cache.
        List<WarnJoinEntityBo> allJoinEntity = this.getAllJoinEntity();
        // 要删除了将删除的实体从JoinEntityList中删除掉，其他实体的LongNumber做个重新编排
        if (HRStringUtils.equals(deleteWarnJoinEntityBo.getType(), "sub")) {
            // 拿到要删除的全部子实体的别名并从AllJoinEntity中删除
            Set<String> delEntityAliasSet = allJoinEntity.stream()
                .filter(joinEntity -> HRStringUtils.equals(joinEntity.getEntityAlias(), deleteWarnJoinEntityBo.getEntityAlias()) || (
                    joinEntity.getLongNumber() != null && joinEntity.getLongNumber()
                        .startsWith(deleteWarnJoinEntityBo.getLongNumber() + "!"))).map(JoinEntityCommonBo::getEntityAlias)
                .collect(Collectors.toSet());
            // Removes the target and every entity whose long number sits below it; unlike the
            // validation step, this does not look at the core flag.
            allJoinEntity.removeIf(joinEntity -> delEntityAliasSet.contains(joinEntity.getEntityAlias()));

            // 重新给实体做编排
            String parentPrefix = deleteWarnJoinEntityBo.getLongNumber().substring(0,
                deleteWarnJoinEntityBo.getLongNumber().lastIndexOf("!") + 1);
            // parentPrefix is the parent long number plus "!": deleting "0!2" gives
            // "0!", which selects the siblings and their descendants but not the root "0".
            List<WarnJoinEntityBo> subEntities = allJoinEntity.stream()
                .filter(joinEntity -> joinEntity.getLongNumber().startsWith(parentPrefix))
                .collect(Collectors.toList());
            // 要删除的那个LongNumber
            String[] delNumSpArr = deleteWarnJoinEntityBo.getLongNumber().split("!");
            // 要删除的位置
            int index = delNumSpArr.length - 1;
            // index is the depth of the deleted entity in the long number and delNumSp its
            // position among siblings; for "0!2", index is 1 and delNumSp is 2.
            int delNumSp = Integer.parseInt(delNumSpArr[index]);
            for (WarnJoinEntityBo subEntity : subEntities) {
                String longNumber = subEntity.getLongNumber();
                String[] numSpArr = longNumber.split("!");
                // 子实体现在的LongNumber
                int numSp = Integer.parseInt(numSpArr[index]);

                // 如果比要删除的某个子实体小 则不需要改
                if (numSp < delNumSp) {
                    // Siblings before the deleted one keep their numbers, so "0!1" stays as it is.
                    continue;
                }
                // 大于等于要删除的LongNumber 则全体减一
                numSp--;
                // Later siblings and all their descendants shift down by one at that depth: "0!3"
                // becomes "0!2" and "0!3!1" becomes "0!2!1". This keeps the numbering gap-free,
                // which sortEntities needs.
                List<String> newLongNumberList = Lists.newArrayListWithCapacity(10);
                for (int i = 0; i < numSpArr.length; i++) {
                    if (i == index) {
                        // 拿到位置后重新设置值
                        newLongNumberList.add(String.valueOf(numSp));
                    } else {
                        // 其他值不变
                        newLongNumberList.add(numSpArr[i]);
                    }
                }
                String newLongNumber = String.join("!", newLongNumberList);
                subEntity.setLongNumber(newLongNumber);
                // A result of "0" has no "!" to cut a parent from, so the long number is cleared
                // instead; every other result gets its parent by dropping the last segment, so
                // "0!2!1" gets "0!2".
                if (HRStringUtils.equals(newLongNumber, "0")) {
                    subEntity.setLongNumber(null);
                } else {
                    subEntity.setParentLongNumber(newLongNumber.substring(0, newLongNumber.lastIndexOf("!")));
                }
            }
            dataMap.put("entityType", "sub");

            // 要删除的字段从字段列表中删除
            String allFieldTreeNodesStr = this.getView().getPageCache().get("allFieldTreeNodes");
            List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(allFieldTreeNodesStr, FieldTreeNode.class);
            // Removes the tree nodes whose field alias starts with a deleted alias plus ".", so
            // alias "t1" does not remove the fields of "t10".
            for (String delEntityAlias : delEntityAliasSet) {
                fieldTreeNodes.removeIf(node -> node.getFieldAlias().startsWith(delEntityAlias + "."));
            }
            this.getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(fieldTreeNodes));
        } else {
            // 删除主实体的情况下把全部清除
            allJoinEntity.clear();
            // Deleting the main entity clears every entity, the whole field tree and the relations
            // cache.
            this.getView().getPageCache().remove("allFieldTreeNodes");
            this.getView().getPageCache().remove("entityRelations");
            dataMap.put("entityType", "main");
        }
        // The client receives the full remaining entity list, not just the deleted entity.
        this.getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(allJoinEntity));
        dataMap.put("entityInfo", allJoinEntity);

        // 移除引用了被删除实体的计算字段
        String calFieldsStr = this.getView().getPageCache().get("calculateFields");
        if (HRStringUtils.isNotEmpty(calFieldsStr)) {
            List<WarnCalFieldBo> calFieldList = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
            // The delete set comes from the cache filled by delEntity; without it, the calculated
            // fields are sent back unchanged.
            String delRefCalculateFieldNumsStr = this.getView().getPageCache().get("delRefCalculateFieldNums");
            if (HRStringUtils.isNotEmpty(delRefCalculateFieldNumsStr)) {
                Set<String> delRefCalculateFieldNums =
                    (Set<String>)SerializationUtils.fromJsonString(delRefCalculateFieldNumsStr, Set.class);
                calFieldList.removeIf(calField -> delRefCalculateFieldNums.contains(calField.getFieldNumber()));
            }
            dataMap.put("calFields", calFieldList);
            this.getView().getPageCache().put("calculateFields", SerializationUtils.toJsonString(calFieldList));
            // The referenced aliases are rebuilt from the remaining calculated fields so the
            // control can refresh what is still in use.
            List<String> refFieldAliasList = getAllRefFieldAliasByCalField(calFieldList);
            dataMap.put("refFieldAliasList", refFieldAliasList);
        }
        customcontrol.setData(dataMap);
    }

    /**
     * 点击关联关系按钮
     */
    public void clickRelevance(CustomEventArgs args) {
        // The payload is the serialized relation being edited; it is handed to the dialog
        // unchanged.
        String relationStr = args.getEventArgs();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hbp_setentityrelation");
        formShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        // A preset template always opens the dialog read-only, whatever the page status.
        if (this.getModel().getValue("issyspreset") == Boolean.TRUE) {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog's form id is also the close-callback key, which leads back to
        // updateEntityRelation through the plugin.
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "hbp_setentityrelation"));
        formShowParameter.setCustomParam("relation", relationStr);
        // The first cached entity is taken as the main one, so the root must come first in the
        // cached list; an empty cache makes get(0) throw.
        formShowParameter.setCustomParam("mainEntityAlias", this.getAllJoinEntity().get(0).getEntityAlias());
        formShowParameter.setCustomParam("hideJoinType", "right");
        // The "right" join type is always hidden, and "view" is sent only when the page is
        // read-only or the template is preset.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW
            || this.getModel().getValue("issyspreset") == Boolean.TRUE) {
            formShowParameter.setCustomParam("pageStatus", "view");
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * 关联关系弹窗返回参数
     */
    public void updateEntityRelation(Object returnData) {
        // The dialog returns the edited relation as JSON; it is stored on the join entity and
        // echoed to the control.
        WarnEntityRelationBo entityRelation =
            SerializationUtils.fromJsonString(returnData.toString(), WarnEntityRelationBo.class);
        updateEntityRelationCache(entityRelation);
        CustomControl customcontrol = getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "setEntityRelation");
        dataMap.put("entityRelation", entityRelation);
        dataMap.put("time", System.currentTimeMillis());
        customcontrol.setData(dataMap);
    }

    /**
     * Sets the relation on the cached entity whose alias matches the join side. If none matches,
     * the list is written back unchanged.
     */
    private void updateEntityRelationCache(WarnEntityRelationBo entityRelation) {
        List<WarnJoinEntityBo> allJoinEntity = this.getAllJoinEntity();

        allJoinEntity.stream()
            .filter(entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityRelation.getJoinEntityAlias()))
            .findAny()
            .ifPresent(entityBo -> entityBo.setEntityRelation(entityRelation));

        // The whole list is written back because the cache holds one JSON string and not separate
        // entries.
        this.getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(allJoinEntity));
    }

    /**
     * 将拖拽的实体放到缓存中
     */
    private void addJoinEntity(WarnJoinEntityBo addJoinEntity) {
        // Appends without a duplicate check, so dragging the same alias twice leaves two entries.
        String entityStr = getView().getPageCache().get("joinEntities");
        List<WarnJoinEntityBo> joinEntities;
        if (HRStringUtils.isNotEmpty(entityStr)) {
            joinEntities = JSON.parseArray(entityStr, WarnJoinEntityBo.class);
        } else {
            // An empty or missing cache starts a new list, so the first dragged entity also
            // creates the cache.
            joinEntities = Lists.newArrayListWithCapacity(10);
        }
        joinEntities.add(addJoinEntity);
        getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
    }

    /**
     * 根据添加的实体生成实体的元数据信息
     */
    private FieldTreeNode addEntityFields(String entityAlias, String entityNumber, String entityType) {
        boolean isMainEntity = HRStringUtils.equals(entityType, "main");
        // 生成实体对应的元数据树的结构字段
        FieldDefineService service = new FieldDefineService();
        // The field tree is built with the HR person query option turned on, and the main flag
        // comes from the entity type.
        service.setShowHRPersonQuery(true);
        return service.getEntityFiledBo(entityNumber, entityAlias, isMainEntity, null);
    }

    /**
     * Needs the "joinEntities" cache to be present; dragEntity ensures this by adding the entity
     * before it calls this lookup.
     */
    private Optional<WarnJoinEntityBo> getEntityBoByLongNumber(String longNumber) {
        String entityStr = getView().getPageCache().get("joinEntities");
        List<WarnJoinEntityBo> joinEntities = JSON.parseArray(entityStr, WarnJoinEntityBo.class);
        // Long numbers are expected to be unique, so any match is the parent.
        return joinEntities.stream().filter(entity -> HRStringUtils.equals(entity.getLongNumber(), longNumber))
            .findAny();
    }

    /**
     * 判断被删除实体的字段是否被数据过滤器或聚合引用
     */
    private boolean isEntityRefDataFilterOrPivot(WarnJoinEntityBo delWarnJoinEntityBo, Set<String> refAlias) {
        String queryFieldsStr = this.getView().getPageCache().get("queryFields");
        if (HRStringUtils.isEmpty(queryFieldsStr) || refAlias.isEmpty()) {
            return false;
        } else {
            List<WarnQueryFieldBo> queryFieldBos = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
            Set<String> entityNums =
                queryFieldBos.stream().filter(field -> refAlias.contains(field.getFieldAlias())).map(field -> field.getFieldAlias().split("\\.")[0])
                    .collect(Collectors.toSet());
            return entityNums.contains(delWarnJoinEntityBo.getEntityAlias());
        }
    }

    /**
     * 将处理后的实体进行重新排序
     */
    @ExcludeFromJacocoGeneratedReport
    public List<WarnJoinEntityBo> sortEntities(List<WarnJoinEntityBo> joinEntities) {
        // Rebuilds the cached order as a depth-first walk from root "0". Example: "0", "0!2",
        // "0!1", "0!1!1" becomes "0", "0!1", "0!1!1", "0!2".
        List<WarnJoinEntityBo> result = Lists.newArrayListWithExpectedSize(joinEntities.size());
        // Keyed by long number; a duplicate long number makes Collectors.toMap throw.
        Map<String, WarnJoinEntityBo> joinEntityMap =
            joinEntities.stream().collect(Collectors.toMap(JoinEntityCommonBo::getLongNumber, Function.identity()));
        // 放入根节点
        WarnJoinEntityBo rootEntity = joinEntityMap.get("0");
        // Without an entity numbered "0" the list starts with null.
        result.add(rootEntity);

        // Children must be numbered from 1 with no gaps: an entity whose number is reached only
        // after a gap, such as "0!2" when "0!1" is missing, never appears in the result.
        findSub("0", joinEntityMap, result);
        return result;
    }

    /**
     * 把没排序的实体按照父子结构进行排序
     */
    @ExcludeFromJacocoGeneratedReport
    private void findSub(String parentLongNumber, Map<String, WarnJoinEntityBo> joinEntityMap,
        List<WarnJoinEntityBo> sortedResult) {
        // Each visit removes entries from the map, so an empty map means every entity has been
        // placed and no more searching is needed.
        if (joinEntityMap.isEmpty()) {
            return;
        }

        // Children are numbered from 1, and the walk stops at the first missing number.
        int i = 1;
        while (true) {//找子子节点
            String longNum = parentLongNumber + "!" + i;
            // remove both fetches and consumes the child, so no entity is added twice.
            WarnJoinEntityBo subEntity = joinEntityMap.remove(longNum);
            if (subEntity == null) {
                return;
            }
            sortedResult.add(subEntity);
            // Recursing before the next sibling places the whole subtree of "0!1" ahead of "0!2".
            findSub(longNum, joinEntityMap, sortedResult);
            i++;
        }
    }


}

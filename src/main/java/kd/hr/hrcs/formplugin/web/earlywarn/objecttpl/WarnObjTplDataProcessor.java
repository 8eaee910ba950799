/*
 * Handles the field-definition step of an early-warning object template form, driven by JSON
 * events from a custom front-end control. getAllData turns the event payload into JSON strings in
 * the page cache: joined entities, their relations, query fields, calculated fields and the
 * matching field tree nodes. It then invokes the preview, next-step or save operation.
 * validateFieldDefineData reads those same cache keys back, so it only sees what the latest
 * getAllData stored. For next step on a saved record, it also checks that fields used by
 * referencing schemes are still selected. Changing the data source reloads the tree into
 * customcontrolap and removes the cached entities and fields.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 预警对象模板数据定义的事件处理
 */
public class WarnObjTplDataProcessor extends WarnObjTplCommonProcessor {


	/**
	 * Page cache key for the current data source type; "virtual" picks virtual-object wording and
	 * the rollback target, and any other value is treated as a business object.
	 */
	private static final String DATA_SOURCE = "changeDataSourceConfirm_dataSource";

	public WarnObjTplDataProcessor(HRDataBaseEdit plugin) {
		super(plugin);
	}


	/**
	 * 实体、字段等本地缓存
	 */
	public void getAllData(CustomEventArgs args) {
		// The payload is a JSON map whose keys entityNodes, queryFields, calFields and operate are
		// read below; each section is cached independently of the others.
		Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.fromJsonString(args.getEventArgs(), Map.class);

		// 实体节点
		Object entityNodes = dataMap.get("entityNodes");
		// Re-serialized entity nodes are cached under joinEntities, the key that
		// validateFieldDefineData checks first and clearEntityAndFields removes.
		String joinEntitiesStr = SerializationUtils.toJsonString(entityNodes);
		getView().getPageCache().put("joinEntities", joinEntitiesStr);

		// These start as empty lists, so when no entity JSON arrives the cached entityRelations is
		// still an empty JSON array and no core aliases exist.
		List<WarnEntityRelationBo> entityRelationBos = Lists.newArrayListWithCapacity(10);
		// 核心实体别名集合
		List<String> objTplEntityAliases = Lists.newArrayListWithCapacity(10);
		if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
			List<WarnJoinEntityBo> queryEntityBos = JSON.parseArray(joinEntitiesStr, WarnJoinEntityBo.class);
			// Aliases of core entities only; below they decide which query fields get a field tree
			// node.
			objTplEntityAliases = queryEntityBos.stream().filter(e -> e.isCore()).map(e -> e.getEntityAlias()).collect(Collectors.toList());
			// Entities that carry no relation are dropped, so the cached relation list can be
			// shorter than the entity list.
			List<EntityRelationCommonBo> entityRelationCommonBos = queryEntityBos.stream().map(JoinEntityCommonBo::getEntityRelation).filter(Objects::nonNull).collect(Collectors.toList());
			//关联关系
			entityRelationBos = WarnComplexObjTransferUtil.reverseEntityRelationBos(entityRelationCommonBos);
		}
		getView().getPageCache().put("entityRelations", SerializationUtils.toJsonString(entityRelationBos));

		// 查询字段
		Object queryFields = dataMap.get("queryFields");
		// Query fields go through the inherited selection filter before caching, so the cache
		// holds only what that filter returns.
		List<WarnQueryFieldBo> queryFieldBos = getSelectedQueryFields(queryFields);
		getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFieldBos));

		// 计算字段
		Object calFields = dataMap.get("calFields");
		List<WarnCalFieldBo> calculateFieldBos = Lists.newArrayListWithCapacity(10);
		// Same pattern as the entity nodes: serialize the raw value, parse it when non-empty, and
		// cache an empty list otherwise.
		String calFieldsStr = SerializationUtils.toJsonString(calFields);
		if (HRStringUtils.isNotEmpty(calFieldsStr)) {
			calculateFieldBos = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
		}
		getView().getPageCache().put("calculateFields", SerializationUtils.toJsonString(calculateFieldBos));

		// allFieldTreeNodes must already be in the cache; without it allQueryFieldTreeNodes is
		// left unchanged rather than cleared.
		String fieldTreeNodeStr = getView().getPageCache().get("allFieldTreeNodes");
		if (HRStringUtils.isNotEmpty(fieldTreeNodeStr)) {
			List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(fieldTreeNodeStr, FieldTreeNode.class);
			List<FieldTreeNode> queryFieldTreeNodes = Lists.newArrayListWithCapacity(queryFieldBos.size());
			// Effectively final copy, needed because the lambda cannot capture
			// objTplEntityAliases, which is reassigned above.
			List<String> finalObjTplEntityAliases = objTplEntityAliases;
			queryFieldBos.stream().forEach(field -> {
				if (finalObjTplEntityAliases.contains(field.getEntityNumber())) {
					// A field qualifies when its entity is core and either its alias equals its
					// path ignoring case, or the alias text before the first dot is a core alias.
					// For example, alias "a.b" with core alias "a" qualifies even though it
					// differs from its path.
					if (StringUtils.equalsIgnoreCase(field.getFieldAlias(), field.getFieldPath()) || finalObjTplEntityAliases.contains(field.getFieldAlias().split("\\.")[0])) {
						// 主表字段、子实体的主表字段
						Optional<FieldTreeNode> fieldTreeNode = fieldTreeNodes.stream().filter(node -> field.getFieldAlias().equalsIgnoreCase(node.getFieldAlias())).findFirst();
						// Only the first tree node whose alias matches ignoring case is taken;
						// fields with no matching node are skipped silently.
						if (fieldTreeNode.isPresent()) {
							queryFieldTreeNodes.add(fieldTreeNode.get());
						}
					}
				}
			});
			getView().getPageCache().put("allQueryFieldTreeNodes", SerializationUtils.toJsonString(queryFieldTreeNodes));
		}

		// The operation runs after every cache write above, so the validation it triggers reads
		// this payload's data; any other operate value only refreshes the cache.
		String operate = (String) dataMap.get("operate");
		// 数据预览、下一步、保存
		if (HRStringUtils.equals(operate, "dataPreview")) {
			// 数据预览
			getView().invokeOperation("previewdata");
		} else if (HRStringUtils.equals(operate, "nextStep")) {
			getView().invokeOperation("nextstep");
		} else if (HRStringUtils.equals(operate, "save")) {
			// 保存
			getView().invokeOperation("save");
		}

	}

	/**
	 * 字段数据定义数据校验逻辑
	 */
	public boolean validateFieldDefineData(String op) {
		// Empty defaults let cache keys that are missing behave as empty lists in every check
		// below.
		List<WarnJoinEntityBo> joinEntities = Collections.emptyList();
		List<WarnEntityRelationBo> entityRelations = Collections.emptyList();
		List<WarnQueryFieldBo> queryFields = Collections.emptyList();
		List<WarnCalFieldBo> calculateFields = Collections.emptyList();

		String joinEntitiesStr = getView().getPageCache().get("joinEntities");
		String queryFieldsStr = getView().getPageCache().get("queryFields");
		String entityRelationsStr = getView().getPageCache().get("entityRelations");
		String calculateFieldsStr = getView().getPageCache().get("calculateFields");
		if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
			joinEntities = JSON.parseArray(joinEntitiesStr, WarnJoinEntityBo.class);
		}
		if (HRStringUtils.isNotEmpty(entityRelationsStr)) {
			entityRelations = JSON.parseArray(entityRelationsStr, WarnEntityRelationBo.class);
		}


		// With no joined entities the message depends on the cached data source type, and nothing
		// else is validated.
		if (HRStringUtils.isEmpty(joinEntitiesStr) || joinEntities.isEmpty()) {
			// 未选择实体时，按数据源类型提示
			String dataSource = getView().getPageCache().get(DATA_SOURCE);
			if (HRStringUtils.equals(dataSource, "virtual")) {
				getView().showTipNotification(ResManager.loadKDString("请选择虚拟对象后重试。", "WarnObjDataProcessor_17", "hrmp-hrcs-formplugin"));
			} else {
				getView().showTipNotification(ResManager.loadKDString("请选择业务对象后重试。", "WarnObjDataProcessor_12", "hrmp-hrcs-formplugin"));
			}
			return false;
		}

		// Every entity except the one typed "main" needs a relation whose joinEntityAlias equals
		// its alias and whose own entityAlias is non-empty.
		for (WarnJoinEntityBo joinEntity : joinEntities) {
			if (HRStringUtils.equals(joinEntity.getType(), "main")) {
				// 主表不需要关联关系
				continue;
			}
			Optional<WarnEntityRelationBo> relationOptional = entityRelations.stream()
				.filter(relation -> relation != null && HRStringUtils.isNotEmpty(relation.getEntityAlias())
					&& HRStringUtils.equals(relation.getJoinEntityAlias(), joinEntity.getEntityAlias())).findAny();

			boolean noSet = false;
			// The condition check runs before noSet is acted on. So a "none" relation without
			// conditions reports missing conditions, while a "none" relation with conditions
			// reports a missing relation.
			if (relationOptional.isPresent()) {
				// 关联类型为 none 视为未设置
				if (HRStringUtils.equals(relationOptional.get().getJoinType(), "none")) {
					noSet = true;
				}
				EntityRelationCommonBo entityRelation = relationOptional.get();
				List<JoinConditionBo> conditions = entityRelation.getConditions();
				if (conditions == null || conditions.isEmpty() || HRStringUtils.isEmpty(entityRelation.getJoinType())) {
					// 存在业务对象实体未设置关联条件，提示
					getView().showTipNotification(ResManager.loadKDString("存在业务对象未设置关联关系条件，请操作后重试。", "WarnObjDataProcessor_24", "hrmp-hrcs-formplugin"));
					return false;
				}
			} else {
				noSet = true;
			}

			if (noSet) {
				// 存在业务对象实体未设置时，提示
				getView().showTipNotification(ResManager.loadKDString("存在业务对象未设置关联关系，请操作后重试。", "WarnObjDataProcessor_1", "hrmp-hrcs-formplugin"));
				return false;
			}
		}

		if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
			queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
		}
		if (HRStringUtils.isNotEmpty(calculateFieldsStr)) {
			calculateFields = JSON.parseArray(calculateFieldsStr, WarnCalFieldBo.class);
		}
		// Both lists empty fails at once. If only the query fields are empty, at least one
		// calculated field must be selected, and save then returns true without further checks.
		// When query fields exist, calculated-field selection is not examined.
		if (queryFields.isEmpty() && calculateFields.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请勾选字段后重试。", "WarnObjDataProcessor_2", "hrmp-hrcs-formplugin"));
			return false;
		} else if (queryFields.isEmpty()) {
			boolean hasSelected = false;
			for (WarnCalFieldBo calculateField : calculateFields) {
				if (calculateField.getSelected()) {
					hasSelected = true;
					break;
				}
			}
			if (hasSelected == false) {
				getView().showTipNotification(ResManager.loadKDString("请勾选字段后重试。", "WarnObjDataProcessor_2", "hrmp-hrcs-formplugin"));
				return false;
			} else if (HRStringUtils.equals(op, "save")) {
				return true;
			}
		}

		// 下一步引用校验逻辑
		if ("nextstep".equalsIgnoreCase(op)) {
			return validateQueryFieldRefByScheme(queryFields, calculateFields);
		}
		return true;
	}


	/**
	 * Returns false when schemes referencing this saved scene use fields that are no longer
	 * present. The current set is the query field aliases plus the numbers of selected calculated
	 * fields. Each scheme's references come from the scheme itself, its message configuration and
	 * the rcuser values in rcrelationentryentity.
	 */
	private boolean validateQueryFieldRefByScheme(List<WarnQueryFieldBo> queryFields, List<WarnCalFieldBo> calFields) {
		DynamicObject sceneDy = getModel().getDataEntity();
		// A record not yet loaded from the database cannot be referenced by any scheme, so it
		// passes.
		if (!sceneDy.getDataEntityState().getFromDatabase()) {
			// 新增状态不需要校验
			return true;
		}

		Long sceneObjPkId = sceneDy.getLong("id");

		Set<String> fieldAliasSet = Sets.newHashSetWithExpectedSize(16);
		calFields = calFields.stream().filter(WarnCalFieldBo::getSelected).collect(Collectors.toList());
		fieldAliasSet.addAll(queryFields.stream().map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toSet()));
		fieldAliasSet.addAll(calFields.stream().map(WarnCalFieldBo::getFieldNumber).collect(Collectors.toSet()));


		DynamicObject[] refSchemeDys = WarnSchemeService.getSceneRefSchemeDys(sceneObjPkId);
		// 方案引用但已不在当前字段中的字段
		Set<String> refFieldAll = Sets.newHashSetWithExpectedSize(16);
		Map<String, Set<String>> refFieldMap = Maps.newHashMapWithExpectedSize(16);
		if (refSchemeDys != null && refSchemeDys.length > 0) {
			// 有引用情况

			// 方案绑定的信息配置
			DynamicObject[] schemeMsgConfDys = WarnSchemeService.getSchemeMsgConfDys(Arrays.stream(refSchemeDys).map(DataEntityBase::getPkValue).toArray());
			// Message configs are keyed by sourceid; if two share one, the later one wins.
			Map<Object, DynamicObject> schemeIdToMsgConf = Arrays.stream(schemeMsgConfDys).collect(Collectors.toMap(dy -> dy.get("sourceid"), Function.identity(), (x, y) -> y));


			for (DynamicObject refSchemeDy : refSchemeDys) {
				// 每个方案的引用字段
				Set<String> refFields = Sets.newHashSetWithExpectedSize(16);

				// 方案引用字段
				refFields.addAll(WarnSchemeService.getSchemeDyBCRefFieldAlias(refSchemeDy));

				// 方案绑定信息配置引用字段
				DynamicObject msgConfig = schemeIdToMsgConf.get(refSchemeDy.getPkValue());
				if (msgConfig != null) {
					refFields.addAll(WarnSchemeService.getMsgConfigRefFieldAlias(msgConfig));
				}

				// 方案分录 rcrelationentryentity 中引用的字段
				DynamicObjectCollection detailEntry = refSchemeDy.getDynamicObjectCollection("rcrelationentryentity");
				if(detailEntry !=null){
					refFields.addAll(detailEntry.stream().map(m->m.getString("rcuser")).collect(Collectors.toSet()));
				}

				// 方案名称 => 引用字段
				refFieldMap.put(refSchemeDy.getString("name"), refFields);
			}
		}

		// removeAll changes the map's sets in place, so the name collection below only counts
		// schemes that still miss something. For example, references {a, b.id, c} with current {a}
		// leave {b.id, c}, and refFieldAll gains only c. A scheme missing only ".id" fields is
		// still named.
		for (Map.Entry<String, Set<String>> entry : refFieldMap.entrySet()) {
			// 除去自身字段后：
			entry.getValue().removeAll(fieldAliasSet);
			// 获取对象字段，不用获取带 .id 的简化字段
			refFieldAll.addAll(entry.getValue().stream().filter(field -> !field.endsWith(".id")).collect(Collectors.toSet()));
		}

		if (!refFieldAll.isEmpty()) {

			// Stored query fields are looked up for the missing aliases. entityNumberRemain keeps
			// the entities that no current query field belongs to any more, meaning the whole
			// object was deselected.
			DynamicObject[] dbQueryFields = WarningSceneService.getInstance().loadSceneQueryFieldsByFieldAlias(sceneObjPkId, refFieldAll);
			Set<String> entityNumbers = Arrays.stream(dbQueryFields).map(e -> e.getString("entitynumber")).collect(Collectors.toSet());
			Set<String> entityNumberRemain = Sets.newHashSetWithExpectedSize(16);
			entityNumberRemain.addAll(entityNumbers);
			entityNumberRemain.removeAll(queryFields.stream().map(e -> e.getEntityNumber()).collect(Collectors.toSet()));
			// 被引用方案名称集合
			Set<String> refSchemeNames = Sets.newHashSetWithExpectedSize(16);
			for (Map.Entry<String, Set<String>> entry : refFieldMap.entrySet()) {
				if (entry.getValue().size() > 0) {
					refSchemeNames.add(entry.getKey());
				}
			}

			if (entityNumberRemain.size() > 0) {
				// 取消对象的所有引用字段
				Set<String> entityNames = entityNumbers.stream().map(e -> EntityMetadataCache.getDataEntityType(e).getDisplayName().getLocaleValue()).collect(Collectors.toSet());
				// The joiner "”、“" combines with the quotes in the message pattern to quote each
				// name separately.
				getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("修改失败，预警方案“{1}”引用了此预警对象字段。",
					"WarnSceneValidator_1", "hrmp-hrcs-warn-opplugin"),
					String.join("”、“", entityNames),
					String.join("”、“", refSchemeNames)));
				return false;
			} else {
				// If the missing aliases match stored query fields whose entities are still
				// present, the field-level message lists their fieldname values. If none match,
				// control falls to the calculated-field message.
				if (entityNumbers != null && entityNumbers.size() != 0) {
					// 实体下数据库字段的被引用提醒
					Set<String> entityNames = entityNumbers.stream().map(e -> EntityMetadataCache.getDataEntityType(e).getDisplayName().getLocaleValue()).collect(Collectors.toSet());
					getView().showTipNotification(MessageFormat.format(
						ResManager.loadKDString("“{0}”业务对象中的“{1}”字段取消选中失败，其已被预警方案“{2}”引用。", "WarnSceneValidator_2", "hrmp-hrcs-warn-opplugin"),
						String.join("”、“", entityNames),
						String.join("”、“", Arrays.stream(dbQueryFields).map(e -> e.getString("fieldname")).collect(Collectors.toList())),
						String.join("”、“", refSchemeNames)));
					return false;
				}
			}
			// 计算字段被引用情况提醒
			DynamicObject[] calculateFields = WarnCalcFieldService.getInstance().loadAllFieldCalFieldsBySourceId(sceneObjPkId);
			// Calculated fields are matched by number against the missing aliases; any path
			// through this block returns false.
			Set<String> calFieldNames = Arrays.stream(calculateFields).filter(e -> refFieldAll.contains(e.getString("number"))).map(e -> e.getString("name")).collect(Collectors.toSet());

			getView().showTipNotification(MessageFormat.format(
				ResManager.loadKDString("“{0}”计算字段删除失败，该字段已被预警方案“{1}”引用。", "WarnSceneValidator_6", "hrmp-hrcs-warn-opplugin"),
				String.join("”、“", calFieldNames),
				String.join("”、“", refSchemeNames)));
			return false;
		}
		return true;
	}

	/**
	 * 修改数据源
	 */
	@ExcludeFromJacocoGeneratedReport
	public void confirmChangeDataSource(int result) {
		// By now the cache already holds the newly chosen type. Yes applies it; any other answer
		// flips the cache back to the other of the two types.
		String dataSource = getView().getPageCache().get(DATA_SOURCE);
		if (result == MessageBoxResult.Yes.getValue()) {
			// 选择确认
			changeDataSource(dataSource);
		} else {
			// 回退到之前的值
			if (HRStringUtils.equals(dataSource, "virtual")) {
				getView().getPageCache().put(DATA_SOURCE, "business");
			} else {
				getView().getPageCache().put(DATA_SOURCE, "virtual");
			}
		}
	}

	@ExcludeFromJacocoGeneratedReport
	private void changeDataSource(String dataSource) {
		// The payload tells customcontrolap to reload the data source tree and entity list; the
		// timestamp makes each payload differ so the front end responds every time.
		FieldDefineService fieldDefineService = new FieldDefineService();
		Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
		dataMap.put("method", "changeDataSource");

		List<DataSourceCloudBo> dataSourceCloudBos = fieldDefineService.getDataSourceTree();
		Object entities = fieldDefineService.getAllEntities(dataSourceCloudBos);
		dataMap.put("dataSource", dataSourceCloudBos);
		dataMap.put("entities", entities);
		// 此参数用于触发前端执行响应
		dataMap.put("time", System.currentTimeMillis());
		CustomControl customcontrol = getView().getControl("customcontrolap");
		customcontrol.setData(dataMap);

		// Clearing the cache afterwards makes validateFieldDefineData report that no object is
		// selected until the front end sends new data.
		clearEntityAndFields();
	}

	@ExcludeFromJacocoGeneratedReport
	private void clearEntityAndFields() {
		getView().getPageCache().remove("allFieldTreeNodes");
		getView().getPageCache().remove("joinEntities");
		getView().getPageCache().remove("entityRelations");
		getView().getPageCache().remove("queryFields");
		getView().getPageCache().remove("calculateFields");
	}

	/**
	 * 编号校验逻辑
	 */
	public boolean validateNumber(String nextTab) {
		// Only moving to the definefield tab is checked; the pattern's * quantifier also accepts
		// an empty number.
		if (HRStringUtils.equals(nextTab, "definefield")) {
			String number = (String) getModel().getValue("number");
			// 编号仅支持字母、数字、下划线
			return Pattern.matches("^[a-zA-Z0-9_]*$", number);
		}
		return true;
	}




}

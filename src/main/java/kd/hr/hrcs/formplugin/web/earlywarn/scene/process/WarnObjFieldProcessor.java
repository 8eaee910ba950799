/*
 * Keeps the page-cache JSON lists "queryFields" and "allFieldTreeNodes" in step with what the user
 * does on the field step of an early-warning scene form, and copies a chosen business object into
 * the model. Each method reads a cached JSON string, parses it with fastjson, edits the objects
 * and writes the serialized list back. Methods share state only through the page cache, so each
 * one sees what the previous call wrote. The rename dialog registers a close callback on the
 * plugin, and setFieldNewName applies a ModifyFieldNameBo result to the front-end control and to
 * both cached lists. setBaseDataIdFields relies on complexType being set, which
 * setFieldComplexType fills in.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene.process;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.ModifyFieldNameBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.utils.WarnObjComUtils;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.WarnSceneCommonEdit;

@ExcludeFromJacocoGeneratedReport
public class WarnObjFieldProcessor extends WarnObjCommonProcessor {

	public WarnObjFieldProcessor(WarnSceneCommonEdit plugin) {
		super(plugin);
	}

	/**
	 * 重命名字段弹窗
	 * @param args
	 */
	public void openModifyFieldPage(CustomEventArgs args) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("hbp_modifyfieldname");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// 传入自定义控件的参数值（即修改字段名称的参数）
		parameter.setCustomParam("modifyFieldNameParams", args.getEventArgs());
		// 判断是否存在计算字段，存在时将计算字段名称也传进去
		String allCalFieldStr = getView().getPageCache().get("calculateFields");
		// Calculated field names are sent only when the cache holds calculated fields. They are
		// sent as a JSON list of LocaleString names, not as whole WarnCalFieldBo objects.
		if (HRStringUtils.isNotEmpty(allCalFieldStr)) {
			List<WarnCalFieldBo> calFields = JSON.parseArray(allCalFieldStr, WarnCalFieldBo.class);
			List<LocaleString> calFieldNames = calFields.stream().map(WarnCalFieldBo::getFieldName)
					.collect(Collectors.toList());
			parameter.setCustomParam("calFieldNames", SerializationUtils.toJsonString(calFieldNames));
		}
		// The callback action id is the same as the dialog form id, so the plugin's close handling
		// can tell this dialog's result apart.
		parameter.setCloseCallBack(new CloseCallBack(getPlugin(), "hbp_modifyfieldname"));
		getView().showForm(parameter);
	}

	/**
	 * 设置修改后的字段名称
	 * @param returnData 返回值
	 */
	public void setFieldNewName(Object returnData) {
		CustomControl customcontrol = getView().getControl("customcontrolap");
		Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
		dataMap.put("method", "modifyFieldName");
		// 数据为弹窗返回数据
		dataMap.put("data", returnData);
		// The timestamp makes every payload differ from the previous one, even when the same
		// rename is sent twice.
		dataMap.put("time", System.currentTimeMillis());
		//设置自定义控件的值
		customcontrol.setData(dataMap);
		// The returned data is pushed to the control before this cast, so a result that is not a
		// ModifyFieldNameBo fails only after the front end has been updated.
		ModifyFieldNameBo bo = (ModifyFieldNameBo) returnData;
		String treeNodeStr = getView().getPageCache().get("allFieldTreeNodes");
		if (HRStringUtils.isNotEmpty(treeNodeStr)) {
			// Only one node with a matching alias is renamed. If none matches, the list is written
			// back unchanged.
			List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(treeNodeStr, FieldTreeNode.class);
			// 获取重命名的字段
			fieldTreeNodes.stream()
					.filter(node -> HRStringUtils.equals(bo.getFieldAlias(),node.getFieldAlias()))
					.findAny()
					.ifPresent(node -> node.setName(bo.getName()));
			getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(fieldTreeNodes));
		}
		String queryFieldStr = getView().getPageCache().get("queryFields");
		if (HRStringUtils.isNotEmpty(queryFieldStr)) {
			// The alias is appended on every rename without a duplicate check, so renaming the
			// same field twice records it twice. It is recorded even if no query field carries
			// that alias.
			String changeNameAliasStr = getView().getPageCache().get("changeNameQueryFieldAlias");
			List<String> changeNameFieldAliasList;
			if (HRStringUtils.isNotEmpty(changeNameAliasStr)) {
				changeNameFieldAliasList = JSON.parseArray(changeNameAliasStr, String.class);
			} else {
				changeNameFieldAliasList = Lists.newArrayListWithExpectedSize(1);
			}
			changeNameFieldAliasList.add(bo.getFieldAlias());
			getView().getPageCache().put("changeNameQueryFieldAlias", SerializationUtils.toJsonString(changeNameFieldAliasList));
			List<WarnQueryFieldBo> queryFields = JSON.parseArray(queryFieldStr, WarnQueryFieldBo.class);
			queryFields.stream()
					.filter(fieldBo -> HRStringUtils.equals(bo.getFieldAlias(), fieldBo.getFieldAlias()))
					.findAny()
					.ifPresent(fieldBo -> fieldBo.setFieldName(bo.getName()));
			getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
		}
	}

	/**
	 * 根据查询字段的基础资料编码为查询字段设置复杂类型
	 */
	public void setFieldComplexType() {
		String queryFieldsStr = getView().getPageCache().get("queryFields");
		// Nothing to do when no query fields are cached.
		if (HRStringUtils.isEmpty(queryFieldsStr)) {
			return;
		}
		List<WarnQueryFieldBo> queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
		for (WarnQueryFieldBo queryField : queryFields) {
			// Fields that already have a complex type are kept, so calling this again only fills
			// in newly added fields.
			if (queryField.getComplexType() != null) {
				continue;
			}
			String baseDataNum = queryField.getBaseDataNum();
			if (HRStringUtils.isEmpty(baseDataNum)) {
				// A field with no base-data number is treated as a plain field.
				queryField.setComplexType(FieldComplexType.NORMAL.getValue());
				continue;
			}
			String baseDataType = AnalyseObjectUtil.getBaseDataType(baseDataNum);
			queryField.setComplexType(baseDataType);
		}
		getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
	}

	public void setFieldControlType() {
		String queryFieldsStr = getView().getPageCache().get("queryFields");
		if (HRStringUtils.isEmpty(queryFieldsStr)) {
			return;
		}
		// The same JSON is parsed twice. The QueryFieldCommonBo copy lets AnalyseObjectUtil fill
		// in control types. The WarnQueryFieldBo copy is the one written back, so its subclass
		// properties are kept.
		List<QueryFieldCommonBo> queryFieldCommonBoList = JSON.parseArray(queryFieldsStr, QueryFieldCommonBo.class);
		//设置字段控件类型
		AnalyseObjectUtil.setFieldControlType(queryFieldCommonBoList);
		List<WarnQueryFieldBo> queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
		for (WarnQueryFieldBo queryField : queryFields) {
			// Control types that are already set are kept. Empty ones are copied from the
			// common-BO entry with the same alias.
			if (HRStringUtils.isNotEmpty(queryField.getControlType())) {
				continue;
			}
			queryFieldCommonBoList.stream()
					.filter(field -> HRStringUtils.equals(field.getFieldAlias(), queryField.getFieldAlias()))
					.findAny()
					.ifPresent(field -> queryField.setControlType(field.getControlType()));
		}
		getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
	}

	/**
	 * 处理对象字段id字段
	 *
	 * @param virtualEntity 虚拟实体
	 */
	public void setBaseDataIdFields(boolean virtualEntity) {
		String queryFieldsStr = getView().getPageCache().get("queryFields");
		if (HRStringUtils.isEmpty(queryFieldsStr)) {
			return;
		}
		List<WarnQueryFieldBo> queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
		// 原始字段
		String originalQueryFieldStr = getView().getPageCache().get("originQueryFields");
		//处理获取原始字段
		Map<String, WarnQueryFieldBo> originalFieldMap = Collections.emptyMap();
		if (HRStringUtils.isNotEmpty(originalQueryFieldStr)) {
			// 先处理获取原始字段
			List<WarnQueryFieldBo> origWarnQueryFieldBos = JSON.parseArray(originalQueryFieldStr, WarnQueryFieldBo.class);
			// Aliases must be unique within each cached list, because Collectors.toMap throws on a
			// duplicate key.
			originalFieldMap = origWarnQueryFieldBos.stream()
					.collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
		}
		String fieldTreeNodeStr = getView().getPageCache().get("allFieldTreeNodes");
		// Without cached tree nodes no id field can be built, so the method stops before changing
		// anything.
		if (HRStringUtils.isEmpty(fieldTreeNodeStr)) {
			return;
		}
		List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(fieldTreeNodeStr, FieldTreeNode.class);
		Map<String, WarnQueryFieldBo> queryFieldMap = queryFields.stream()
				.collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
		Map<String, FieldTreeNode> treeNodeMap = fieldTreeNodes.stream()
				.collect(Collectors.toMap(FieldTreeNode::getFieldAlias, treeNode -> treeNode));
		List<WarnQueryFieldBo> newWarnQueryFieldBoList = Lists.newArrayListWithCapacity(10);
		// Several base-data fields can share one id alias, for example "a.b.name" and "a.b.number"
		// both give "a.b.id". This set makes sure each id field is added only once.
		Set<String> addAlias = Sets.newHashSetWithExpectedSize(16);
		for (WarnQueryFieldBo queryField : queryFields) {
			if (AnalyseObjectUtil.isBaseDataType(queryField.getComplexType())) {
				// 查询字段基础资料类型字段
				String fieldAlias = queryField.getFieldAlias();
				// Replaces the last path segment with "id", for example "a.b.name" becomes
				// "a.b.id". The alias must contain a dot.
				fieldAlias = fieldAlias.substring(0, fieldAlias.lastIndexOf(".")) + ".id";
				WarnQueryFieldBo originQueryField = originalFieldMap.get(fieldAlias);
				// Id fields that are already queried are skipped. So are aliases already added in
				// this loop.
				if (!queryFieldMap.containsKey(fieldAlias) && addAlias.add(fieldAlias)) {
					// 基础资料属性字段
					if (originQueryField != null) {
						newWarnQueryFieldBoList.add(originQueryField);
						continue;
					}
					// 查询字段ID
					FieldTreeNode fieldTreeNode = treeNodeMap.get(fieldAlias);
					// 初始化新节点值
					WarnQueryFieldBo newWarnQueryFieldBo = new WarnQueryFieldBo();
					newWarnQueryFieldBo.setFieldName(fieldTreeNode.getName());
					newWarnQueryFieldBo.setFieldNumber(fieldTreeNode.getFieldAlias());
					newWarnQueryFieldBo.setEntityNumber(fieldTreeNode.getEntityNumber());
					newWarnQueryFieldBo.setEntityName(fieldTreeNode.getEntityName());
					newWarnQueryFieldBo.setFieldAlias(fieldTreeNode.getFieldAlias());
					newWarnQueryFieldBo.setFieldPath(fieldTreeNode.getFieldPath());
					newWarnQueryFieldBo.setValueType(fieldTreeNode.getValueType());
					newWarnQueryFieldBo.setComplexType(fieldTreeNode.getComplexType());
					newWarnQueryFieldBo.setControlType(fieldTreeNode.getControlType());
					newWarnQueryFieldBo.setBaseDataNum(fieldTreeNode.getBaseDataNum());
					newWarnQueryFieldBo.setBaseDataIdType(fieldTreeNode.getBaseDataIdType());
					// An id field built from the tree is marked as a virtual-entity field when the
					// main entity is virtual.
					newWarnQueryFieldBo.setVirtualEntityField(virtualEntity);
					newWarnQueryFieldBoList.add(newWarnQueryFieldBo);
				}
			}
		}
		if (newWarnQueryFieldBoList.isEmpty()) {
			return;
		}
		// New id fields are appended after the existing ones. The cache is rewritten only when at
		// least one was added.
		queryFields.addAll(newWarnQueryFieldBoList);
		getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
	}

	/**
	 * 获取选择的业务对象
	 * 模板不设置数据范围表头
	 * 
	 * @param returnData
	 * @param isWarnObjTpl
	 * @param base
	 */
	public void setFromEntityAndBizApp(Object returnData, boolean isWarnObjTpl, HRDataBaseEdit base) {
		// Only a list-selection result is handled. Any other return value is ignored.
		if (returnData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
			for (ListSelectedRow row : selectedRows) {
				Object keyValue = row.getPrimaryKeyValue();
				if (keyValue != null) {
					// key值格式："entityNumber__bizAppId"
					String[] keys = String.valueOf(keyValue).split("__");
					getView().getModel().setValue("fromentity", keys[0]);
					// Without the "__" separator only fromentity is set, and bizapp keeps whatever
					// value it had before.
					if (keys.length == 2) {
						getView().getModel().setValue("bizapp", keys[1]);
					}
					// Templates skip the data-permission header and the entry rebuild. They only
					// record the entity and the app.
					if (!isWarnObjTpl) {
						// 设置数据范围行列控件
						WarnObjComUtils.setDataPermHeader(base, row.getName());
						WarnObjComUtils.changeWarnFormEntityEntry(getModel(), getPageCache(), getView(), keys[0], null,
								keys.length == 2 ? keys[1] : null);
					}
				} else {
					// A row without a primary key clears both fields. With several rows, the last
					// row wins.
					getView().getModel().setValue("fromentity", null);
					getView().getModel().setValue("bizapp", null);
				}
			}
		}
	}

}

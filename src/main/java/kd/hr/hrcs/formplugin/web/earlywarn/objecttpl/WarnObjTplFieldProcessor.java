/*
 * Keeps the field lists of a warning object template in step with what the user does, working on
 * JSON lists held in the page cache under keys such as queryFields, allFieldTreeNodes,
 * originQueryFields and calculateFields. Each method reads a cached list, parses it, changes it
 * and writes it back, so calls on the same view see each other's edits. Renames run through a
 * modal dialog whose close callback returns to setFieldNewName. The setter steps fill in complex
 * type, then control type, then extra id fields for base data, and the later steps depend on the
 * earlier ones. The last method sets the source entity and app from a list selection.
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

@ExcludeFromJacocoGeneratedReport
public class WarnObjTplFieldProcessor extends WarnObjTplCommonProcessor {

	public WarnObjTplFieldProcessor(HRDataBaseEdit basePlugin) {
		super(basePlugin);
	}

	public void openModifyFieldPage(CustomEventArgs args) {

		FormShowParameter parameter = new FormShowParameter();
		// The close callback below uses this same form id as its action key, so the plugin's close
		// handler can tell this dialog's return apart from others.
		parameter.setFormId("hbp_modifyfieldname");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("modifyFieldNameParams", args.getEventArgs());
		String allCalFieldStr = this.getView().getPageCache().get("calculateFields");

		// Calculated field names go to the dialog only when calculated fields are cached.
		// Otherwise the calFieldNames parameter is never set.
		if (HRStringUtils.isNotEmpty(allCalFieldStr)) {
			List<WarnCalFieldBo> warnCalFieldBos = JSON.parseArray(allCalFieldStr, WarnCalFieldBo.class);
			List<LocaleString> collect = warnCalFieldBos.stream().map(WarnCalFieldBo::getFieldName).collect(Collectors.toList());
			parameter.setCustomParam("calFieldNames", SerializationUtils.toJsonString(collect));

		}
		parameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "hbp_modifyfieldname"));
		this.getView().showForm(parameter);

	}

	/**
	 * Expects returnData to be a ModifyFieldNameBo, because the cast below fails on any other
	 * type. The new name is first pushed to the front-end control and then written into both
	 * cached lists, matched by field alias.
	 */
	public void setFieldNewName(Object returnData) {
		CustomControl customcontrol = this.getView().getControl("customcontrolap");
		Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
		dataMap.put("method", "modifyFieldName");
		dataMap.put("data", returnData);
		// The timestamp makes each payload differ from the last one, even when the same rename is
		// sent twice.
		dataMap.put("time", System.currentTimeMillis());
		customcontrol.setData(dataMap);
		ModifyFieldNameBo bo = (ModifyFieldNameBo) returnData;
		String treeNodeStr = this.getView().getPageCache().get("allFieldTreeNodes");
		if (HRStringUtils.isNotEmpty(treeNodeStr)) {
			List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(treeNodeStr, FieldTreeNode.class);
			// At most one tree node is renamed. If several nodes share the alias, the others keep
			// their old names.
			fieldTreeNodes.stream().filter(node -> HRStringUtils.equals(bo.getFieldAlias(), node.getFieldAlias()))
					.findAny().ifPresent(node -> node.setName(bo.getName()));
			this.getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(fieldTreeNodes));
		}

		String queryFieldStr = this.getView().getPageCache().get("queryFields");
		if (HRStringUtils.isNotEmpty(queryFieldStr)) {
			String changeNameAliasStr = this.getView().getPageCache().get("changeNameQueryFieldAlias");
			List<String> changeNameFieldAliasList;
			if (HRStringUtils.isNotEmpty(changeNameAliasStr)) {
				changeNameFieldAliasList = JSON.parseArray(changeNameAliasStr, String.class);
			} else {
				changeNameFieldAliasList = Lists.newArrayListWithExpectedSize(1);
			}
			// The alias is appended on every rename, so renaming the same field twice leaves it in
			// the list twice.
			changeNameFieldAliasList.add(bo.getFieldAlias());
			this.getView().getPageCache().put("changeNameQueryFieldAlias", SerializationUtils.toJsonString(changeNameFieldAliasList));
			List<WarnQueryFieldBo> warnQueryFieldBoList = JSON.parseArray(queryFieldStr, WarnQueryFieldBo.class);
			warnQueryFieldBoList.stream().
					filter(fieldBo ->
							HRStringUtils.equals(bo.getFieldAlias(), fieldBo.getFieldAlias()))
					.findAny().ifPresent(fieldBo -> fieldBo.setFieldName(bo.getName()));
			this.getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(warnQueryFieldBoList));
		}
	}

	/**
	 * Fills in the complex type only for query fields that have none, so values set earlier are
	 * kept. A field with no base data number is NORMAL, and any other field takes the type looked
	 * up from its base data number.
	 */
	public void setFieldComplexType() {
		String queryFieldsStr = this.getView().getPageCache().get("queryFields");
		if (HRStringUtils.isEmpty(queryFieldsStr)) {
			return;
		}
		List<WarnQueryFieldBo> warnQueryFieldBoList = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
		for (WarnQueryFieldBo queryField : warnQueryFieldBoList) {
			if (queryField.getComplexType() != null) {
				continue;
			}
			String baseDataNum = queryField.getBaseDataNum();
			if (HRStringUtils.isEmpty(baseDataNum)) {
				queryField.setComplexType(FieldComplexType.NORMAL.getValue());
				continue;
			}
			String baseDataType = AnalyseObjectUtil.getBaseDataType(baseDataNum);
			queryField.setComplexType(baseDataType);
		}
		this.getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(warnQueryFieldBoList));
	}

	/**
	 * The cached JSON is parsed twice. The common-type copy goes to AnalyseObjectUtil to have
	 * control types worked out, and the warn-type copy is the one written back, so its own
	 * properties survive. A control type is copied over only where the warn field has none,
	 * matched by field alias.
	 */
	public void setFieldControlType() {
		String queryFieldsStr = this.getView().getPageCache().get("queryFields");
		if (HRStringUtils.isEmpty(queryFieldsStr)) {
			return;
		}
		List<QueryFieldCommonBo> queryFieldCommonBoList = JSON.parseArray(queryFieldsStr, QueryFieldCommonBo.class);
		AnalyseObjectUtil.setFieldControlType(queryFieldCommonBoList);
		List<WarnQueryFieldBo> warnQueryFieldBoList = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
		for (WarnQueryFieldBo warnQueryFieldBo : warnQueryFieldBoList) {
			if (HRStringUtils.isNotEmpty(warnQueryFieldBo.getControlType())) {
				continue;
			}
			queryFieldCommonBoList.stream()
					.filter(field -> HRStringUtils.equals(field.getFieldAlias(), warnQueryFieldBo.getFieldAlias()))
					.findAny()
					.ifPresent(field -> warnQueryFieldBo.setControlType(field.getControlType()));
		}
		this.getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(warnQueryFieldBoList));
	}

	/**
	 * For each base data query field, adds its sibling id field, for example "org.name" gives
	 * "org.id" and "a.b.c" gives "a.b.id", unless that id field is already queried. An id field
	 * found in originQueryFields is reused as it was. Otherwise a new one is built from the
	 * matching node in allFieldTreeNodes.
	 */
	public void setBaseDataIdFields(boolean virtualEntity) {
		String queryFieldsStr = this.getView().getPageCache().get("queryFields");
		if (HRStringUtils.isEmpty(queryFieldsStr)) {
			return;
		}
		List<WarnQueryFieldBo> warnQueryFieldBos = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
		String originalQueryFieldStr = this.getView().getPageCache().get("originQueryFields");
		Map<String, WarnQueryFieldBo> originalFieldMap = Collections.emptyMap();
		if (HRStringUtils.isNotEmpty(originalQueryFieldStr)) {
			List<WarnQueryFieldBo> origWarnQueryFieldBos = JSON.parseArray(originalQueryFieldStr, WarnQueryFieldBo.class);
			// Collectors.toMap throws on duplicate keys, so the aliases in each list must be
			// unique.
			originalFieldMap = origWarnQueryFieldBos.stream()
					.collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
		}
		String fieldTreeNodeStr = this.getView().getPageCache().get("allFieldTreeNodes");
		// With no cached tree, nothing is added, even when some fields would need an id field.
		if (HRStringUtils.isEmpty(fieldTreeNodeStr)) {
			return;
		}
		List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(fieldTreeNodeStr, FieldTreeNode.class);
		Map<String, WarnQueryFieldBo> warnQueryFieldBoMap = warnQueryFieldBos.stream()
				.collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
		Map<String, FieldTreeNode> treeNodeMap = fieldTreeNodes.stream()
				.collect(Collectors.toMap(FieldTreeNode::getFieldAlias, treeNode -> treeNode));
		List<WarnQueryFieldBo> newWarnQueryFieldBoList = Lists.newArrayListWithCapacity(10);
		Set<String> addAlias = Sets.newHashSetWithExpectedSize(16);
		for (WarnQueryFieldBo warnQueryFieldBo : warnQueryFieldBos) {
			if (!AnalyseObjectUtil.isBaseDataType(warnQueryFieldBo.getComplexType())) {
				continue;
			}
			String fieldAlias = warnQueryFieldBo.getFieldAlias();
			// The alias must contain a dot. Otherwise lastIndexOf returns -1 and substring throws.
			fieldAlias = fieldAlias.substring(0, fieldAlias.lastIndexOf(".")) + ".id";
			WarnQueryFieldBo originQueryField = originalFieldMap.get(fieldAlias);
			// addAlias stops two fields of the same base data, such as "org.name" and
			// "org.number", from adding "org.id" twice.
			if (!warnQueryFieldBoMap.containsKey(fieldAlias) && addAlias.add(fieldAlias)) {
				if (originQueryField != null) {
					newWarnQueryFieldBoList.add(originQueryField);
					continue;
				}
				// The tree must hold a node for the derived id alias. A null node here would throw
				// when its name is read.
				FieldTreeNode fieldTreeNode = treeNodeMap.get(fieldAlias);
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
				newWarnQueryFieldBo.setVirtualEntityField(virtualEntity);
				newWarnQueryFieldBoList.add(newWarnQueryFieldBo);
			}
		}
		// The cache is rewritten only when at least one id field was added.
		if (newWarnQueryFieldBoList.isEmpty()) {
			return;
		}
		warnQueryFieldBos.addAll(newWarnQueryFieldBoList);
		this.getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(warnQueryFieldBos));
	}

	/**
	 * Each selected row's primary key is read as "entity__app". The entity goes into fromentity,
	 * and the app goes into bizapp and changeWarnFormEntityEntry only when the split gives exactly
	 * two parts. With several rows, the last one wins.
	 */
	public void setFromEntityAndBizApp(Object returnData, HRDataBaseEdit base) {
		if (!(returnData instanceof ListSelectedRowCollection)) {
			return;
		}
		ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
		for (ListSelectedRow row : selectedRows) {
			Object keyValue = row.getPrimaryKeyValue();
			if (keyValue != null) {
				String[] keys = String.valueOf(keyValue).split("__");
				this.getView().getModel().setValue("fromentity", keys[0]);
				if (keys.length == 2) {
					this.getView().getModel().setValue("bizapp", keys[1]);
				}
				WarnObjComUtils.setDataPermHeader(base, row.getName());
				WarnObjComUtils.changeWarnFormEntityEntry(getModel(), getPageCache(), getView(), keys[0], null, keys.length == 2 ? keys[1] : null);
				continue;
			}
			// A row with no key clears the entity, the app and the data permission header, and
			// empties and refreshes the permission entry.
			this.getView().getModel().setValue("fromentity", null);
			this.getView().getModel().setValue("bizapp", null);
			WarnObjComUtils.setDataPermHeader(base, "");
			getModel().deleteEntryData("warnpermentryentity");
			this.getView().updateView("warnpermentryentity");
		}
	}
}

/*
 * Drives a dialog where the user defines one computed warning field, either as a formula typed
 * into an embedded function editor or as a plugin service whose input parameters are mapped to
 * query fields. The opener passes in custom parameters: the field being edited, the other computed
 * fields, the query fields and the hidden field numbers. afterCreateNewData loads these into the
 * model and the page cache, then builds the editor. On the "ok" operation, beforeDoOperation
 * validates the number and name, parses the formula and test-runs it against generated sample
 * values, and checks the result type. It then rebuilds references and evaluation orders for every
 * computed field, rejects reference cycles, and returns the sorted list plus the current field to
 * the parent. The page cache carries state between requests: the other computed fields, the
 * clicked parameter row and the editor page id.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.expfield;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.function.ReportFunctionSubPagePlugin;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.constants.earlywarn.WarnCalFieldConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSelectQueryFieldConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.util.earlywarn.WarningCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends the report function sub-page plugin to reuse its function editor and expression parsing,
 * and listens for cell clicks on the plugin parameter grid. The two constant interfaces are
 * implemented so their members, such as specialChar and numberPattern used in parseCalFieldRef,
 * can be used without qualification.
 */
public class WarnExpFieldPlugin extends ReportFunctionSubPagePlugin
		implements CellClickListener, WarnCalFieldConstants, WarnSelectQueryFieldConstants {
	private final static Log LOGGER = LogFactory.getLog(WarnExpFieldPlugin.class);
	/**
	 * Return-data key for the JSON of all computed fields, sorted by index, including the current
	 * one.
	 */
	public static final String RETURN_LIST_EXP_FIELD_KEY = "RETURN_LIST_EXP_FIELD_KEY";
	/**
	 * Return-data key for the JSON of the field edited in this dialog alone.
	 */
	public static final String RETURN_CURRENT_EXP_FIELD_KEY = "RETURN_CURRENT_EXP_FIELD_KEY";
	/**
	 * 编号正则表达式，编号不能以数字开头
	 */
	private static final Pattern NUMBER_START_PATTERN = Pattern.compile("^[0-9]");
	
	/**
	 * Key of the container into which initFuncPageView embeds the function editor page.
	 */
	private static final String FUNCTION_FLEX = "functionflex";
	/**
	 * Supplies random sample numbers for the trial run of a formula in getDefaultValMap. Values
	 * change on every save, so only the Java type of the trial result is relied on, never its
	 * value.
	 */
	private final Random rand = new SecureRandom();
	
	// region 公有方法
	
	// region 注册事件监听器
	/**
	 * 注册事件监听器
	 */
	@Override
	@ExcludeFromJacocoGeneratedReport
	public void registerListener(EventObject e) {
		// Registration failures are logged and swallowed, so the form still opens without the
		// listeners.
		try {
			super.registerListener(e);
			// The button on the parameter-name editor opens the field picker through click. The
			// null checks cover layouts that lack the control.
			TextEdit fieldNameEdit = this.getView().getControl("inparamfieldname");
			if (fieldNameEdit != null) {
				fieldNameEdit.addButtonClickListener(this);
			}
			// Cell clicks on this grid let cellClick remember which parameter row the picker
			// result belongs to.
			EntryGrid pluginParamEntry = this.getView().getControl("pluginparams");
			if (pluginParamEntry != null) {
				pluginParamEntry.addCellClickListener(this);
			}
		} catch (Exception exception) {
			LOGGER.error("error_", exception);
		}
	}
	// endregion
	
	// region 获取网页端事件源
	/**
	 * 获取网页端事件源
	 */
	@Override
	@ExcludeFromJacocoGeneratedReport
	public void click(EventObject evt) {
		try {
			super.click(evt);
			// Only the button of the inparamfieldname editor opens the picker; any other source
			// ends after the superclass handling above.
			if (!(evt.getSource() instanceof TextEdit) || evt.getSource() == null
					|| !"inparamfieldname".equals(((TextEdit) evt.getSource()).getKey())) {
				return;
			}
			// The picker's callback id is inparamfieldname, which closedCallBack matches to write
			// the chosen field back.
			this.openSelectFieldF7();
		} catch (Exception exception) {
			LOGGER.error("error_", exception);
		}
	}
	// endregion
	
	// region 实体单元格单击事件
	/**
	 * 实体单元格单击事件
	 */
	@Override
	@ExcludeFromJacocoGeneratedReport
	public void cellClick(CellClickEvent cellClickEvent) {
		try {
			super.click(cellClickEvent);
			if (!(cellClickEvent.getSource() instanceof EntryGrid)) {
				return;
			}
			EntryGrid entryGrid = (EntryGrid) cellClickEvent.getSource();
			if (!"pluginparams".equals(entryGrid.getEntryKey())
					|| !"inparamfieldname".equals(cellClickEvent.getFieldKey())) {
				return;
			}
			// The picker closes in a later request, so the row index is kept in the page cache for
			// setEntityFiled to read. It is stored before the bounds check below, so even an
			// out-of-range row replaces the cached index.
			this.getPageCache().put("CACHE_PLUGIN_PARAM_ROW_INDEX", String.valueOf(cellClickEvent.getRow()));
			DynamicObjectCollection pluginParamDys = this.getModel().getEntryEntity("pluginparams");
			// A click on a row the model does not hold yet stops here, so no field filter is
			// prepared.
			if (pluginParamDys == null || pluginParamDys.size() <= cellClickEvent.getRow()) {
				return;
			}
			DynamicObject inParamDy = pluginParamDys.get(cellClickEvent.getRow());
			// Narrows the cached "selectFields" list to selected query fields whose valueType
			// equals this parameter's data type.
			this.getSelectFieldByDataType(inParamDy.getString("paramdatatype"));
		} catch (Exception exception) {
			LOGGER.error("error_", exception);
		}
	}
	// endregion
	
	// region 实体单元格双击事件
	/**
	 * 实体单元格双击事件
	 */
	@Override
	@ExcludeFromJacocoGeneratedReport
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
	}
	// endregion
	
	// region 创建新数据事件
	/**
	 * 创建新数据事件
	 */
	@Override
	@ExcludeFromJacocoGeneratedReport
	public void afterCreateNewData(EventObject eventObject) {
		try {
			// A non-empty currentCalField means an existing field is being edited. When it is
			// absent only the cache and the editor are set up, and the form starts blank.
			String currentExpFieldStr = this.getView().getFormShowParameter().getCustomParam("currentCalField");
			String allCalFieldsStr = this.getView().getFormShowParameter().getCustomParam("calFields");
			String expr = "";
			if (HRStringUtils.isNotEmpty(currentExpFieldStr)) {
				WarnCalFieldBo currentCalField = SerializationUtils.fromJsonString(currentExpFieldStr,
						WarnCalFieldBo.class);
				this.getModel().setValue("name", currentCalField.getFieldName());
				this.getModel().setValue("number", currentCalField.getFieldNumber());
				this.getModel().setValue("type", currentCalField.getValueType());
				this.getModel().setValue("confway", currentCalField.getConfWay());
				// The display form of the formula is preferred for the editor. The runtime expr is
				// used only when no view expression was stored.
				expr = currentCalField.getViewExpr();
				if (HRStringUtils.isEmpty(expr)) {
					expr = currentCalField.getExpr();
				}
				this.getModel().setValue("expr", expr);
				if (HRStringUtils.isNotEmpty(allCalFieldsStr)) {
					List<WarnCalFieldBo> allCalFields = JSON.parseArray(allCalFieldsStr, WarnCalFieldBo.class);
					// Drops the edited field from the other computed fields by number. Its own
					// name and number then do not count as duplicates in validateNumberAndName,
					// and it is not listed twice when beforeDoOperation appends the rebuilt
					// current field.
					allCalFields.removeIf(field -> HRStringUtils.equals(currentCalField.getFieldNumber(),
							field.getFieldNumber()));
					allCalFieldsStr = SerializationUtils.toJsonString(allCalFields);
				}
				// The number of an existing field is locked, so the field number other fields
				// reference can only change via modifyRefNumbers on save.
				this.getView().setEnable(Boolean.FALSE, "number");
				// The plugin service is stored by numeric id, or 0 when none was saved. The
				// reference read back next decides whether parameter rows are rebuilt.
				this.getModel().setValue("pluginservice", HRStringUtils.isNotEmpty(currentCalField.getPluginService()) ?
						Long.parseLong(currentCalField.getPluginService()) : 0L);
				DynamicObject pluginServiceDy = (DynamicObject) this.getModel().getValue("pluginservice");
				if (pluginServiceDy != null) {
					// The rows must exist before setParamEntryMapField runs, because that method
					// fills mapped field names into these rows by position.
					this.setParamEntryData(pluginServiceDy);
				}
				this.setParamEntryMapField();
			}
			// Stored even when creating (possibly null). getCalculateFields and beforeDoOperation
			// both read the other computed fields from this cache key.
			this.getPageCache().put("calFields", allCalFieldsStr);
			// The editor offers only selected query fields plus the other computed fields, with
			// hidden ones flagged.
			List<Map<String, Object>> fields = this.getAllSelectedFields(false);
			// Embeds the function editor with the loaded expression; a new field starts with an
			// empty one.
			this.initFuncPageView(FUNCTION_FLEX, fields, ReportFunctionExecuteService.class.getName(), expr);
		} catch (Exception exception) {
			LOGGER.error("WarnExpFieldPlugin.afterCreateNewData_error:", exception);
		}
	}
	// endregion
	
	// region 绑定数据前事件
	/**
	 * 绑定数据前事件
	 */
	@Override
	@ExcludeFromJacocoGeneratedReport
	public void beforeBindData(EventObject eventObject) {
		try {
			// The join entities passed by the opener are put into the cache before the superclass
			// binding runs.
			this.getView()
					.getPageCache()
					.put("joinEntities",
							this.getView().getFormShowParameter().getCustomParam("joinEntities"));
			super.beforeBindData(eventObject);
			
			Map<String, Object> map = new HashMap<>(1);
			Map<String, Object> item = new HashMap<>(1);
			map.put("item", item);
			// The number hint follows the same check that validateNumberAndName enforces. When it
			// is true, numbers must start with kdhr_; otherwise they must not.
			boolean isKd = WarningCommonUtils.validateNumberByISVIsKD();
			if (isKd) {
				item.put("emptytip", String.format(Locale.ROOT, ResManager.loadKDString("%s开头，支持英文、数字和下划线。",
						"WarnExpFieldPlugin_0", "hrmp-hrcs-warn-formplugin", new Object[] {}), "kdhr_"));
			} else {
				item.put("emptytip", ResManager.loadKDString("仅支持英文大小写、数字和下划线。",
						"WarnExpFieldPlugin_1", "hrmp-hrcs-warn-formplugin", new Object[] {}));
			}
			// Applies the hint as the empty-tip of the number control through a metadata update.
			this.getView().updateControlMetadata("number", map);
		} catch (Exception exception) {
			LOGGER.error("WarnExpFieldPlugin.beforeBindData_error:", exception);
		}
	}
	// endregion
	
	// region 绑定数据后事件
	/**
	 * 绑定数据后事件
	 */
	@Override
	@ExcludeFromJacocoGeneratedReport
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		// Clears the changed flag raised by the setValue calls in afterCreateNewData, so loaded
		// values do not count as user edits.
		this.getModel().setDataChanged(false);
		// Shows either the formula area or the plugin area for the loaded configuration way.
		this.setConfiguration((String) this.getModel().getValue("confway"));
	}
	// endregion
	
	// region 属性值改变之前事件
	/**
	 * 属性值改变之前事件
	 */
	@Override
	@ExcludeFromJacocoGeneratedReport
	public void beforePropertyChanged(PropertyChangedArgs changedArgs) {
		try {
			String fieldKey = changedArgs.getProperty().getName();
			// Only a change of the configuration way is intercepted here.
			if (!"confway".equals(fieldKey)) {
				return;
			}
			// If a plugin service or non-blank formula exists, the user must confirm. The old
			// value travels as the confirm's custom value so confirmCallBack can restore it on
			// cancel. With nothing configured, the new mode's panels are shown at once and the
			// editor is emptied.
			if (this.getModel().getValue("pluginservice") != null || StringUtils.isNotBlank(getExpr())) {
				ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("confway_change_confirm", this);
				this.getView()
						.showConfirm(ResManager.loadKDString("修改配置方式，将清空规则配置，确定修改吗？",
								"WarnExpFieldPlugin_14", "hrmp-hrcs-warn-formplugin", new Object[] {}), "",
								MessageBoxOptions.OKCancel, null, confirmListener, null,
								(String) changedArgs.getChangeSet()[0].getOldValue());
			} else {
				this.setConfiguration((String) changedArgs.getChangeSet()[0].getNewValue());
				super.updateFunctionViewForExpr("");
			}
		} catch (Exception exception) {
			LOGGER.error("error_", exception);
		}
	}
	// endregion
	
	// region 属性值改变后事件
	/**
	 * 属性值改变后事件
	 */
	@Override
	@ExcludeFromJacocoGeneratedReport
	public void propertyChanged(PropertyChangedArgs changedArgs) {
		try {
			super.propertyChanged(changedArgs);
			String fieldKey = changedArgs.getProperty().getName();
			ChangeData changeData = changedArgs.getChangeSet()[0];
			Object newValue = changeData.getNewValue();
			if ("pluginservice".equals(fieldKey)) {
				this.setParamEntryData((DynamicObject) newValue);
			} else if ("inparamfieldname".equals(fieldKey) && HRStringUtils.isEmpty((String) newValue)) {
				this.getModel().setValue("inparamfieldalias", null, changeData.getRowIndex());
			}
		} catch (Exception exception) {
			LOGGER.error("error_", exception);
		}
	}
	// endregion
	
	// region 获取公式
	/**
	 * 获取公式
	 */
	@ExcludeFromJacocoGeneratedReport
	private String getExpr() {
		// The editor page id is cached under functionViewPageId. When that page cannot be found an
		// empty string is returned, so callers treat it as no formula.
		String functionViewPageId = this.getPageCache().get("functionViewPageId");
		IFormView functionView = this.getView().getView(functionViewPageId);
		if (null != functionView) {
			return (String) functionView.getModel().getValue("displayfunctiontext");
		}
		return "";
	}
	// endregion
	
	// region 确认对话框回调
	/**
	 * 确认对话框回调
	 */
	@Override
	@ExcludeFromJacocoGeneratedReport
	public void confirmCallBack(MessageBoxClosedEvent event) {
		try {
			super.confirmCallBack(event);
			// Only the confirmation raised in beforePropertyChanged for a configuration-way change
			// is handled.
			if (!"confway_change_confirm".equals(event.getCallBackId())) {
				return;
			}
			// On Yes the model already holds the new way. Panels follow it, and the plugin
			// service, parameter rows and formula text are all cleared.
			if (MessageBoxResult.Yes.equals(event.getResult())) {
				this.setConfiguration((String) this.getModel().getValue("confway"));
				this.getModel().setValue("pluginservice", null);
				this.getModel().deleteEntryData("pluginparams");
				String functionViewPageId = this.getPageCache().get("functionViewPageId");
				IFormView functionView = this.getView().getView(functionViewPageId);
				if (null != functionView) {
					functionView.getModel().setValue("displayfunctiontext", "");
					super.updateFunctionViewForExpr("");
				}
			} else {
				// On cancel the old way is restored between beginInit and endInit, which keeps the
				// restore from firing another property change and reopening the confirmation.
				this.getModel().beginInit();
				this.getModel().setValue("confway", event.getCustomVaule());
				this.getView().updateView("confway");
				this.getModel().endInit();
			}
		} catch (Exception exception) {
			LOGGER.error("error_", exception);
		}
	}
	// endregion
	
	// region 设置配置界面项属性可见性
	/**
	 * 设置配置界面项属性可见性
	 */
	@ExcludeFromJacocoGeneratedReport
	private void setConfiguration(String confWay) {
		// Only "1" shows the formula area and the result type. Every other value, including null,
		// shows the plugin area.
		if ("1".equals(confWay)) {
			this.getView().setVisible(Boolean.FALSE, "pluginflex");
			this.getView().setVisible(Boolean.TRUE, "functioncontentflex", "type");
		} else {
			this.getView().setVisible(Boolean.TRUE, "pluginflex");
			this.getView().setVisible(Boolean.FALSE, "functioncontentflex", "type");
		}
	}
	// endregion
	
	// region 操作执行之前事件
	/**
	 * 操作执行之前事件
	 */
	@SuppressWarnings("unchecked")
	@Override
	@ExcludeFromJacocoGeneratedReport
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		try {
			super.beforeDoOperation(args);
			AbstractOperate op = (AbstractOperate) args.getSource();
			String operateKey = op.getOperateKey();
			// Only the "ok" operation is checked. A failed number/name check has already cancelled
			// the operation and shown its message.
			if (!HRStringUtils.equals(operateKey, "ok") || !this.validateNumberAndName(args)) {
				return;
			}
			StringBuilder errorMsg = new StringBuilder();
			// parseFunctionExpr returns a map with expr, runExpr, viewExpr, isUseFunc and
			// refFieldNums, or null with the reason written into errorMsg.
			Map<String, Object> exprMap = this.parseFunctionExpr(errorMsg);
			if (exprMap == null) {
				this.getView().showTipNotification(errorMsg.toString());
				args.setCancel(true);
				return;
			}
			String expr = (String) exprMap.get("expr");
			// A blank expression is rejected only in formula mode; a plugin-mode field can be
			// saved without one.
			if (HRStringUtils.isBlank(expr) && "1".equals(this.getModel().getValue("confway"))) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("表达式不能为空。",
								"WarnExpFieldPlugin_2", "hrmp-hrcs-warn-formplugin", new Object[] {}));
				args.setCancel(true);
				return;
			}
			List<WarnCalFieldBo> newGenCalculateFields = Lists.newArrayListWithCapacity(10);
			// Fresh buffer, so parse messages are not mixed with trial-run errors.
			errorMsg = new StringBuilder();
			WarnCalFieldBo currentCalField = this.getCurrentCalField();
			
			// The other computed fields, from which afterCreateNewData already removed the edited
			// one.
			String calculateStr = this.getPageCache().get("calFields");
			List<WarnCalFieldBo> calculateFieldBos = Lists.newArrayListWithCapacity(10);
			if (HRStringUtils.isNotEmpty(calculateStr)) {
				calculateFieldBos = JSON.parseArray(calculateStr, WarnCalFieldBo.class);
			}
			calculateFieldBos.addAll(newGenCalculateFields);
			String runExpr = (String) exprMap.get("runExpr");
			// Copied into a mutable list because handleRefField removes computed-field numbers
			// from it, leaving only the other referenced fields.
			List<String> refFieldNums = new ArrayList<>((Set<String>) exprMap.get("refFieldNums"));
			// Plugin mode: every row flagged mustinput needs a mapped field alias. The first one
			// missing cancels the save.
			if (!"1".equals(this.getModel().getValue("confway"))) {
				DynamicObjectCollection pluginParamEntry = this.getModel().getEntryEntity("pluginparams");
				for (DynamicObject pluginParamDy : pluginParamEntry) {
					if (!pluginParamDy.getBoolean("mustinput")) {
						continue;
					}
					String inParamFieldAlias = pluginParamDy.getString("inparamfieldalias");
					if (HRStringUtils.isEmpty(inParamFieldAlias)) {
						this.getView()
								.showTipNotification(ResManager.loadKDString("请配置必填的入参字段。",
										"WarnExpFieldPlugin_15", "hrmp-hrcs-warn-formplugin", new Object[] {}));
						args.setCancel(true);
						return;
					}
				}
			} else {
				// Formula mode: the runtime expression is executed once against generated sample
				// values. A null result with an error message cancels the save. Any other result
				// must match the chosen type in validateExpr.
				Map<String, Object> defaultValMap = this.getDefaultValMap(refFieldNums);
				Object executeResult = this.preExecuteExpr(runExpr, defaultValMap, errorMsg);
				if (executeResult == null && errorMsg.length() > 0) {
					this.getView().showTipNotification(errorMsg.toString());
					args.setCancel(true);
					return;
				}
				if (!this.validateExpr(args, executeResult)) {
					return;
				}
			}
			// Builds a new field or updates the edited one from the current form values and the
			// parsed expression.
			currentCalField = this.setCurrentCalculateField(currentCalField, calculateFieldBos, newGenCalculateFields,
					exprMap);
			// Recomputes references and orders for all computed fields; this cancels the operation
			// when a cycle is found.
			this.handleCalculateRefFieldAndOrder(args, currentCalField, calculateFieldBos, newGenCalculateFields,
					refFieldNums);
			// 存在循环计算时已取消操作，不再回传数据
			if (args.isCancel()) {
				return;
			}
			// Sorted by index, the creation position set in setCurrentCalculateField, while order
			// separately holds the evaluation sequence.
			calculateFieldBos = calculateFieldBos.stream()
					.sorted(Comparator.comparingInt(WarnCalFieldBo::getIndex))
					.collect(Collectors.toList());
			Map<String, String> returnData = Maps.newHashMapWithExpectedSize(2);
			returnData.put(RETURN_LIST_EXP_FIELD_KEY, SerializationUtils.toJsonString(calculateFieldBos));
			returnData.put(RETURN_CURRENT_EXP_FIELD_KEY, SerializationUtils.toJsonString(currentCalField));
			this.getView().returnDataToParent(returnData);
			// Set only after the data has been handed back to the parent; the flag belongs to the
			// superclass.
			closeConfirmStatus = true;
		} catch (Exception exception) {
			LOGGER.error("WarnExpFieldPlugin.beforeDoOperation_error:", exception);
			args.setCancel(true);
		}
	}
	// endregion
	
	// endregion
	
	// region 私有方法
	// region 处理计算配置中的引用字段、顺序
	/**
	 * 处理计算配置中的引用字段、顺序
	 */
	@ExcludeFromJacocoGeneratedReport
	private void handleCalculateRefFieldAndOrder(BeforeDoOperationEventArgs args, WarnCalFieldBo currentCalField,
			List<WarnCalFieldBo> calculateFieldBos, List<WarnCalFieldBo> newGenCalculateFields,
			List<String> refFieldNums) {
		// Reference lists are parsed from each field's own expression before any orders are
		// compared.
		for (WarnCalFieldBo newGenCalculateField : newGenCalculateFields) {
			this.parseCalFieldRef(newGenCalculateField.getExpr(), newGenCalculateField, calculateFieldBos, refFieldNums);
		}
		// The current field is parsed while it is not yet in the list, so its references resolve
		// only to the other fields.
		this.parseCalFieldRef(currentCalField.getExpr(), currentCalField, calculateFieldBos, refFieldNums);
		
		List<String> refLinks = Lists.newArrayListWithCapacity(10);
		// Cycle detection compares localized names, not numbers, starting from the current field's
		// name.
		refLinks.add(currentCalField.getFieldName().getLocaleValue());
		List<List<String>> rings = Lists.newArrayListWithCapacity(10);
		// Added now so that addCalFieldOrder can walk back from fields that depend on it and
		// update their orders.
		calculateFieldBos.add(currentCalField);
		// Raises the order of every field that directly or indirectly references the current one
		// above it, collecting reference cycles into rings.
		this.addCalFieldOrder(refLinks, currentCalField, calculateFieldBos, rings);
		
		// Moves fields that reference entity fields behind the other fields.
		this.handleRefPreIndexOrder(calculateFieldBos);
		
		// Each ring prints through List.toString, so one cycle reads "[A, B, A]". The trailing
		// comma after the last ring is cut off.
		if (rings.size() > 0) {
			StringBuilder ringSb = new StringBuilder();
			for (List<String> ring : rings) {
				ringSb.append(ring).append(",");
			}
			String msg = String.format(Locale.ROOT, ResManager.loadKDString("%s存在循环计算，请修改后重试。",
					"WarnExpFieldPlugin_3", "hrmp-hrcs-warn-formplugin", new Object[] {}),
					ringSb.substring(0, ringSb.length() - 1));
			this.getView().showTipNotification(msg);
			args.setCancel(true);
			return;
		}
		// Shifts orders so the smallest becomes 0; for example, orders 2, 3, 5 become 0, 1, 3.
		// Nothing changes when the minimum is already 0 or below.
		Optional<Integer> minOrder = calculateFieldBos.stream()
				.map(WarnCalFieldBo::getOrder)
				.min(Comparator.naturalOrder());
		if (minOrder.isPresent() && minOrder.get() > 0) {
			calculateFieldBos.forEach(field -> field.setOrder(field.getOrder() - minOrder.get()));
		}
	}
	// endregion
	
	// region 设置当前计算字段的参数
	@ExcludeFromJacocoGeneratedReport
	private WarnCalFieldBo setCurrentCalculateField(WarnCalFieldBo currentCalField, List<WarnCalFieldBo> expFieldBos,
			List<WarnCalFieldBo> newGenCalculateFields, Map<String, Object> exprMap) {
		// Read as a locale value holding all languages, so every translation of the name is
		// stored.
		OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
		String number = (String) this.getModel().getValue("number");
		String valueType = (String) this.getModel().getValue("type");
		// A new field gets an index one above the largest existing index, for example 5 after
		// indexes 0, 1, 4, or 0 when there are no other fields.
		if (currentCalField == null) {
			currentCalField = new WarnCalFieldBo(AnalyseObjectUtil.getLocaleString(name), number);
			currentCalField.setSelected(true);
			Optional<Integer> maxIndex = expFieldBos.stream()
					.map(WarnCalFieldBo::getIndex)
					.max(Comparator.naturalOrder());
			if (maxIndex.isPresent()) {
				currentCalField.setIndex(maxIndex.get() + 1);
			} else {
				currentCalField.setIndex(0);
			}
		} else {
			// References to the old number are renamed in the other fields first. This must run
			// before setFieldNumber, because the old number is read from currentCalField. The
			// title is rebuilt as "name | number".
			this.modifyRefNumbers(currentCalField.getFieldNumber(), expFieldBos);
			currentCalField.setFieldName(AnalyseObjectUtil.getLocaleString(name));
			currentCalField.setFieldNumber(number);
			currentCalField.setTitle(
					currentCalField.getFieldName().getLocaleValue() + " | " + currentCalField.getFieldNumber());
		}
		// A field that generated extra helper fields is computed as a summary.
		if (newGenCalculateFields.size() > 0) {
			currentCalField.setCalMethod("summary");
		}
		String runExpr = (String) exprMap.get("runExpr");
		String viewExpr = (String) exprMap.get("viewExpr");
		// "complex" marks formulas that call functions, "simple" those that do not.
		boolean isUseFunc = (boolean) exprMap.get("isUseFunc");
		currentCalField.setValueType(valueType);
		currentCalField.setExpr(runExpr);
		currentCalField.setViewExpr(viewExpr);
		if (isUseFunc) {
			currentCalField.setType("complex");
		} else {
			currentCalField.setType("simple");
		}
		currentCalField.setConfWay((String) this.getModel().getValue("confway"));
		// Copies the plugin service id and service path, plus app and cloud numbers when the
		// service has them.
		DynamicObject pluginServiceDy = (DynamicObject) this.getModel().getValue("pluginservice");
		if (pluginServiceDy != null) {
			currentCalField.setPluginService(pluginServiceDy.getString("id"));
			DynamicObject bizAppDy = pluginServiceDy.getDynamicObject("bizapp");
			if (bizAppDy != null) {
				currentCalField.setPluginServiceAppNumber(bizAppDy.getString("number"));
			}
			DynamicObject bizCloudDy = pluginServiceDy.getDynamicObject("bizcloud");
			if (bizCloudDy != null) {
				currentCalField.setPluginServiceCloudNumber(bizCloudDy.getString("number"));
			}
			currentCalField.setPluginServicePath(pluginServiceDy.getString("servicepath"));
		}
		DynamicObjectCollection pluginParamEntry = this.getModel().getEntryEntity("pluginparams");
		// Maps each parameter number to its chosen field alias, which is null for unmapped
		// optional rows. A later duplicate parameter number overwrites an earlier one. With no
		// rows, the field keeps whatever map it already carried.
		if (!pluginParamEntry.isEmpty()) {
			Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(pluginParamEntry.size());
			for (DynamicObject paramDy : pluginParamEntry) {
				String paramNumber = paramDy.getString("paramnumber");
				String paramFieldAlias = paramDy.getString("inparamfieldalias");
				paramMap.put(paramNumber, paramFieldAlias);
			}
			currentCalField.setPluginFieldMap(paramMap);
		}
		// The control type is derived from the chosen value type by the shared service.
		String controlType = WarnCalcFieldService.getInstance().getControlTypeByValueType(valueType);
		currentCalField.setControlType(controlType);
		return currentCalField;
	}
	// endregion
	
	// region 验证表达式结果类型是否正确
	@ExcludeFromJacocoGeneratedReport
	private boolean validateExpr(BeforeDoOperationEventArgs args, Object executeResult) {
		// Integer, long and bigdecimal count as one numeric family. A chosen bigdecimal type
		// accepts an Integer result, but a chosen string type rejects it.
		String type = (String) this.getModel().getValue("type");
		String executeResultType = this.getExecuteResultType(executeResult);
		boolean sameNumberType = this.isNumberType(type) && this.isNumberType(executeResultType);
		if (!HRStringUtils.equals(type, executeResultType) && !sameNumberType) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("当前计算结果类型与已选字段类型不一致，请修改后重试。",
							"WarnExpFieldPlugin_11", "hrmp-hrcs-warn-formplugin", new Object[] {}));
			args.setCancel(true);
			return false;
		}
		return true;
	}
	// endregion
	
	@ExcludeFromJacocoGeneratedReport
	private boolean isNumberType(String type) {
		return HRStringUtils.equals(type, DataTypeEnum.INTEGER.getDataTypeKey()) ||
				HRStringUtils.equals(type, DataTypeEnum.LONG.getDataTypeKey()) ||
				HRStringUtils.equals(type, DataTypeEnum.BIGDECIMAL.getDataTypeKey());
	}
	
	@ExcludeFromJacocoGeneratedReport
	private String getExecuteResultType(Object executeResult) {
		// Returns null for null or unrecognised results. Double and Float both map to the
		// bigdecimal key, and any Object array counts as a long array.
		String type = null;
		if (executeResult instanceof Integer) {
			type = DataTypeEnum.INTEGER.getDataTypeKey();
		} else if (executeResult instanceof Long) {
			type = DataTypeEnum.LONG.getDataTypeKey();
		} else if (executeResult instanceof Double || executeResult instanceof Float || executeResult instanceof
				BigDecimal) {
			type = DataTypeEnum.BIGDECIMAL.getDataTypeKey();
		} else if (executeResult instanceof CharSequence) {
			type = DataTypeEnum.STRING.getDataTypeKey();
		} else if (executeResult instanceof Boolean) {
			type = DataTypeEnum.BOOLEAN.getDataTypeKey();
		} else if (executeResult instanceof Date) {
			type = DataTypeEnum.DATETIME.getDataTypeKey();
		} else if (executeResult instanceof long[] || executeResult instanceof Long[]) {
			type = DataTypeEnum.LONG_ARRAY.getDataTypeKey();
		} else if (executeResult instanceof Object[]) {
			type = DataTypeEnum.LONG_ARRAY.getDataTypeKey();
		}
		return type;
	}
	
	// region 验证保存的编号、名称
	/**
	 * 验证保存的编号、名称
	 */
	@ExcludeFromJacocoGeneratedReport
	private boolean validateNumberAndName(BeforeDoOperationEventArgs args) {
		// The name is compared in the request language only.
		String name = ((ILocaleString) this.getModel().getValue("name")).getLocaleValue();
		String number = (String) this.getModel().getValue("number");
		// Duplicate checks use every query field, selected or not, plus the other computed fields;
		// the edited field was removed from the cache earlier.
		List<Map<String, Object>> fields = this.getAllSelectedFields(true);
		boolean isKD = WarningCommonUtils.validateNumberByISVIsKD();
		// The same check as the hint in beforeBindData decides whether the kdhr_ prefix is
		// required or forbidden.
		if (isKD) {
			if (!number.startsWith("kdhr_") || !WarningCommonUtils.validateNumber(number)) {
				this.getView()
						.showTipNotification(String.format(Locale.ROOT,
								ResManager.loadKDString("编码以%s开头，仅支持英文大小写、数字与下划线，不区分大小写。",
										"WarnExpFieldPlugin_5", "hrmp-hrcs-warn-formplugin", new Object[] {}),
								"kdhr_"));
				args.setCancel(true);
				return false;
			}
		} else {
			if (number.startsWith("kdhr_") || !WarningCommonUtils.validateNumber(number)) {
				this.getView()
						.showTipNotification(String.format(Locale.ROOT,
								ResManager.loadKDString("编码禁止以%s开头，仅支持英文大小写、数字与下划线，不区分大小写。",
										"WarnExpFieldPlugin_6", "hrmp-hrcs-warn-formplugin", new Object[] {}),
								"kdhr_"));
				args.setCancel(true);
				return false;
			}
		}
		
		// Names are compared exactly, numbers ignoring case, so "Abc" clashes with "abc". The
		// first clashing field decides the message, and a clash on both is reported together.
		for (Map<String, Object> field : fields) {
			String fieldName = this.getFieldNameStr(field.get("fieldName"));
			String fieldNumber = (String) field.get("fieldNumber");
			boolean nameRepeat = fieldName != null && HRStringUtils.equals(name, fieldName);
			boolean numberRepeat = fieldNumber != null && HRStringUtils.equals(number.toLowerCase(),
					fieldNumber.toLowerCase());
			if (nameRepeat && numberRepeat) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("编码、名称已存在，请修改。",
								"WarnExpFieldPlugin_7", "hrmp-hrcs-warn-formplugin", new Object[] {}));
				args.setCancel(true);
				return false;
			}
			if (nameRepeat) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("名称已存在，请修改。",
								"WarnExpFieldPlugin_8", "hrmp-hrcs-warn-formplugin", new Object[] {}));
				args.setCancel(true);
				return false;
			}
			if (numberRepeat) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("编码已存在，请修改。",
								"WarnExpFieldPlugin_9", "hrmp-hrcs-warn-formplugin", new Object[] {}));
				args.setCancel(true);
				return false;
			}
		}
		// Checked after duplicates, so "1abc" is rejected here. A number that must start with
		// kdhr_ never reaches this with a leading digit.
		if (NUMBER_START_PATTERN.matcher(number).find()) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("编码不能以数字开头，请修改。",
							"WarnExpFieldPlugin_10", "hrmp-hrcs-warn-formplugin", new Object[] {}));
			args.setCancel(true);
			return false;
		}
		return true;
	}
	// endregion
	
	// region 获取所有查询字段
	/**
	 * 获取所有查询字段
	 */
	@SuppressWarnings("unchecked")
	@ExcludeFromJacocoGeneratedReport
	private List<Map<String, Object>> getQueryFields(boolean forValidateNumberAndName) {
		// The fields parameter is a JSON list of maps. Validation receives all of them; otherwise
		// only entries with isSelected true are kept. A missing parameter gives an empty list.
		String fieldStr = this.getView().getFormShowParameter().getCustomParam("fields");
		List<Map<String, Object>> fields = Lists.newArrayListWithCapacity(10);
		if (HRStringUtils.isNotEmpty(fieldStr)) {
			fields = SerializationUtils.fromJsonString(fieldStr, List.class);
			if (!forValidateNumberAndName) {
				fields = fields.stream()
						.filter(field -> field.get("isSelected") != null && (boolean) field.get("isSelected"))
						.collect(Collectors.toList());
			}
		}
		return fields;
	}
	// endregion
	
	// region 获取计算字段
	/**
	 * 获取计算字段
	 */
	@ExcludeFromJacocoGeneratedReport
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getCalculateFields() {
		// The other computed fields are read as raw maps so they can be merged with query fields
		// in one list.
		String calculateStr = this.getPageCache().get("calFields");
		List<Map<String, Object>> calculateFields = Lists.newArrayListWithCapacity(10);
		if (HRStringUtils.isNotEmpty(calculateStr)) {
			calculateFields = SerializationUtils.fromJsonString(calculateStr, List.class);
		}
		return calculateFields;
	}
	// endregion
	
	// region 获取所有已选字段
	/**
	 * 获取所有已选字段
	 */
	@SuppressWarnings("unchecked")
	@ExcludeFromJacocoGeneratedReport
	private List<Map<String, Object>> getAllSelectedFields(boolean forValidateNumberAndName) {
		// Fields listed in hideFields stay in the list but get hide set to the string "true". The
		// maps are changed in place.
		List<Map<String, Object>> fields = this.getQueryFields(forValidateNumberAndName);
		fields.addAll(this.getCalculateFields());
		List<String> hideFields = this.getView()
				.getFormShowParameter()
				.getCustomParam("hideFields");
		if (hideFields != null) {
			for (Map<String, Object> field : fields) {
				String fieldNum = (String) field.get("fieldNumber");
				if (hideFields.contains(fieldNum)) {
					field.put("hide", "true");
				}
			}
		}
		return fields;
	}
	// endregion
	
	// region 获取字段名称
	/**
	 * 获取字段名称
	 */
	@ExcludeFromJacocoGeneratedReport
	private String getFieldNameStr(Object fieldName) {
		// fieldName may be a locale map keyed by the request language's enum name, or a plain
		// string. A map without that language yields null, which then never counts as a duplicate
		// name.
		if (fieldName == null) {
			return null;
		} else if (fieldName instanceof JSONObject) {
			String language = RequestContext.get().getLang().name();
			return ((JSONObject) fieldName).getString(language);
		} else if (fieldName instanceof Map) {
			String language = RequestContext.get().getLang().name();
			return (String) ((Map) fieldName).get(language);
		} else {
			return (String) fieldName;
		}
	}
	// endregion
	
	// region 修改被引用的标识
	/**
	 * 修改被引用的标识
	 */
	@ExcludeFromJacocoGeneratedReport
	private void modifyRefNumbers(String oldNumber, List<WarnCalFieldBo> calculateFieldBos) {
		// Does nothing when the number is unchanged. Otherwise every reference to the old number
		// inside other fields' refCalculateFields takes the new one.
		String newNumber = (String) this.getModel().getValue("number");
		if (HRStringUtils.equals(oldNumber, newNumber)) {
			return;
		}
		for (WarnCalFieldBo expFieldBo : calculateFieldBos) {
			List<WarnCalFieldBo> refExpFields = expFieldBo.getRefCalculateFields();
			for (WarnCalFieldBo refExpField : refExpFields) {
				if (HRStringUtils.equals(refExpField.getFieldNumber(), oldNumber)) {
					refExpField.setFieldNumber(newNumber);
				}
			}
		}
	}
	// endregion
	
	// region 根据当前字段类型赋值
	/**
	 * 根据当前字段类型赋值
	 */
	@SuppressWarnings("unchecked")
	@ExcludeFromJacocoGeneratedReport
	private Map<String, Object> getDefaultValMap(List<String> refFieldNums) {
		// Builds one sample value per referenced field for the trial run; ".id" entries are
		// skipped because base-data entries fill them below. fieldMapKey in the page cache holds
		// field metadata keyed by field number.
		if (refFieldNums == null || refFieldNums.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, Object> defaultValMap = Maps.newHashMapWithExpectedSize(16);
		String fieldMapStr = this.getPageCache().get("fieldMapKey");
		Map<String, Map<String, Object>> fieldMap = SerializationUtils.fromJsonString(fieldMapStr, Map.class);
		for (String refFieldNum : refFieldNums) {
			if (refFieldNum.endsWith(".id")) {
				continue;
			}
			Map<String, Object> field = fieldMap.get(refFieldNum);
			String type = (String) field.get("valueType");
			String baseDataNum = (String) field.get("baseDataNum");
			DataTypeEnum typeEnum = DataTypeEnum.of(type);
			// A base-data reference ending in ".name" or ".number" also gets an id sample. For
			// example, "a.b.name" yields key "a.b.id", and its value matches the entity's primary
			// key type.
			boolean isBaseData = HRStringUtils.isNotEmpty(baseDataNum) &&
					(refFieldNum.endsWith(".name") || refFieldNum.endsWith(".number"));
			if (isBaseData) {
				String idType = this.getBaseDataIdType(baseDataNum);
				DataTypeEnum idTypeEnum = DataTypeEnum.of(idType);
				String idNum = refFieldNum.substring(0, refFieldNum.lastIndexOf(".") + 1) + "id";
				if (idTypeEnum == DataTypeEnum.STRING) {
					defaultValMap.put(idNum, "testID");
				} else {
					defaultValMap.put(idNum, rand.nextLong());
				}
			}
			// String and locale-string fields get the fixed text "1010", datetime gets now,
			// integer and long get random values, bigdecimal gets a random Double in [0, 1), and
			// boolean gets the string "1". Other types get no entry.
			switch (typeEnum) {
				case STRING:
				case LOCALESTRING:
					defaultValMap.put(refFieldNum, "1010");
					break;
				case DATETIME:
					defaultValMap.put(refFieldNum, new Date());
					break;
				case INTEGER:
					defaultValMap.put(refFieldNum, rand.nextInt());
					break;
				case LONG:
					defaultValMap.put(refFieldNum, rand.nextLong());
					break;
				case BIGDECIMAL:
					defaultValMap.put(refFieldNum, rand.nextDouble());
					break;
				case BOOLEAN:
					defaultValMap.put(refFieldNum, "1");
					break;
				default:
					break;
			}
		}
		return defaultValMap;
	}
	// endregion
	
	@ExcludeFromJacocoGeneratedReport
	private String getBaseDataIdType(String baseDataNum) {
		// A primary key of long or Long gives "long"; any other key type gives "string", which
		// getDefaultValMap answers with a fixed text id.
		Class<?> propertyType = EntityMetadataCache.getDataEntityType(baseDataNum).getPrimaryKey().getPropertyType();
		if (propertyType == long.class || propertyType == Long.class) {
			return "long";
		} else {
			return "string";
		}
	}
	
	// region 解析计算字段引用的计算字段、查询字段
	/**
	 * 解析计算字段引用的计算字段、查询字段
	 */
	@ExcludeFromJacocoGeneratedReport
	private void parseCalFieldRef(String parsedExpr, WarnCalFieldBo currentCalField,
			List<WarnCalFieldBo> calculateFieldBos, List<String> refFieldNums) {
		// With no other computed fields and no references, nothing is parsed, and the field's
		// references and order stay as they were.
		if (calculateFieldBos.isEmpty() && refFieldNums.isEmpty()) {
			return;
		}
		// Collectors.toMap throws on duplicate keys, so field numbers in the list must be unique.
		Map<String, WarnCalFieldBo> calFieldMap = calculateFieldBos.stream()
				.collect(Collectors.toMap(WarnCalFieldBo::getFieldNumber, field -> field));
		int currentOrder = 0;
		List<WarnCalFieldBo> refCalFields = Lists.newArrayListWithExpectedSize(16);
		// Scans the expression one character at a time. Characters outside specialChar build a
		// token, and a special character ends it. Tokens followed by "(" (function names), tokens
		// inside quotes and numeric tokens are dropped. Tokens wrapped in "$" are resolved as
		// references.
		char[] exprArr = parsedExpr.toCharArray();
		StringBuilder fieldSb = new StringBuilder();
		boolean isQuotation = false;
		boolean isReport = false;
		for (char chr : exprArr) {
			if (!specialChar.contains(chr)) {
				fieldSb.append(chr);
			} else {
				if (chr == '"') {
					// Each double quote flips the in-literal state before the pending token is
					// judged.
					isQuotation = !isQuotation;
				}
				if (fieldSb.length() > 0) {
					// 1.上一个是方法，忽略; 2.引号里面不处理; 3.数字类型的忽略
					if (chr == '(' || isQuotation || numberPattern.matcher(fieldSb.toString()).matches()) {
						fieldSb = new StringBuilder();
						continue;
					}
					if (fieldSb.toString().startsWith("$") && fieldSb.toString().endsWith("$")) {
						currentOrder = this.handleRefField(fieldSb, currentOrder, calFieldMap, refCalFields, refFieldNums,
								isReport);
						fieldSb = new StringBuilder();
					} else {
						fieldSb = new StringBuilder();
					}
				}
			}
		}
		
		// Handles a token that runs to the end of the expression with no closing special
		// character.
		if (fieldSb.length() > 0 && !numberPattern.matcher(fieldSb.toString()).matches()) {
			if (fieldSb.toString().startsWith("$") && fieldSb.toString().endsWith("$")) {
				currentOrder = this.handleRefField(fieldSb, currentOrder, calFieldMap, refCalFields, refFieldNums,
						isReport);
			}
		}
		// The same refFieldNums list object is set on every field parsed in one save, so the
		// fields share it.
		currentCalField.setRefEntityFields(refFieldNums);
		currentCalField.setRefCalculateFields(refCalFields);
		// Order is one above the highest order among referenced computed fields. Referencing
		// orders 0 and 2 gives 3; no references gives 1.
		currentOrder++;
		currentCalField.setOrder(currentOrder);
	}
	// endregion
	
	// region 处理计算字段里面关联的实体字段顺序
	/**
	 * 处理计算字段里面关联的实体字段顺序
	 */
	@ExcludeFromJacocoGeneratedReport
	private void handleRefPreIndexOrder(List<WarnCalFieldBo> calculateFieldBos) {
		// Fields that reference entity fields are pushed behind the highest-ordered field without
		// them. The offset is max minus min, or 1 when they are equal, and nothing moves when max
		// is below min. Example: entity-referencing orders 1 and 3 with another field at 4 give
		// offset 3, so they become 4 and 6.
		List<WarnCalFieldBo> refPreIndexCalFields = calculateFieldBos.stream()
				.filter(calField -> calField.getRefCalculateFields() != null &&
						!calField.getRefEntityFields().isEmpty())
				.collect(Collectors.toList());
		if (refPreIndexCalFields.isEmpty()) {
			return;
		}
		Integer minOrder = refPreIndexCalFields.stream()
				.map(WarnCalFieldBo::getOrder)
				.min(Integer::compareTo)
				.get();
		calculateFieldBos.stream()
				.filter(calField -> calField.getRefCalculateFields() == null || calField.getRefEntityFields().isEmpty())
				.max(Comparator.comparing(WarnCalFieldBo::getOrder))
				.ifPresent(maxOrderCalFiled -> {
					Integer maxOrder = maxOrderCalFiled.getOrder();
					int offset = 1;
					if (maxOrder >= minOrder) {
						offset = maxOrder.equals(minOrder) ? 1 : maxOrder - minOrder;
						for (WarnCalFieldBo refPreIndexCalField : refPreIndexCalFields) {
							refPreIndexCalField.setOrder(refPreIndexCalField.getOrder() + offset);
						}
					}
				});
	}
	// endregion
	
	// region 处理引用字段参数的设置
	/**
	 * 处理引用字段参数的设置
	 */
	@ExcludeFromJacocoGeneratedReport
	private int handleRefField(StringBuilder fieldSb, int currentOrder, Map<String, WarnCalFieldBo> calFieldMap,
			List<WarnCalFieldBo> refCalFields, List<String> refFieldNums, boolean isReport) {
		// Strips the surrounding "$", so "$abc$" becomes "abc". Only numbers of known computed
		// fields are recorded, and they are removed from refFieldNums. The returned value is the
		// highest order seen so far.
		String newFieldNum = fieldSb.substring(1, fieldSb.length() - 1);
		WarnCalFieldBo calField = calFieldMap.get(newFieldNum);
		if (calField != null) {
			refCalFields.add(calField);
			currentOrder = calField.getOrder() > currentOrder ? calField.getOrder() : currentOrder;
			refFieldNums.remove(newFieldNum);
		}
		return currentOrder;
	}
	// endregion
	
	// region 设置当前计算字段的顺序
	/**
	 * 设置当前计算字段的顺序
	 */
	@ExcludeFromJacocoGeneratedReport
	private void addCalFieldOrder(List<String> refLinks, WarnCalFieldBo currentField,
			List<WarnCalFieldBo> calculateFields, List<List<String>> rings) {
		// Depth-first walk over fields that reference currentField. Each dependent's order is
		// raised to at least currentField's order plus one, then its own dependents are visited.
		// refLinks is the path of names from the edited field down to this one, so a repeated
		// name marks a cycle and a copy of the path is added to rings.
		for (WarnCalFieldBo calField : calculateFields) {
			List<WarnCalFieldBo> refCalculateFields = calField.getRefCalculateFields();
			if (refCalculateFields == null || refCalculateFields.isEmpty() ||
					HRStringUtils.equals(currentField.getFieldNumber(), calField.getFieldNumber())) {
				continue;
			}
			boolean find = false;
			for (WarnCalFieldBo refCalculateField : refCalculateFields) {
				if (HRStringUtils.equals(refCalculateField.getFieldNumber(), currentField.getFieldNumber())) {
					find = true;
					break;
				}
			}
			if (!find) {
				continue;
			}
			int order = calField.getOrder();
			if (order <= currentField.getOrder()) {
				calField.setOrder(currentField.getOrder() + 1);
			}
			// Once the shared path already holds a duplicate, no further branches are explored,
			// which ends recursion on cycles.
			if (refLinks.stream().distinct().count() != refLinks.size()) {
				continue;
			}
			refLinks.add(calField.getFieldName().getLocaleValue());
			// Example: A is referenced by B, and B by A. The path grows to [A, B], then [A, B, A],
			// which is recorded as a ring. The name is taken off the path again after its branch,
			// so a field reached by two paths is no ring.
			if (refLinks.stream().distinct().count() != refLinks.size()) {
				rings.add(new ArrayList<>(refLinks));
			} else {
				this.addCalFieldOrder(refLinks, calField, calculateFields, rings);
			}
			refLinks.remove(refLinks.size() - 1);
		}
	}
	// endregion
	
	// region 获取当前配置的计算字段
	/**
	 * 获取当前配置的计算字段
	 */
	@ExcludeFromJacocoGeneratedReport
	private WarnCalFieldBo getCurrentCalField() {
		// Deserialized afresh on every call, so edits made to the object in afterCreateNewData are
		// not carried over. Returns null when a new field is being created.
		String currentCalFieldStr = this.getView().getFormShowParameter().getCustomParam("currentCalField");
		if (HRStringUtils.isEmpty(currentCalFieldStr)) {
			return null;
		}
		return SerializationUtils.fromJsonString(currentCalFieldStr, WarnCalFieldBo.class);
	}
	// endregion

	// region 弹框关闭回调
	/**
	 * 弹框关闭回调
	 */
	@Override
	@ExcludeFromJacocoGeneratedReport
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		final Object returnData = event.getReturnData();
		// A closed picker with no selection returns null and changes nothing.
		if (returnData == null) {
			return;
		}
		if ("inparamfieldname".equals(event.getActionId())) {
			this.setEntityFiled(returnData);
		}
	}
	// endregion
	
	// region 打开选择字段F7
	/**
	 * 打开选择字段F7
	 */
	@ExcludeFromJacocoGeneratedReport
	private void openSelectFieldF7() {
		// Opens the query-field picker as a modal single-select list whose result returns through
		// closedCallBack.
		ListShowParameter fsp = ShowFormHelper.createShowListForm("hrcs_selectqueryfieldf7", false, 0, true);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setMultiSelect(false);
		fsp.setShowTitle(false);
		fsp.setHasRight(true);
		fsp.setCloseCallBack(new CloseCallBack(this, "inparamfieldname"));
		this.getView().showForm(fsp);
	}
	// endregion
	
	// region 获取选择字段
	/**
	 * 获取选择字段
	 */
	@ExcludeFromJacocoGeneratedReport
	@SuppressWarnings("unchecked")
	private void getSelectFieldByDataType(String dataType) {
		// When the fields parameter or data type is empty, nothing is cached, and an earlier
		// "selectFields" value remains.
		String fieldStr = this.getView().getFormShowParameter().getCustomParam("fields");
		if (HRStringUtils.isEmpty(fieldStr)) {
			return;
		}
		if (HRStringUtils.isNotEmpty(dataType)) {
			List<Map<String, Object>> fields = SerializationUtils.fromJsonString(fieldStr, List.class);
			List<Map<String, Object>> selectFields = Lists.newArrayListWithExpectedSize(fields.size());
			for (Map<String, Object> field : fields) {
				// Keeps only selected fields whose valueType equals the data type exactly.
				if (field.get("isSelected") == null || !(boolean) field.get("isSelected") ||
						!dataType.equals(field.get("valueType"))) {
					continue;
				}
				selectFields.add(field);
			}
			this.getView().getPageCache().put("selectFields", JSONArray.toJSONString(selectFields));
		}
	}
	// endregion
	
	// region 设置组件参数
	/**
	 * 设置组件参数
	 */
	@ExcludeFromJacocoGeneratedReport
	private void setParamEntryData(DynamicObject pluginServiceDy) {
		// Rows are always cleared first, so a changed or cleared service leaves no stale
		// parameters. Each service parameter row is copied, with paramtype stored as
		// paramdatatype.
		this.getModel().deleteEntryData("pluginparams");
		if (pluginServiceDy != null) {
			DynamicObjectCollection paramDys = pluginServiceDy.getDynamicObjectCollection("paramentry");
			for (DynamicObject paramDy : paramDys) {
				int newEntryRow = this.getModel().createNewEntryRow("pluginparams");
				this.getModel().setValue("paramnumber", paramDy.getString("paramnumber"), newEntryRow);
				this.getModel().setValue("paramname", paramDy.getString("paramname"), newEntryRow);
				this.getModel().setValue("paramdatatype", paramDy.getString("paramtype"), newEntryRow);
				this.getModel().setValue("mustinput", paramDy.getBoolean("mustinput"), newEntryRow);
			}
		}
	}
	// endregion
	
	// region 设置服务参数为映射字段
	/**
	 * 设置服务参数为映射字段
	 */
	@SuppressWarnings("unchecked")
	@ExcludeFromJacocoGeneratedReport
	private void setParamEntryMapField() {
		String currentExpFieldStr = this.getView().getFormShowParameter().getCustomParam("currentCalField");
		if (HRStringUtils.isEmpty(currentExpFieldStr)) {
			return;
		}
		WarnCalFieldBo currentCalField = SerializationUtils.fromJsonString(currentExpFieldStr, WarnCalFieldBo.class);
		
		String fieldStr = this.getView().getFormShowParameter().getCustomParam("fields");
		if (HRStringUtils.isEmpty(fieldStr)) {
			return;
		}
		// The locale maps of the fields are keyed by the language tag with hyphens turned into
		// underscores, so "zh-CN" becomes "zh_CN".
		String lang = RequestContext.get().getLang().getLangTag().replace("-", "_");
		List<Map<String, Object>> fields = SerializationUtils.fromJsonString(fieldStr, List.class);
		Map<String, Map<String, Object>> fieldMap = Maps.newHashMapWithExpectedSize(fields.size());
		// Query fields are indexed by fieldNumber, which is the value saved as a parameter's field
		// alias.
		for (Map<String, Object> field : fields) {
			fieldMap.put(String.valueOf(field.get("fieldNumber")), field);
		}
		Map<String, String> pluginFieldMap = currentCalField.getPluginFieldMap();
		DynamicObjectCollection pluginParamDys = this.getModel().getEntryEntity("pluginparams");
		for (int rowIndex = 0; rowIndex < pluginParamDys.size(); rowIndex++) {
			DynamicObject pluginParamDy = pluginParamDys.get(rowIndex);
			String paramNumber = pluginParamDy.getString("paramnumber");
			// Rows without a saved mapping, or whose mapped field is no longer among the query
			// fields, stay blank.
			String queryFieldAlias = pluginFieldMap.get(paramNumber);
			if (HRStringUtils.isEmpty(queryFieldAlias)) {
				continue;
			}
			Map<String, Object> field = fieldMap.get(queryFieldAlias);
			if (field == null) {
				continue;
			}
			this.getModel()
					.setValue("inparamfieldname", ((Map<String, Object>) field.get("fieldName")).get(lang),
							rowIndex);
			this.getModel().setValue("inparamfieldalias", queryFieldAlias, rowIndex);
		}
	}
	// endregion
	
	// region 实体字段设值
	/**
	 * 实体字段设值
	 */
	@SuppressWarnings("unchecked")
	@ExcludeFromJacocoGeneratedReport
	private void setEntityFiled(Object returnData) {
		// The row index comes from cellClick. The picker result must be a Map holding a locale map
		// under fieldName and a number under fieldNumber.
		String idx = this.getPageCache().get("CACHE_PLUGIN_PARAM_ROW_INDEX");
		if (!(returnData instanceof Map) || HRStringUtils.isEmpty(idx)) {
			return;
		}
		int rowIndex = Integer.parseInt(idx);
		Map<String, Object> fieldInfoMap = (Map<String, Object>) returnData;
		this.getModel()
				.setValue("inparamfieldname",
						((Map<String, Object>) fieldInfoMap.get("fieldName")).get(
								RequestContext.get().getLang().getLangTag().replace("-", "_")),
						rowIndex);
		// The chosen field's number becomes the same row's parameter alias, which
		// setCurrentCalculateField later saves into the plugin field map.
		this.getModel().setValue("inparamfieldalias", fieldInfoMap.get("fieldNumber"), rowIndex);
		// Refreshes the grid so the written name and alias appear.
		this.getView().updateView("pluginparams");
	}
	// endregion
	
	// endregion
}

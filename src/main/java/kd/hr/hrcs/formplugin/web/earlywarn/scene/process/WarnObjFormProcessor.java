/*
 * Runs the step-by-step scene form. It works out the neighbouring tabs, shows or hides buttons per
 * tab, and signals the front-end custom controls by setting a data map whose "method" or
 * "eventKey" tells them what to do. changeObjTplCheck guards against replacing the object
 * template. It either blocks the change with an error and sets the cache flag
 * "CACHE_KEY_CANCEL_CHANGE_OBJ_TPL", or shows a confirmation routed back to the plugin as
 * "clickWarnObjTpl". resetFormStatusAfterDoOp resets the bill status after an operation, based on
 * whether the record is new, on the audit setting and on the preset flag.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene.process;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.WarnSceneCommonEdit;

@ExcludeFromJacocoGeneratedReport
public class WarnObjFormProcessor extends WarnObjCommonProcessor {

	private static final Log LOGGER = LogFactory.getLog(WarnObjFormProcessor.class);

	public WarnObjFormProcessor(WarnSceneCommonEdit plugin) {
		super(plugin);
	}

	/**
	 * 发送标识通知前端获取所有数据
	 */
	public void sendFlagForGetAllData(String operationKey, String nextTab) {

		CustomControl customcontrol = getView().getControl("customcontrolap");
		Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
		dataMap.put("method", "getAllData");
		// "nextStep" is the default, so any operation key not handled below still sends a
		// next-step request.
		dataMap.put("operate", "nextStep");
		dataMap.put("time", System.currentTimeMillis());
		// The operation key is checked before nextTab, so "previewdata" or "save" wins even when
		// the next tab is "filterdata".
		if (HRStringUtils.equals(operationKey, "previewdata")) {
			// 数据预览
			dataMap.put("operate", "dataPreview");
			dataMap.put("time", System.currentTimeMillis());
		} else if (HRStringUtils.equals(operationKey, "save")) {
			// 保存按钮
			dataMap.put("operate", "save");
		} else if (HRStringUtils.equals(nextTab, "filterdata")) {
			// 点击下一步
			dataMap.put("operate", "nextStep");
			dataMap.put("time", System.currentTimeMillis());
		}
		try {
			// The request waits half a second before sending. An interruption is only logged, and
			// the data is still sent.
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			LOGGER.error(ex);
		}
		customcontrol.setData(dataMap);
	}

	/**
	 * 发送标识（直接到第二步）
	 */
	public void sendFlagForToStep2() {
		CustomControl customcontrol = getView().getControl("customcontrolap");
		// 设置参数
		Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
		dataMap.put("method", "toStep2");
		// A random uuid together with the time makes consecutive toStep2 payloads differ.
		dataMap.put("uuid", UUID.randomUUID());
		dataMap.put("time", System.currentTimeMillis());
		customcontrol.setData(dataMap);
	}

	/**
	 * 获取下一个tab
	 * 
	 * @param tab
	 * @return
	 */
	public String getNextTab(Tab tab) {
		// For tabs [defineobj, definefield, filterdata] with current tab definefield, this returns
		// filterdata. It returns null when the current tab is the last one or is not found.
		String currentTab = tab.getCurrentTab();
		List<Control> items = tab.getItems();
		String nextTab = null;
		boolean foundCurrent = false;
		for (Control item : items) {
			if (foundCurrent) {
				nextTab = item.getKey();
				break;
			}
			if (HRStringUtils.equals(currentTab, item.getKey())) {
				foundCurrent = true;
			}
		}
		return nextTab;
	}

	/**
	 * 获取上一个tab
	 * 
	 * @param tab
	 * @return
	 */
	public String getLastTab(Tab tab) {
		String currentTab = tab.getCurrentTab();
		List<Control> items = tab.getItems();
		// The tab must have at least one item. The first key is returned as null when it is the
		// current tab.
		String lastTab = items.get(0).getKey();
		if (HRStringUtils.equals(lastTab, currentTab)) {
			return null;
		}
		for (int i = 1; i < items.size(); i++) {
			if (HRStringUtils.equals(currentTab, items.get(i).getKey())) {
				return lastTab;
			}
			lastTab = items.get(i).getKey();
		}
		// With current tab filterdata this returns definefield. If the current tab is not found,
		// the last item's key is returned.
		return lastTab;
	}

	/**
	 * 设置按钮显示隐藏
	 * 
	 * @param tab
	 * @param view
	 */
	public void setVisibleForBtn(String tab, IFormView view) {
		// Any other tab key leaves button visibility unchanged.
		if (HRStringUtils.equals(tab, "defineobj")) {
			view.setVisible(Boolean.TRUE, new String[] { "nextstepbtn" });
			view.setVisible(Boolean.FALSE, new String[] { "laststepbtn", "previewbtn", "bar_save" });
		} else if (HRStringUtils.equals(tab, "definefield")) {
			view.setVisible(Boolean.TRUE, new String[] { "laststepbtn", "nextstepbtn", "previewbtn" });
			view.setVisible(Boolean.FALSE, new String[] { "bar_save" });
		} else if (HRStringUtils.equals(tab, "filterdata")) {
			view.setVisible(Boolean.TRUE, new String[] { "laststepbtn", "bar_save" });
			view.setVisible(Boolean.FALSE, new String[] { "previewbtn", "nextstepbtn" });
		}
	}

	/**
	 * 判断能否修改预警对象模板
	 * 
	 * @param oldValueId
	 * @param showErrorMsg
	 * @return
	 */
	public boolean changeObjTplCheck(Object oldValueId, boolean showErrorMsg) {
		// 判断是否被预警方案引用，是则不允许修改
		List<String> schemeNames = WarnSchemeService.getSceneRelSchemeNames(getModel().getDataEntity().getPkValue());
		// A reference from a warning scheme blocks the change before filters and common conditions
		// are checked.
		if (!schemeNames.isEmpty()) {
			if (showErrorMsg) {
				schemeNames = schemeNames.stream()
						.map(name -> "“" + name + "”")
						.collect(Collectors.toList());
				getView().showErrorNotification(
						MessageFormat.format(
								ResManager.loadKDString("修改失败，预警方案{0}引用了此预警对象字段。",
										"WarnSceneEdit_0", "hrmp-hrcs-warn-formplugin", new Object[0]),
								String.join("、", schemeNames)));
				// 标记取消本次修改
				getPageCache().put("CACHE_KEY_CANCEL_CHANGE_OBJ_TPL", "true");
			}
			return false;
		}
		List<String> clearTabNames = Lists.newArrayListWithExpectedSize(5);
		// 判断预警数据过滤是否配置了条件
		RuleCondition ruleCondition = getView().getControl("hrfilterap");
		String dataFilterStr = ruleCondition.getValue();
		String dataFilter = (String) getModel().getValue("datafilter");
		if (HRStringUtils.isNotEmpty(dataFilterStr) || HRStringUtils.isNotEmpty(dataFilter)) {
			RuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(
					HRStringUtils.isNotEmpty(dataFilterStr) ? dataFilterStr : dataFilter, RuleConditionInfo.class);
			List<ConditionInfo> conditionList = ruleConditionInfo.getConditionList();
			if (conditionList != null && !conditionList.isEmpty()) {
				clearTabNames.add(ResManager.loadKDString("“预警数据过滤”", "WarnSceneEdit_1",
						"hrmp-hrcs-warn-formplugin", new Object[0]));
			}
		}
		// 判断是否配置了常用条件
		String commonConditionStr = (String) getModel().getValue("commoncondition");
		if (HRStringUtils.isNotEmpty(commonConditionStr)) {
			List<WarnCommonConditionBo> commonConditionBos = JSONArray.parseArray(commonConditionStr,
					WarnCommonConditionBo.class);
			if (commonConditionBos != null && !commonConditionBos.isEmpty()) {
				clearTabNames.add(ResManager.loadKDString("“常用条件”", "WarnSceneEdit_2",
						"hrmp-hrcs-warn-formplugin", new Object[0]));
			}
		}
		// All configured tabs are joined into one message, for example both data filter and common
		// conditions.
		if (!clearTabNames.isEmpty()) {
			if (showErrorMsg) {
				getView().showErrorNotification(MessageFormat.format(
						ResManager.loadKDString("删除失败，其字段已被{0}引用，需取消引用关系才可修改。",
								"WarnObjFormProcessor_2", "hrmp-hrcs-warn-formplugin", new Object[0]),
						String.join("、", clearTabNames)));
				// 标记取消本次修改
				getPageCache().put("CACHE_KEY_CANCEL_CHANGE_OBJ_TPL", "true");
			}
			return false;
		}
		ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("clickWarnObjTpl", getPlugin());
		getView().showConfirm(ResManager.loadKDString("重新拖入预警对象模板后，将会清空所有配置，确定继续操作吗？",
				"WarnSceneEdit_3", "hrmp-hrcs-warn-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
				confirmListener);
		// True means only that the confirmation was shown. Clearing happens later, when the plugin
		// handles "clickWarnObjTpl".
		return true;
	}

	/**
	 * 清空预警数据过滤自定义控件的表格
	 */
	public void clearDataFilterTable() {
		CustomControl dataFilterControl = getView().getControl("anobjdatafiltercontrol");
		Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
		dataMap.put("eventKey", "confirmDeleteDataFilter");
		// The timestamp makes each clear request differ from the last one.
		dataMap.put("date", System.currentTimeMillis());
		dataFilterControl.setData(dataMap);
	}

	/**
	 * 根据数据来源和预置标识重新设置单据状态
	 */
	public void resetFormStatusAfterDoOp() {
		String formId = getView().getModel().getDataEntityType().getName();
		IDataEntityProperty property = getModel().getProperty("status");
		// Forms without a "status" property are left untouched.
		if (property != null) {
			//判断是新建的单据 还是修改已存在单据
			boolean bFromDb=getModel().getDataEntity().getDataEntityState().getFromDatabase();
			// Records not loaded from the database are new, so they get ADDNEW.
			if (!bFromDb) {
				((IBillView) getView()).setBillStatus(BillOperationStatus.ADDNEW);
			} else {
				// 是否启用提交审核 usedAudit==true 启用审核，否则不启用审核
				boolean usedAudit = HRBaseDataConfigUtil.getAudit(formId);
				// When audit is enabled the status set by the operation is kept. Otherwise preset
				// records become view-only and all others editable, with the status set on both
				// the bill view and its show parameter.
				if (!usedAudit) {
					// 系统预置记录不允许编辑
					Boolean isSysPreSet = (Boolean) getModel().getValue("issyspreset");
					if (null != isSysPreSet && isSysPreSet) {
						((IBillView) getView()).setBillStatus(BillOperationStatus.VIEW);
						((BillShowParameter) getView().getFormShowParameter()).setBillStatus(BillOperationStatus.VIEW);
						getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
					} else {
						((IBillView) getView()).setBillStatus(BillOperationStatus.EDIT);
						((BillShowParameter) getView().getFormShowParameter()).setBillStatus(BillOperationStatus.EDIT);
						getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
					}
				}

			}
		}
	}

}

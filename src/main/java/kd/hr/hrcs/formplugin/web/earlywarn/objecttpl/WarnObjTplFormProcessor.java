/*
 * Runs the tabbed wizard of the warning object template form (defineobj, definefield and
 * filterdata). It sends command payloads to the front-end custom controls, works out the previous
 * tab, shows the step buttons that fit the current tab, and resets the bill status after an
 * operation.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

@ExcludeFromJacocoGeneratedReport
public class WarnObjTplFormProcessor extends WarnObjTplCommonProcessor {

	private static final Log LOGGER = LogFactory.getLog(WarnObjTplFormProcessor.class);

	public WarnObjTplFormProcessor(HRDataBaseEdit plugin) {
		super(plugin);
	}

	/**
	 * operate starts as nextStep. previewdata turns it into dataPreview and save turns it into
	 * save. When nextTab is filterdata it stays nextStep, the same as the default.
	 */
	public void sendFlagForGetAllData(String operationKey, String nextTab) {
		CustomControl customcontrol = this.getView().getControl("customcontrolap");
		Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
		dataMap.put("method", "getAllData");
		dataMap.put("operate", "nextStep");
		dataMap.put("time", System.currentTimeMillis());
		if (HRStringUtils.equals(operationKey, "previewdata")) {
			dataMap.put("operate", "dataPreview");
		} else if (HRStringUtils.equals(operationKey, "save")) {
			dataMap.put("operate", "save");
		} else if (HRStringUtils.equals(nextTab, "filterdata")) {
			dataMap.put("operate", "nextStep");
		}
		// 稍作等待后再通知前端控件
		try {
			// Blocks the calling thread for 500 ms. If the wait is interrupted, the exception is
			// only logged and the payload is still sent.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			LOGGER.error(e);
		}
		customcontrol.setData(dataMap);
	}

	public void sendFlagForToStep2() {
		CustomControl customcontrol = this.getView().getControl("customcontrolap");
		Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
		dataMap.put("method", "toStep2");
		// A random UUID makes every payload unique, so repeated calls still differ.
		dataMap.put("uuid", UUID.randomUUID());
		customcontrol.setData(dataMap);
	}

	/**
	 * Returns the key of the tab just before the current one, or null on the first tab. For items
	 * [defineobj, definefield, filterdata] with current filterdata, it returns definefield. If the
	 * current tab is not found, the last item's key is returned. The tab must have at least one
	 * item.
	 */
	public String getLastTab(Tab tab) {
		String currentTab = tab.getCurrentTab();
		List<Control> items = tab.getItems();
		//第一步的页签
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
		return lastTab;
	}

	/**
	 * Tab keys other than the three listed leave every button as it is.
	 */
	public void setVisibleForBtn(String tab, IFormView view) {
		if (HRStringUtils.equals(tab, "defineobj")) {
			view.setVisible(Boolean.TRUE, new String[]{"nextstepbtn"});
			view.setVisible(Boolean.FALSE, new String[]{"laststepbtn", "bar_save", "previewbtn"});
		} else if (HRStringUtils.equals(tab, "definefield")) {
			view.setVisible(Boolean.TRUE, new String[]{"laststepbtn", "nextstepbtn", "previewbtn"});
			view.setVisible(Boolean.FALSE, new String[]{"bar_save"});
		} else if (HRStringUtils.equals(tab, "filterdata")) {
			view.setVisible(Boolean.TRUE, new String[]{"laststepbtn", "bar_save"});
			view.setVisible(Boolean.FALSE, new String[]{"nextstepbtn", "previewbtn"});
		}
	}

	public void clearDataFilterTable() {
		CustomControl dataFilterControl = this.getView().getControl("anobjdatafiltercontrol");
		Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
		dataMap.put("eventKey", "confirmDeleteDataFilter");
		// The timestamp under "date" makes each delete request differ from the last.
		dataMap.put("date", System.currentTimeMillis());
		dataFilterControl.setData(dataMap);
	}

	/**
	 * 重置单据表单状态
	 */
	public void resetFormStatusAfterDoOp() {
		// Acts only when the model has a status property. An entity not loaded from the database
		// becomes ADDNEW. A loaded one is set to VIEW if system preset and to EDIT otherwise, but
		// only when the form does not use audit. With audit, the status is left unchanged.
		String formId = getView().getModel().getDataEntityType().getName();
		IDataEntityProperty property = getModel().getProperty("status");
		if (property != null) {
			boolean bFromDb = getModel().getDataEntity().getDataEntityState().getFromDatabase();
			if (!bFromDb) {
				((IBillView) this.getView()).setBillStatus(BillOperationStatus.ADDNEW);
				return;
			}
			if (!HRBaseDataConfigUtil.getAudit(formId)) {
				Boolean isSysPreSet = (Boolean) getModel().getValue("issyspreset");
				if (isSysPreSet != null && isSysPreSet) {
					((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
					((BillShowParameter) this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.VIEW);
					// The preset branch also sets the show parameter's plain status to VIEW. The
					// EDIT branch does not.
					this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
				} else {
					((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
					((BillShowParameter) this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.EDIT);
				}
			}
		}
	}
}

/*
 * Backs the result page shown after a trial send of warning messages, driven entirely by a JSON
 * "taskData" custom parameter passed in when the form was opened. Before binding, it copies the
 * data, receiver and message counts from that JSON into three labels. On a button click it parses
 * the parameter again. It then sends the cached messages through MessageSender using
 * "messageCacheKey", starts a download of the detail file, or, for OK and cancel, removes that
 * cache entry. No state is kept in fields, so each handler depends only on the show parameter.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.MessageSender;

/**
 * 试发预警消息结果页面
 */
@ExcludeFromJacocoGeneratedReport
public class WarnPokeTestResultPlugin extends AbstractFormPlugin {
	private static final Log LOGGER = LogFactory.getLog(WarnPokeTestResultPlugin.class);
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnok", "btncancel", "btnsendmsg", "btndownload" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		try {
			String taskDataStr = this.getView().getFormShowParameter().getCustomParam("taskData");
			JSONObject taskData = JSON.parseObject(taskDataStr);
			if (taskData == null || taskData.isEmpty()) {
				return;
			}
			String key = taskData.getString("messageCacheKey");
			// Starts at 0 and stays 0 when "msgcount" is missing; if it holds a value that is not
			// an Integer, the cast throws, the exception is swallowed and the count stays 0, so
			// send and download are both refused.
			Integer msgCount = 0;
			try {
				msgCount = (Integer) taskData.getOrDefault("msgcount", 0);
			} catch (Exception exception) {
			}
			String clickKey = ((Control) evt.getSource()).getKey();
			if ("btnsendmsg".equals(clickKey)) {
				// With nothing to send, only a tip is shown and MessageSender is never called.
				if (msgCount == 0) {
					this.getView().showTipNotification(
							ResManager.loadKDString("无可发送的消息。", "MessageProcessor_10", "hrmp-hrcs-warn-business", new Object[0]));
					return;
				}
				sendMsgClick(key);
			} else if ("btndownload".equals(clickKey)) {
				if (msgCount != 0) {
					downloadDetail(taskData);
					return;
				}
				this.getView().showTipNotification(
						ResManager.loadKDString("无可下载的数据。", "MessageProcessor_11", "hrmp-hrcs-warn-business", new Object[0]));
			} else if ("btncancel".equals(clickKey) || "btnok".equals(clickKey)) {
				// OK and cancel both drop the cached messages under the key.
				releaseCache(key);
			}
		} catch (Exception ex) {
			LOGGER.error("WarnPokeTestResultPlugin.click_error_", ex);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		try {
			String taskDataStr = this.getView().getFormShowParameter().getCustomParam("taskData");
			JSONObject taskData = JSON.parseObject(taskDataStr);
			if (taskData == null || taskData.isEmpty()) {
				return;
			}
			Label dataCountLabel = this.getControl("datacount");
			Label receiverCountLabel = this.getControl("receivercount");
			Label msgCountLabel = this.getControl("msgcount");
			// A missing key yields null, which the string concatenation renders as the text
			// "null".
			dataCountLabel.setText(taskData.get("datacount") + "");
			receiverCountLabel.setText(taskData.get("receivercount") + "");
			msgCountLabel.setText(taskData.get("msgcount") + "");
		} catch (Exception ex) {
			LOGGER.error("WarnPokeTestResultPlugin.beforeBindData_error_", ex);
		}
	}

	/**
	 * Sends through the cache key and reads a result map with "success", "description" and
	 * "data.successMsgIds". Only an explicit false counts as failure. In that case the error is
	 * shown and the send button is hidden so the same batch cannot be resent, but the form stays
	 * open. A null or true flag reports the number of successful ids and closes the form.
	 */
	private void sendMsgClick(String key) {
		Map<String, Object> result = MessageSender.getInstance().sendMessage(key);
		if (result != null) {
			Boolean isSuccess = (Boolean) result.get("success");
			if (isSuccess != null && !isSuccess) {
				String errorMsg = (String) result.get("description");
				this.getView()
						.showErrorNotification(String.format(ResManager.loadKDString("发送消息失败，错误信息：“%s”。", "MessageProcessor_6",
								"hrmp-hrcs-warn-business", new Object[0]), errorMsg));
				this.getView().setVisible(false, new String[] { "btnsendmsg" });
			} else {
				Map<String, Object> data = (Map<String, Object>) result.get("data");
				List<Long> successMsgIds = (List<Long>) data.get("successMsgIds");
				this.getView().showMessage(String.format(ResManager.loadKDString("成功发送消息%s条", "MessageProcessor_5",
						"hrmp-hrcs-warn-business", new Object[0]), new Object[] { successMsgIds.size() }));
				this.getView().close();
			}
		} else {
			// A null result is reported as 0 messages sent and the form still closes.
			this.getView().showMessage(String.format(
					ResManager.loadKDString("成功发送消息%s条", "MessageProcessor_5", "hrmp-hrcs-warn-business", new Object[0]),
					new Object[] { 0 }));
			this.getView().close();
		}
	}

	/**
	 * Hands the URL to the client as a "download" action. Because "&a=t" is appended with an
	 * ampersand, the stored URL is expected to already carry a query string. Without a URL, the
	 * stored "failmessage" is shown as an error instead.
	 */
	private void downloadDetail(JSONObject taskData) {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		if (StringUtils.isNotBlank(taskData.get("downloadurl"))) {
			proxy.addAction("download", taskData.getString("downloadurl") + "&a=t");
		} else {
			this.getView().showErrorNotification(taskData.get("failmessage") + "");
		}
	}

	private void releaseCache(String key) {
		MessageSender.getInstance().removeKey(key);
	}
}

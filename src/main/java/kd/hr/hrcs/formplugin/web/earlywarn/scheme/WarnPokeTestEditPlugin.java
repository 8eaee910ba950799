/*
 * Shows a confirmation text for a walk-through test of a warning scheme and, when btnok is
 * pressed, opens the hrcs_warlktestprogress form in place of this dialog. The progress form gets
 * every custom parameter this dialog was opened with, plus the page id of this dialog's parent
 * view under firstPageId.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @DES(弹出提示窗口)
 */
public class WarnPokeTestEditPlugin extends AbstractFormPlugin {
    private static final String LABEL_AP = "labelap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btnok here is what routes its presses to click below.
        addClickListeners("btnok");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Label label = this.getView().getControl(LABEL_AP);
        label.setText(ResManager.loadKDString("开始测试后，系统将按照预警方案的配置信息进行模拟预警，但不会触发消息发送，整个过程可能持续几分钟。满足预计条件的数据将按照消息接收人进行分组，按一定格式存储记录，您可下载查看，校验预警配置是否满足业务需求。\n请确认是否执行穿行测试？", "WarnSchemeEditPlugin_17", "hrmp-hrcs-warn-formplugin", new Object[0]));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                warnPokeTesting();
            default:
                break;
        }
    }

    /**
     * 打开穿行测试进度展示界面
     */
    private boolean warnPokeTesting() {
        try {
            IFormView view = this.getView();
            // The map comes from this dialog's own show parameter and is then extended with
            // firstPageId, so the progress form sees the caller's parameters unchanged plus that
            // one key.
            Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hrcs_warlktestprogress");
            // InCurrentForm makes the progress form take the place of this dialog rather than open
            // as a separate window.
            showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            // The progress form reads firstPageId back to find the page on which it reports a task
            // failure. If getParentView returns null, this line throws and the catch shows the
            // error instead of opening the form.
            String firstPageId = this.getView().getParentView().getPageId();
            customParams.put("firstPageId", firstPageId);
            showParameter.setCustomParams(customParams);
            view.showForm(showParameter);
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
        return true;
    }

}

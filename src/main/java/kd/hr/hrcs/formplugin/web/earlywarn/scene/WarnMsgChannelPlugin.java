/*
 * The push channels of a warning scheme or scene form. A button per channel (msg_email, msg_sms)
 * opens the message editor hrcs_warnmsgedit of that channel with the form's unsaved messages. When
 * the editor closes, its texts (hidden fields) and its table rows (page cache mainTableData, kept
 * from the earlier message when the editor cached none) become the channel's MsgContent in this
 * page's cache msgContentSrc, which the save hands to WarnMsgConfSaveOp as the option variable of
 * that name. A new record takes the session's language (localeid), the one its messages are kept in.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class WarnMsgChannelPlugin extends AbstractFormPlugin {

    private static final String CHANNEL_PREFIX = "msg_";

    private static final String EDITOR = "hrcs_warnmsgedit";

    private static final String MSG_CONTENT_SRC = "msgContentSrc";

    private static final String EDITOR_PAGE_ID = "msgEditPageId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(CHANNEL_PREFIX + "email", CHANNEL_PREFIX + "sms");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("localeid", RequestContext.get().getLang().name());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(EDITOR);
        parameter.setCustomParam("pushchannel", key.substring(CHANNEL_PREFIX.length()));
        parameter.setCustomParam("schemeId", getModel().getValue("id"));
        parameter.setCustomParam("entity", getModel().getDataEntityType().getName());
        parameter.setCustomParam(MSG_CONTENT_SRC, getPageCache().get(MSG_CONTENT_SRC));
        parameter.setCloseCallBack(new CloseCallBack(this, EDITOR));
        getPageCache().put(EDITOR_PAGE_ID, parameter.getPageId());
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        IFormView editor = getView().getView(getPageCache().get(EDITOR_PAGE_ID));
        if (!EDITOR.equals(event.getActionId()) || editor == null) {
            return;
        }
        String cached = getPageCache().get(MSG_CONTENT_SRC);
        List<MsgContent> contents = cached == null ? new ArrayList<>()
                : SerializationUtils.fromJsonStringToList(cached, MsgContent.class);
        MsgContent content = new MsgContent();
        content.setChannel(editor.getFormShowParameter().getCustomParam("pushchannel"));
        contents.stream().filter(old -> content.getChannel().equals(old.getChannel())).findAny()
                .ifPresent(old -> {
                    content.setMsgMainTable(old.getMsgMainTable());
                    contents.remove(old);
                });
        IDataModel model = editor.getModel();
        content.setMsgTitle((String) model.getValue(WarnSceneMsgPlugin.MSG_TITLE_HIDE));
        content.setMsgMain((String) model.getValue(WarnSceneMsgPlugin.MSG_MAIN_HIDE));
        content.setMsgConclusion((String) model.getValue(WarnSceneMsgPlugin.MSG_CONCLUSION_HIDE));
        String rows = editor.getPageCache().get("mainTableData");
        if (rows != null) {
            content.setMsgMainTable(JSON.parseObject(rows, new TypeReference<List<Map<String, Object>>>() {
            }));
        }
        contents.add(content);
        getPageCache().put(MSG_CONTENT_SRC, SerializationUtils.toJsonString(contents));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate op = (AbstractOperate) e.getSource();
        if ("save".equals(op.getOperateKey())) {
            op.getOption().setVariableValue(MSG_CONTENT_SRC, getPageCache().get(MSG_CONTENT_SRC));
        }
    }
}

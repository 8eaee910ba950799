/*
 * The save operation's work for the messages of a warning scheme or scene. The form hands its
 * edited messages over as the option variable msgContentSrc (JSON list of MsgContent, one per push
 * channel). Each channel's message replaces the record's stored message of that channel: its
 * hrcs_warnmsgconf row, updated in place (what the editor does not edit kept) or made, with its
 * texts and the record's message language, and its hrcs_warnmsgtable rows (a field as "#" +
 * alias). A message with no text and no rows leaves no rows. Channels not in the list keep theirs.
 */
package kd.hr.hrcs.opplugin.web.earlywarn;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnChildRecords;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.MsgContent;

public class WarnMsgConfSaveOp extends AbstractOperationServicePlugIn {

    private static final String MSG_CONF = "hrcs_warnmsgconf";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String msgContentSrc = getOption().getVariableValue("msgContentSrc");
        if (msgContentSrc == null) {
            return;
        }
        List<MsgContent> contents = JSON.parseArray(msgContentSrc, MsgContent.class);
        for (DynamicObject record : e.getDataEntities()) {
            String entity = record.getDataEntityType().getName();
            for (MsgContent content : contents) {
                QFilter[] channelFilters = {new QFilter("sourcetype", "=", entity), new QFilter("channel", "=", content.getChannel())};
                List<DynamicObject> rows = new ArrayList<>();
                for (Map<String, Object> line : content.getMsgMainTable() == null
                        ? Collections.<Map<String, Object>>emptyList() : content.getMsgMainTable()) {
                    DynamicObject row = newRow(WarnSchemeService.MSG_TABLE, entity, content.getChannel());
                    row.set("titleline", line.get("titleline"));
                    row.set("dataline", "#" + line.get("datalineRes"));
                    row.set("seqrule", line.get("seqrule"));
                    rows.add(row);
                }
                DynamicObject[] stored = WarnChildRecords.load(MSG_CONF, record.getPkValue(), channelFilters);
                DynamicObject conf = stored.length == 0 ? newRow(MSG_CONF, entity, content.getChannel()) : stored[0];
                conf.set("localeid", record.getString("localeid"));
                conf.set("msgtitle", content.getMsgTitle());
                conf.set("msgmain", content.getMsgMain());
                conf.set("msgconclusion", content.getMsgConclusion());
                boolean empty = rows.isEmpty() && HRStringUtils.isEmpty(content.getMsgTitle())
                        && HRStringUtils.isEmpty(content.getMsgMain()) && HRStringUtils.isEmpty(content.getMsgConclusion());
                WarnChildRecords.replace(MSG_CONF, record.getPkValue(),
                        empty ? Collections.emptyList() : Collections.singletonList(conf), channelFilters);
                WarnChildRecords.replace(WarnSchemeService.MSG_TABLE, record.getPkValue(), rows, channelFilters);
            }
        }
    }

    private static DynamicObject newRow(String entity, String sourceType, String channel) {
        DynamicObject row = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        row.set("sourcetype", sourceType);
        row.set("channel", channel);
        return row;
    }
}

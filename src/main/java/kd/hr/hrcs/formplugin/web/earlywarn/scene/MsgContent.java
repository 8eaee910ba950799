package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import java.util.List;
import java.util.Map;

/**
 * The message of one push channel as an opener passes it to the message page (custom param
 * msgContentSrc, a JSON list of these): title, body and conclusion texts and the rows of the
 * message table (keys titleline, dataline, seqrule, datalineRes). JSON bean.
 */
public class MsgContent {

    private String channel;

    private String msgTitle;

    private String msgMain;

    private String msgConclusion;

    private List<Map<String, Object>> msgMainTable;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public String getMsgMain() {
        return msgMain;
    }

    public void setMsgMain(String msgMain) {
        this.msgMain = msgMain;
    }

    public String getMsgConclusion() {
        return msgConclusion;
    }

    public void setMsgConclusion(String msgConclusion) {
        this.msgConclusion = msgConclusion;
    }

    public List<Map<String, Object>> getMsgMainTable() {
        return msgMainTable;
    }

    public void setMsgMainTable(List<Map<String, Object>> msgMainTable) {
        this.msgMainTable = msgMainTable;
    }
}

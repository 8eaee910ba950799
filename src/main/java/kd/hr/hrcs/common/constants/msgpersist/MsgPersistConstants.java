package kd.hr.hrcs.common.constants.msgpersist;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 预警消息记录: the stored warning message (title, body, ending, receivers and the columns of its
 * data table as JSON in datahead); its rows are records of hrcs_warnmsgrowdata.
 */
public interface MsgPersistConstants {

    /**
     * 消息记录
     */
    HRBaseServiceHelper MSG_PERSIST_HELPER = new HRBaseServiceHelper("hrcs_warnmsgpersist");

    /**
     * The JSON array of the message's head fields (MsgDataHeadFieldBo), read from the stored record
     * by its id, because the viewers ask for it before their model is loaded. Kept in the page
     * cache, since one open asks several times. Null when there is no id or no head.
     */
    default String getMsgDataHeadFields(IFormView view, Object msgId) {
        if (msgId == null) {
            return null;
        }
        IPageCache pageCache = view.getPageCache();
        String cacheKey = "msgdatahead_" + msgId;
        String dataHead = pageCache.get(cacheKey);
        if (dataHead == null) {
            DynamicObject msg = MSG_PERSIST_HELPER.queryOne("datahead",
                    new QFilter[]{new QFilter("id", "=", Long.parseLong(String.valueOf(msgId)))});
            dataHead = msg == null ? null : msg.getString("datahead");
            if (dataHead != null) {
                pageCache.put(cacheKey, dataHead);
            }
        }
        return dataHead;
    }
}

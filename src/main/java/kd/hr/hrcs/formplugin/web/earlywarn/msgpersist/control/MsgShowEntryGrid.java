package kd.hr.hrcs.formplugin.web.earlywarn.msgpersist.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DateProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.warn.MsgDataHeadFieldBo;
import kd.hr.hbp.common.model.warn.MsgDataRowBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.msgpersist.MsgPersistConstants;

/**
 * The PC grid of a stored message's data. When it binds, it fills its entry in the model with the
 * message's rows from hrcs_warnmsgrowdata: value i of a row goes to the column of head field i
 * (the property named by its dotted alias), and seq numbers the rows from 1. Its entry data then
 * reports the rows and their rowcount.
 */
public class MsgShowEntryGrid extends EntryGrid implements MsgPersistConstants {

    @Override
    public void bindData() {
        IDataModel model = getModel();
        String entryKey = getEntryKey();
        model.deleteEntryData(entryKey);
        Object msgId = model.getDataEntity().getPkValue();
        List<MsgDataHeadFieldBo> headFields = JSONArray.parseArray(getMsgDataHeadFields(getView(), msgId), MsgDataHeadFieldBo.class);
        DynamicObject[] rowDataDys = new HRBaseServiceHelper("hrcs_warnmsgrowdata").queryOriginalArray("rowdata",
                new QFilter[]{new QFilter("msgpersist", "=", msgId)});
        for (DynamicObject rowDataDy : rowDataDys) {
            String rowDataStr = rowDataDy.getString("rowdata");
            if (HRStringUtils.isEmpty(rowDataStr)) {
                continue;
            }
            List<String> columnData = JSONObject.parseObject(rowDataStr, MsgDataRowBo.class).getColumnData();
            int index = model.createNewEntryRow(entryKey);
            DynamicObject row = model.getEntryEntity(entryKey).get(index);
            row.set("seq", index + 1);
            for (int i = 0; headFields != null && i < headFields.size() && i < columnData.size(); i++) {
                String name = headFields.get(i).getFieldAliasWithDot();
                row.set(name, toValue(row.getDataEntityType().getProperty(name), columnData.get(i),
                        headFields.get(i).getDateShowFormatMask()));
            }
        }
        super.bindData();
    }

    /**
     * The stored text as the column's property takes it: dates are kept as epoch milliseconds or
     * as text in the column's mask (a text in no such mask leaves the cell empty), the rest is
     * converted by the property itself.
     */
    private static Object toValue(IDataEntityProperty property, String text, String mask) {
        if (HRStringUtils.isEmpty(text)) {
            return null;
        }
        if (property instanceof DateProp && text.matches("-?\\d+")) {
            return new Date(Long.parseLong(text));
        }
        if (property instanceof DateProp) {
            try {
                return HRDateTimeUtils.parseDate(text, mask);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return text;
    }
}

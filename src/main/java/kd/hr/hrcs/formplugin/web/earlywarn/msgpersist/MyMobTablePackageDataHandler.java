/*
 * Builds the rows shown in the detail mobile table of a message record. handleData loads every
 * stored row linked to the record and parses each row's JSON into a list of column values. Value i
 * goes into table column i, so the stored order must match the columns built from the head fields.
 * Each value is formatted from its column's custom properties: booleans become a localized yes or
 * no, datetimes in epoch milliseconds use the column's date format or a default, and time controls
 * turn seconds of the day into text.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.msgpersist;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTableRowBuilder;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.warn.MsgDataRowBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.msgpersist.MsgPersistConstants;

import org.joda.time.DateTime;

/**
 * 详情列表数据展示处理器
 */
@ExcludeFromJacocoGeneratedReport
class MyMobTablePackageDataHandler extends MobTablePackageDataHandler implements MsgPersistConstants {

    private static final Log LOGGER = LogFactory.getLog(MyMobTablePackageDataHandler.class);

    /**
     * 处理消息记录行数据
     * @param args
     * @return
     */
    @Override
    public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
        // The result is created before the try block. Any failure therefore still returns a
        // result, only without its row list set.
        MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
        try {
            DynamicObject dataEntity = args.getView().getModel().getDataEntity(true);

            //查询消息行数据
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_warnmsgrowdata");
            // Loads the stored rows whose msgpersist equals the open record's primary key.
            DynamicObject[] rowDataDys = helper.queryOriginalArray("rowdata", new QFilter[]{
                    new QFilter("msgpersist", "=", dataEntity.getPkValue()),
            });
            //表格列
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();

            for (int index = 0; index < rowDataDys.length; index++) {
                DynamicObject rowDataDy = rowDataDys[index];

                String rowDataStr = rowDataDy.getString("rowdata");
                // Rows with empty JSON are skipped, but index still advances, so template row
                // indexes can have gaps.
                if (HRStringUtils.isNotEmpty(rowDataStr)) {
                    MsgDataRowBo msgDataRowBo = JSONObject.parseObject(rowDataStr, MsgDataRowBo.class);
                    List<String> columnData = msgDataRowBo.getColumnData();
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    for (int columnIndex = 0; columnIndex < mobTableColumns.size(); columnIndex++) {
                        MobTableColumn column = mobTableColumns.get(columnIndex);

                        Map<String, Object> customProperties = column.getCustomProperties();
                        String dataType = String.valueOf(customProperties.get(MsgDataPersistMobileEdit.CUSTOM_PROPERTY_DATA_TYPE));
                        String dateFormat = (String) customProperties.get(MsgDataPersistMobileEdit.CUSTOM_PROPERTY_DATE_FORMAT);
                        String controlType = String.valueOf(customProperties.get(MsgDataPersistMobileEdit.CUSTOM_PROPERTY_CONTROL_TYPE));

                        // The values must be in the same order as the columns and at least as
                        // many. A shorter list throws, and the outer catch then drops all rows.
                        String data = columnData.get(columnIndex);
                        //格式化显示
                        if (DataTypeEnum.BOOLEAN.getDataTypeKey().equals(dataType)) {
                            //布尔转为 是 、否
                            data = Boolean.parseBoolean(data) ? ResManager.loadKDString("是", "MyMobTablePackageDataHandler_0", "hrmp-hrcs-warn-formplugin", new Object[0]) : ResManager.loadKDString("否", "MyMobTablePackageDataHandler_1", "hrmp-hrcs-warn-formplugin", new Object[0]);
                        } else if (DataTypeEnum.DATETIME.getDataTypeKey().equals(dataType)) {
                            // Example: "0" formats the epoch start, in the column's format if one
                            // is set. A value that is not a number falls through to the catch
                            // below.
                            try {
                                //有显示格式时按格式显示，否则按默认格式显示
                                if (HRStringUtils.isNotEmpty(dateFormat)){
                                    data = HRDateTimeUtils.format(new Date(Long.parseLong(data)), dateFormat);
                                } else {
                                    data = HRDateTimeUtils.format(new Date(Long.parseLong(data)));
                                }
                            } catch (Exception exception){
                                //数据无法按自定义格式解析时，填充字段为格式
                                if (HRStringUtils.isNotEmpty(dateFormat) && HRStringUtils.isNotEmpty(data) && !"yyyy-MM-dd".equals(dateFormat)){
                                    // When the raw text cannot be parsed with the column's format,
                                    // the cell shows the format string itself. If it parses, or
                                    // the format is empty or "yyyy-MM-dd", the raw text stays.
                                    try {
                                        HRDateTimeUtils.parseDate(data, dateFormat);
                                    } catch (Exception exception1){
                                        data = dateFormat;
                                    }
                                }
                            }
                        } else if (FieldControlType.TIME.getValue().equals(controlType) && HRStringUtils.isNotEmpty(dateFormat) && HRStringUtils.isNotEmpty(data)) {
                            //时间取决于 dateFormat
                            int seconds = Integer.parseInt(data);
                            // -1 marks an empty time and shows as blank.
                            if (seconds != -1) {
                                // Example: 3600 becomes today at 01:00, shown as "01:00:00" with
                                // "HH:mm:ss". Seconds within a day keep seconds * 1000 inside the
                                // int range.
                                Date date = new DateTime().withTimeAtStartOfDay().withMillisOfDay(seconds * 1000).toDate();
                                data = HRDateTimeUtils.format(date, dateFormat);
                            } else {
                                data = "";
                            }
                        }
                        // The cell is keyed by the column's field key, which is the dotted alias
                        // set when the column was created.
                        mobTableRowData.setValue(column.getFieldKey(), data);
                    }
                    mobTableRowDataList.add(mobTableRowData);
                }
            }

            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
        } catch (Exception exception){
            // The error is only logged. Rows already built are discarded because the list was
            // never set on the result.
            LOGGER.error("handleData_error_", exception);
        }
        return mobTableHandleResult;
    }
}

/*
 * Shows a stored warning message record on mobile, and only to its receivers. preOpenForm sets the
 * caption and cancels opening unless the current user is one of the record's receivers.
 * afterBindData fills the title, body and ending labels, and splits a long body into a visible
 * head and a hidden tail; the openmain and closemain operations then show or hide that tail.
 * initialize hooks the mobile table so that beforeCreateMobTableColumns builds one column per head
 * field parsed from the record's datahead JSON. Each column stores the field's data type, date
 * format and control type as custom properties, which MyMobTablePackageDataHandler reads back to
 * format row values.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.msgpersist;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.warn.MsgDataHeadFieldBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.msgpersist.MsgPersistConstants;

/**
 * 本地消息记录 移动端打开详情表单
 */
@ExcludeFromJacocoGeneratedReport
public class MsgDataPersistMobileEdit extends AbstractMobFormPlugin implements MsgPersistConstants, IBeforeCreateMobTableColumnsListener {

    private static final Log LOGGER = LogFactory.getLog(MsgDataPersistMobileEdit.class);

    /**
     * 移动端控件标识
     */
    private static final String CONTROL_OPEN_LABEL = "openlabel";
    /**
     * The close label is hidden after binding and shown only while the body tail is expanded; the
     * open label is its counterpart.
     */
    private static final String CONTROL_CLOSE_LABEL = "closelabel";

    /**
     * 展开内容
     */
    private static final String OP_KEY_OPEN_MAIN = "openmain";
    /**
     * 收起内容
     */
    private static final String OP_KEY_CLOSE_MAIN = "closemain";

    /**
     * 展示表格自定义字段key: 数据类型
     */
    static final String CUSTOM_PROPERTY_DATA_TYPE = "dataType";
    /**
     * 展示表格自定义字段key: 日期显示格式
     */
    static final String CUSTOM_PROPERTY_DATE_FORMAT = "dateFormat";
    /**
     * Custom property key for the field's control type. These three keys are package-visible so
     * the row handler can read back what beforeCreateMobTableColumns writes on each column.
     */
    static final String CUSTOM_PROPERTY_CONTROL_TYPE = "controlType";


    @Override
    public void registerListener(EventObject e) {
        // Any failure here, such as a missing label control, is only logged, and then that label's
        // clicks are not reported to this plugin.
        try {
            super.registerListener(e);
            Label openLabel = this.getControl(CONTROL_OPEN_LABEL);
            openLabel.addClickListener(this);
            Label closeLabel = this.getControl(CONTROL_CLOSE_LABEL);
            closeLabel.addClickListener(this);
        } catch (Exception exception){
            LOGGER.error("registerListener_error_", exception);
        }
    }

    @Override
    public void initialize() {
        try {
            // Registers this plugin for column creation and replaces the table's data packaging,
            // so columns come from the record's head fields and cell values are formatted by
            // handleData.
            MobTable mobTable = this.getControl("showentitymobiletable");
            mobTable.addBeforeCreateMobTableColumnsListener(this);
            // Each packaging event gets a new MyMobTablePackageDataHandler, so no formatting state
            // is kept between table loads.
            mobTable.addMobTablePackageDataHandlerListener(mobTablePackageDataHandlerEvent ->
                    mobTablePackageDataHandlerEvent.setMobTablePackageDataHandler(new MyMobTablePackageDataHandler())
            );
        } catch (Exception exception){
            LOGGER.error("initialize_error_", exception);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs eventArgs) {
        try {
            super.preOpenForm(eventArgs);
            FormShowParameter formShowParameter = eventArgs.getFormShowParameter();
            formShowParameter.setCaption(formShowParameter.getFormConfig().getCaption().getLocaleValue());
        } catch (Exception exception){
            LOGGER.error("preOpenForm_error_", exception);
        }
        // The receiver check runs in its own try block so that a caption failure cannot skip it.
        // Any exception from the check, such as a pkId that is not numeric, also cancels opening.
        try {
            //检查用户权限，只有接收人才能打开
            checkUser(eventArgs, eventArgs.getFormShowParameter());
        } catch (Exception exception){
            LOGGER.error("preOpenForm_checkUser_error_", exception);
            eventArgs.setCancelMessage(ResManager.loadKDString("禁止打开页面", "MsgDataPersistMobileEdit_0", "hrmp-hrcs-warn-formplugin", new Object[0]));
            eventArgs.setCancel(true);
        }
    }

    /**
     * 如果不是接受人的话，禁止打开界面，校验用户
     *
     * @param eventArgs
     * @param formShowParameter 表单参数
     */
    private static void checkUser(PreOpenFormEventArgs eventArgs, FormShowParameter formShowParameter) {
        // Only bill-style opens that carry a primary key are checked. Other show parameters open
        // without the receiver test.
        if (formShowParameter instanceof BillShowParameter) {
            BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;
            Object pkId = billShowParameter.getPkId();

            // Loads the receiver entry rows of this record. Each row exposes its receiver id under
            // the same dotted key that is read below.
            DynamicObject[] dbReceivers = MSG_PERSIST_HELPER.queryOriginalArray("receiverentry.receiverid", new QFilter[]{
                    new QFilter("id", "=", Long.parseLong(String.valueOf(pkId))),
            });

            boolean find = false;
            long currUserId = RequestContext.get().getCurrUserId();
            for (DynamicObject receiver : dbReceivers) {
                long receiverId = receiver.getLong("receiverentry.receiverid");
                if (currUserId == receiverId){
                    find = true;
                    break;
                }
            }
            //当前用户不为接收人
            if (!find){
                // This also cancels when the record has no receiver rows at all, because find
                // stays false.
                eventArgs.setCancelMessage(ResManager.loadKDString("禁止打开页面", "MsgDataPersistMobileEdit_0", "hrmp-hrcs-warn-formplugin", new Object[0]));
                eventArgs.setCancel(true);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);
            String msgTitle = this.getModel().getDataEntity().getString("msgtitle");
            String msgMain = this.getModel().getDataEntity().getString("msgmain");
            Label msgTitleLabel = this.getControl("msgtitlelabel");
            //消息结尾
            String msgEnd = this.getModel().getDataEntity().getString("msgend");
            Label msgEndLabel = this.getControl("msgendlabel");
            Label msgMainLabel = this.getControl("msgmainlabel");
            msgTitleLabel.setText(msgTitle);

            // Example: for "abc\ndef", enterIndex is 3, so the head is "abc" and the tail is
            // "def". For a 50-character body with no newline, the head is characters 0 to 29 and
            // the tail is 30 to 49. A newline at index 0 does not count as a cut point.
            int enterIndex = msgMain == null ? -1 : msgMain.indexOf("\n");
            // The body is split when it is longer than 30 characters, or when it has a newline at
            // positions 1 to 29. Otherwise the whole text goes into the main label.
            if (HRStringUtils.isNotEmpty(msgMain) && (msgMain.length() > 30 || (enterIndex > 0 && enterIndex < 30))) {
                Label msgMainExtLabel = this.getControl("msgmainextlabel");

                //大于30字，截取前30字，不大于直接显示
                int subIndex = (enterIndex > 0 && enterIndex < 30) ? enterIndex : 30;

                String mainText = msgMain.substring(0, subIndex);

                // The newline itself is skipped when the cut falls on it, so the tail does not
                // start with a line break.
                int startIndex = (enterIndex == subIndex) ? subIndex + 1 : subIndex;

                msgMainLabel.setText(mainText);

                String msgMainExt = msgMain.substring(startIndex);
                // The tail can still be empty, for example a 31-character body whose newline is at
                // index 30. In that case the open label stays hidden.
                if (HRStringUtils.isNotEmpty(msgMainExt)) {
                    msgMainExtLabel.setText(msgMainExt);
                    this.getView().setVisible(Boolean.TRUE, CONTROL_OPEN_LABEL);
                } else {
                    this.getView().setVisible(Boolean.FALSE, CONTROL_OPEN_LABEL);
                }
            } else {
                msgMainLabel.setText(msgMain);
                this.getView().setVisible(Boolean.FALSE, CONTROL_OPEN_LABEL);
            }
            // The form always starts collapsed: the tail and the close label are hidden whatever
            // the body length.
            this.getView().setVisible(Boolean.FALSE, CONTROL_CLOSE_LABEL);
            //后截取的字符
            this.getView().setVisible(Boolean.FALSE, "msgmainextlabel");

            msgEndLabel.setText(msgEnd);
            //没有数据时隐藏数据展示块
            if (this.getDataCount() == 0){
                // This uses the count of head fields, not of data rows. A record with columns but
                // no stored rows keeps the block visible.
                this.getView().setVisible(Boolean.FALSE, "showentityflex");
            }
        } catch (Exception exception){
            LOGGER.error("afterBindData_error_", exception);
        }
    }

    /**
     * Counts the head fields of the opened record from the JSON array string returned for its
     * pkId. It returns 0 when the string parses to null or to an empty list. It needs a
     * BillShowParameter; any other show parameter throws, and afterBindData logs the error.
     */
    private long getDataCount() {
        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();

        String rowHeadFieldStr = getMsgDataHeadFields(this.getView(), showParameter.getPkId());

        //行头字段 [{},...]
        List<MsgDataHeadFieldBo> rowHeadFieldBos = JSONArray.parseArray(rowHeadFieldStr, MsgDataHeadFieldBo.class);
        if (rowHeadFieldBos == null || rowHeadFieldBos.isEmpty()){
            return 0;
        }
        return rowHeadFieldBos.size();
    }

    @Override
    public void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event) {
        try {
            IDataModel dm = this.getModel();
            DynamicObject dataEntity = dm.getDataEntity();

            List<MobTableColumn> mobTableColumns = event.getMobTableColumns();

            // The columns come from the data entity's datahead JSON. Their order decides which
            // value of each stored row lands in which column.
            String rowHeadFieldStr = dataEntity.getString("datahead");
            //行头字段 [{},...]
            List<MsgDataHeadFieldBo> msgDataHeadFieldBos = JSONArray.parseArray(rowHeadFieldStr, MsgDataHeadFieldBo.class);
            // A null parse result adds no columns and gives an empty table.
            if (msgDataHeadFieldBos != null) {
                for (MsgDataHeadFieldBo msgDataHeadFieldBo : msgDataHeadFieldBos) {
                    //业务字段，列名称，key和id相同
                    MobTableColumn column = new MobTableColumn();
                    // The id and the field key are both the dotted alias. handleData uses the same
                    // key when it sets each cell value.
                    column.setId(msgDataHeadFieldBo.getFieldAliasWithDot());
                    column.setFieldKey(msgDataHeadFieldBo.getFieldAliasWithDot());
                    column.setCaption(new LocaleString(msgDataHeadFieldBo.getFieldName()));
                    column.setModel(dm);
                    column.setView(this.getView());
                    column.setFontSize(12);//缩小字号

                    //添加自定义值
                    Map<String, Object> customProperties = column.getCustomProperties();
                    // These properties carry the formatting rules to handleData, which reads them
                    // back as strings; a missing date format stays null.
                    customProperties.put(CUSTOM_PROPERTY_DATA_TYPE, msgDataHeadFieldBo.getDataType());
                    customProperties.put(CUSTOM_PROPERTY_DATE_FORMAT, msgDataHeadFieldBo.getDateShowFormatMask());
                    customProperties.put(CUSTOM_PROPERTY_CONTROL_TYPE, msgDataHeadFieldBo.getControlType());
                    //添加列
                    mobTableColumns.add(column);
                }
            }
        } catch (Exception exception){
            LOGGER.error("beforeCreateMobTableColumns_error_", exception);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try {
            super.beforeDoOperation(args);
            // The open and close operations only toggle visibility of controls filled in
            // afterBindData; nothing is reloaded.
            FormOperate formOperate = (FormOperate) args.getSource();
            if (OP_KEY_OPEN_MAIN.equals(formOperate.getOperateKey())){
                // Expanding shows the tail and the close label and hides the open label.
                // Collapsing below reverses all three, so exactly one of the two labels is
                // visible.
                this.getView().setVisible(Boolean.TRUE, "msgmainextlabel", CONTROL_CLOSE_LABEL);
                this.getView().setVisible(Boolean.FALSE, CONTROL_OPEN_LABEL);
            } else if (OP_KEY_CLOSE_MAIN.equals(formOperate.getOperateKey())){
                this.getView().setVisible(Boolean.FALSE, "msgmainextlabel", CONTROL_CLOSE_LABEL);
                this.getView().setVisible(Boolean.TRUE, CONTROL_OPEN_LABEL);
            }
        } catch (Exception exception){
            LOGGER.error("beforeDoOperation_error_", exception);
        }

    }

}

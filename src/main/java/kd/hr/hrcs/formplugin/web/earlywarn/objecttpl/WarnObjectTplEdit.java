/*
 * Runs the edit form for early-warning object templates as a step wizard over the "tabap" tab
 * control, from the definefield tab to the filterdata tab. Form events are passed to processor
 * objects inherited from the superclass, and this class decides when each one runs and whether an
 * action may go ahead. The page cache holds the shared state. The keys joinEntities, queryFields,
 * entityRelations and calculateFields hold JSON lists that are given to the save operation and the
 * data preview. The flags initCompleted and checkRule record progress. A step runs through
 * beforeItemClick, then beforeDoOperation to validate and prepare fields, then afterDoOperation to
 * switch tabs.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.service.labelandreport.DataPreviewService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneControlSceneEnum;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;

/**
 * @Description 预警对象模板编辑页面
 */
public class WarnObjectTplEdit extends WarnObjTplCommonEdit implements BeforeF7SelectListener {

    /**
     * Most handlers below catch any exception and only log it here, so a failure ends that handler
     * quietly instead of reaching the user.
     */
    private static final Log LOG = LogFactory.getLog(WarnObjectTplEdit.class);

    /**
     * Key of a date field used only for input: propertyChanged copies a picked date into the rule
     * condition control as text and then clears the field.
     */
    private static final String RULE_DATE_KEY = "ruledate";

    /**
     * Callback id that links the source business function picker opened in beforeF7Select to its
     * result handling in closedCallBack.
     */
    private static final String CLOSE_CALL_BACK_FUNCTION_ENTITY = "CLOSE_CALL_BACK_FUNCTION_ENTITY";


    /**
     * After the superclass listeners, hooks the two step buttons into itemClick and
     * beforeItemClick, and makes this form the pre-open listener of the fromentity picker. A
     * failure at any step is logged and skips the registrations after it.
     */
    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);

            this.addItemClickListeners("laststepbtn", "nextstepbtn");
            //来源业务功能F7控件绑定选择listener
            BasedataEdit functionBaseDataEdit = this.getControl("fromentity");
            functionBaseDataEdit.addBeforeF7SelectListener(this);
        } catch (Exception exception) {
            LOG.error("WarnObjectTplEdit.registerListener_error:", exception);
        }
    }

    /**
     * Only the fromentity picker is customised: it asks for returned ids that include the app id,
     * gives the list a custom title, and sends the selection back through
     * CLOSE_CALL_BACK_FUNCTION_ENTITY.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        try {
            IDataEntityProperty property = beforeF7SelectEvent.getProperty();
            FormShowParameter f7SelectEventFormShowParameter = beforeF7SelectEvent.getFormShowParameter();
            if ("fromentity".equals(property.getName())) {
                f7SelectEventFormShowParameter.setCustomParam("IS_F7_RETURN_ID_INCLUDE_APP_ID_KEY", "true");
                f7SelectEventFormShowParameter.setCustomParam("LIST_CUSTOM_TITLE_KEY", ResManager.loadKDString("来源业务功能", "WarnObjectTplEdit_0", "hrmp-hrcs-warn-formplugin", new Object[0]));
                f7SelectEventFormShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_FUNCTION_ENTITY));
            }

        } catch (Exception exception) {
            LOG.error("WarnObjectTplEdit.beforeF7Select_error:", exception);
        }

    }

    /**
     * When the page is released, the template's primary key is parsed to a long, and
     * WarnObjTplService drops its field-alias reference cache entry for that id.
     */
    @Override
    public void pageRelease(EventObject e) {
        try {
            Object pkId = ((BaseShowParameter) ((BaseView) e.getSource()).getFormShowParameter()).getPkId();
            long id = HRLongValueParseService.getInstance().parseLong(pkId);
            WarnObjTplService.getInstance().removeRefByFieldAliasCache(id);
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }

    }

    /**
     * Event names that are not listed fall through and are ignored, and changeDataSource is
     * ignored on purpose.
     */
    @Override
    public void customEvent(CustomEventArgs args) {
        try {
            if (HRStringUtils.equals(args.getEventName(), "dragEntity")) {
                entityProcessor.dragEntity(args);
            } else if (HRStringUtils.equals(args.getEventName(), "clickRelevance")) {
                entityProcessor.clickRelevance(args);
            } else if (HRStringUtils.equals(args.getEventName(), "delEntity")) {
                entityProcessor.delEntity(args);
            } else if (HRStringUtils.equals(args.getEventName(), "unlock")) {
                entityProcessor.unlockEntity(args);
            } else if (HRStringUtils.equals(args.getEventName(), "lock")) {
                entityProcessor.lockEntity(args);
            } else if (HRStringUtils.equals(args.getEventName(), "modifyFieldName")) {
                fieldProcessor.openModifyFieldPage(args);
            } else if (HRStringUtils.equals(args.getEventName(), "changeDataSource")) {
                //数据源变更事件不做处理
            } else if (HRStringUtils.equals(args.getEventName(), "getAllData")) {
                // getAllData is the only custom event followed by resetFormStatusAfterDoOp, the
                // same reset that itemClick performs after a button click.
                dataProcessor.getAllData(args);
                formProcessor.resetFormStatusAfterDoOp();
            }

        } catch (Exception exception) {
            LOG.error("WarnObjectTplEdit.customEvent_error:", exception);
        }
    }

    /**
     * Unlike afterCopyData, initProcessor is initialised here without any template ids.
     */
    @Override
    public void afterLoadData(EventObject e) {
        try {
            super.afterLoadData(e);
            initProcessor.initData();
        } catch (Exception exception) {
            LOG.error("WarnObjectTplEdit.afterLoadData_error:", exception);
        }
    }

    /**
     * Turns the copied page into a new template. It gives the template a fresh id, copies the
     * source template's values with a marked name and number, and initialises the processors with
     * both the source id and the new id.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void afterCopyData(EventObject e) {
        try {
            super.afterLoadData(e);
            Long pkId = (Long) ((BaseShowParameter) getView().getFormShowParameter()).getPkId();
            //需新增一个id
            long newWarnObjTplId = ORM.create().genLongId(this.getModel().getDataEntityType().getName());
            // The new id goes on the data entity so the copy is distinct from its source. It is
            // also kept in the page cache under copyWarnObjTplId.
            this.getModel().getDataEntity().set("id", newWarnObjTplId);
            this.getView().getPageCache().put("copyWarnObjTplId", String.valueOf(newWarnObjTplId));

            DynamicObject dynamicObject = WarnObjTplService.getInstance().loadSingle(pkId);
            //名称带上复制后缀
            ILocaleString name = dynamicObject.getLocaleString("name");
            String suffix = ResManager.loadKDString("_复制", "WarnObjectTplEdit_23", "hrmp-hrcs-warn-formplugin", new Object[0]);
            if (HRStringUtils.isNotEmpty(name.getLocaleValue_zh_CN())) {
                name.setLocaleValue_zh_CN(name.getLocaleValue_zh_CN() + suffix);
            }
            if (HRStringUtils.isNotEmpty(name.getLocaleValue_en())) {
                name.setLocaleValue_en(name.getLocaleValue_en() + suffix);
            }
            if (HRStringUtils.isNotEmpty(name.getLocaleValue_zh_TW())) {
                name.setLocaleValue_zh_TW(name.getLocaleValue_zh_TW() + suffix);
            }
            if (HRStringUtils.isNotEmpty((String) name.getItem("GLang"))) {
                name.setItem("GLang", (String) name.getItem("GLang") + suffix);
            }

            // Next the number gains "_copy", so WT001 becomes WT001_copy. Description, source
            // function, app and data filter are copied unchanged from the freshly loaded source
            // row.
            getModel().setValue("name", name);

            //编码带上"_copy"后缀
            getModel().setValue("number", dynamicObject.getString("number") + "_copy");
            getModel().setValue("description", dynamicObject.get("description"));
            getModel().setValue("fromentity", dynamicObject.get("fromentity"));
            getModel().setValue("bizapp", dynamicObject.get("bizapp"));
            getModel().setValue("datafilter", dynamicObject.get("datafilter"));


            initProcessor.initData(pkId, newWarnObjTplId);
        } catch (Exception exception) {
            LOG.error("WarnObjectTplEdit.afterCopyData_error:", exception);
        }
    }

    /**
     * Sets up the rule condition control with setContainTarget(false) before data is bound. Unlike
     * most handlers here, this one does not catch exceptions.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        this.getRuleCondition().setContainTarget(false);
    }

    private RuleCondition getRuleCondition() {
        return this.getControl("hrfilterap");
    }

    /**
     * Hides the previous-step, save and preview buttons. A system-preset template is switched to
     * view mode even when the page was opened in edit mode.
     */
    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);

            //隐藏不展示的控件
            this.getView().setVisible(Boolean.FALSE, "laststepbtn", "bar_save", "previewbtn");
            //系统预置的模板编辑时以查看状态展示
            if (this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT) {
                if ((Boolean) this.getModel().getValue("issyspreset")) {
                    ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
                }
            }
        } catch (Exception exception) {
            LOG.error("WarnObjectTplEdit.afterBindData_error:", exception);
        }
    }

    /**
     * Checks the step and preview buttons before their operations run. The target tab is the tab
     * that WarnObjTplService reports after the current tab of tabap.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        try {
            Tab tab = this.getView().getControl("tabap");
            String nextTab = WarnObjTplService.getInstance().getNextTab(tab);
            if (HRStringUtils.equals(evt.getOperationKey(), "nextstep")) {
                //校验编码
                boolean numberValid = dataProcessor.validateNumber(nextTab);
                // An invalid number shows a tip that only letters, digits and underscores are
                // allowed, and cancels the click so nothing below runs.
                if (!numberValid) {
                    this.getView().showTipNotification(ResManager.loadKDString("编码仅支持英文大小写、数字与下划线。", "WarnObjectEdit_6", "hrmp-hrcs-warn-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                //是否已经初始化了自定义界面
                String initCompleted = this.getPageCache().get("initCompleted");
                //切换到定义字段页签时进行初始化
                if (HRStringUtils.equals(nextTab, "definefield") && !HRStringUtils.equals(initCompleted, "1")) {
                    // initCompleted equal to "1" means the field definition controls are already
                    // built, so they are built only on the first move to definefield. Later moves
                    // only send the step-two flag. afterNextStepOption removes the flag when a
                    // move to definefield fails.
                    initProcessor.initCustomControl();
                } else if (nextTab.equals("definefield")) {
                    formProcessor.sendFlagForToStep2();
                }
            }
            //进入数据过滤页签、预览数据或在数据过滤前保存时，先获取全部数据
            if (HRStringUtils.equals(evt.getOperationKey(), "nextstep") && (HRStringUtils.equals(nextTab, "filterdata")) || HRStringUtils.equals(evt.getOperationKey(), "previewdata") || (HRStringUtils.equals(evt.getOperationKey(), "save") && (HRStringUtils.equals(nextTab, "filterdata")))) {
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "WarnObjectEdit_23", "hrmp-hrcs-warn-formplugin", new Object[0])));
                // The click is cancelled and the loading indicator stays on. The operation key and
                // target tab go to sendFlagForGetAllData instead. checkRule makes beforeClosed
                // copy the rule condition into the model later.
                evt.setCancel(true);
                formProcessor.sendFlagForGetAllData(evt.getOperationKey(), nextTab);
                this.getPageCache().put("checkRule", "true");
            }


        } catch (Exception exception) {
            LOG.error("WarnObjectTplEdit.beforeItemClick_error:", exception);
        }
    }

    /**
     * 设置联动逻辑
     *
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Acts only on fromentity and ruledate, and reads only the first entry of the change set.
        try {
            super.propertyChanged(args);
            String fieldKey = args.getProperty().getName();
            ChangeData changeData = args.getChangeSet()[0];
            //来源业务功能字段值改变
            if ("fromentity".equals(fieldKey)) {
                // A cleared source function becomes a one-row selection with a null primary key.
                // That row goes through setFromEntityAndBizApp, the same method that
                // closedCallBack uses for picker results. Non-null values return here without any
                // action.
                Object newValue = changeData.getNewValue();
                ListSelectedRowCollection returnData = new ListSelectedRowCollection();
                ListSelectedRow row = new ListSelectedRow();
                //若为空
                if (newValue == null) {
                    row.setPrimaryKeyValue(null);
                    returnData.add(row);
                    fieldProcessor.setFromEntityAndBizApp(returnData,this);
                }
                return;
            }
            if (!HRStringUtils.equals(RULE_DATE_KEY, fieldKey)) {
                return;
            }
            // The date is formatted with the pattern cached as ruleDateFormat and given to the
            // rule condition as text, then the field is reset to null. If that reset fires this
            // handler again, the null check skips it.
            Date newData = (Date) changeData.getNewValue();
            if (null != newData) {
                String dateFormat = this.getView().getPageCache().get("ruleDateFormat");
                String data = HRDateTimeUtils.format(newData, dateFormat);
                this.getRuleCondition().setDate(data);
                this.getModel().setValue(RULE_DATE_KEY, null);
            }
        } catch (Exception exception) {
            LOG.error("WarnObjectTplEdit.propertyChanged_error:", exception);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            //重置表单状态
            formProcessor.resetFormStatusAfterDoOp();
        } catch (Exception exception) {
            LOG.error("WarnObjectTplEdit_itemClick_error:", exception);
        }
    }


    /**
     * With isHide true the tip is marked success and carries no text. With false it is marked
     * failed and shows msg on the given field.
     */
    @ExcludeFromJacocoGeneratedReport
    private void showValidateTip(IFormView formView, String msg, String field, Boolean isHide) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if (!isHide) {
            fieldTip.setTip(msg);
        }
        formView.showFieldTip(fieldTip);
    }


    /**
     * save and nextstep may be cancelled through args when field definitions fail validation.
     * laststep moves back a tab. previewdata opens a preview form.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try {
            super.beforeDoOperation(args);
            AbstractOperate op = (AbstractOperate) args.getSource();
            String operateKey = op.getOperateKey();
            Tab tab = this.getView().getControl("tabap");
            switch (operateKey) {
                case "save":
                    //点击保存操作
                    beforeSave(tab, args, op);
                    break;
                //点击上一步操作
                case "laststep":
                    beforeLastStepOption(tab);
                    break;

                case "nextstep":
                    beforeNextStepOption(tab, args);
                    break;
                case "previewdata":
                    // If validation fails, only the loading indicator shown by beforeItemClick is
                    // hidden.
                    if (dataProcessor.validateFieldDefineData("previewdata")) {
                        // The first joined entity's virtual flag decides how base-data id fields
                        // are set. An empty entity list would throw here and be logged by the
                        // outer catch.
                        List<WarnJoinEntityBo> allJoinEntity = commonProcessor.getAllJoinEntity();
                        //设置基础资料ID字段
                        fieldProcessor.setBaseDataIdFields(allJoinEntity.get(0).getVirtualEntity());
                        this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "WarnObjectEdit_23", "hrmp-hrcs-warn-formplugin", new Object[0])));
                        // The finally block hides the loading indicator even if building or
                        // showing the preview throws.
                        try {
                            openDataPreview();
                        } finally {
                            getView().hideLoading();
                        }
                    } else {
                        getView().hideLoading();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            LOG.error("WarnObjectTplEdit_beforeDoOperation_error:", exception);
        }

    }

    /**
     * save ends by hiding the loading indicator, and nextstep moves to the next tab in
     * afterNextStepOption. Other operations need no follow-up here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        try {
            super.afterDoOperation(args);
            AbstractOperate op = (AbstractOperate) args.getSource();
            String operateKey = op.getOperateKey();

            switch (operateKey) {
                case "save":
                    getView().hideLoading();
                    break;
                case "nextstep":
                    afterNextStepOption(args);
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            LOG.error("WarnObjectTplEdit.afterDoOperation_error:", exception);
        }
    }

    /**
     * The two delete confirmations delete only on Yes. delRefCalculateFieldNums is removed
     * whatever the answer, so it does not carry into a later deletion. changeDataSourceConfirm
     * passes the raw button value to dataProcessor.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        try {
            super.confirmCallBack(event);
            int result = event.getResult().getValue();
            if (HRStringUtils.equals(event.getCallBackId(), "deleteMainEntity") || HRStringUtils.equals(event.getCallBackId(), "deleteEntity")) {
                if (result == MessageBoxResult.Yes.getValue()) {
                    entityProcessor.deleteEntityCustomEvent();
                }
                this.getPageCache().remove("delRefCalculateFieldNums");
            } else if (HRStringUtils.equals(event.getCallBackId(), "changeDataSourceConfirm")) {
                dataProcessor.confirmChangeDataSource(result);
            }
        } catch (Exception exception) {
            LOG.error("WarnObjectTplEdit.confirmCallBack_error:", exception);
        }

    }

    /**
     * Applies the results of child pages by action id. A null return value ends the handler before
     * the switch.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        try {
            super.closedCallBack(event);

            Object returnData = event.getReturnData();
            if (returnData == null) {
                return;
            }
            String actionId = event.getActionId();
            switch (actionId) {
                //实体关联关系
                case "hbp_setentityrelation":
                    entityProcessor.updateEntityRelation(returnData);
                    break;
                //字段重命名
                case "hbp_modifyfieldname":
                    fieldProcessor.setFieldNewName(returnData);
                    break;
                //来源业务功能选择
                case CLOSE_CALL_BACK_FUNCTION_ENTITY:
                    fieldProcessor.setFromEntityAndBizApp(returnData,this);
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            LOG.error("WarnObjectTplEdit.closedCallBack_error:", exception);
        }

    }


    /**
     * On the definefield tab the field definitions must validate, or the save is cancelled. After
     * that, field metadata is derived from the first joined entity, and only non-virtual entities
     * also get control and complex types set.
     */
    private void beforeSave(Tab tab, BeforeDoOperationEventArgs args, AbstractOperate op) {
        //如果当前页签为定义字段
        if (HRStringUtils.equals(tab.getCurrentTab(), "definefield") && !dataProcessor.validateFieldDefineData("save")) {
            getView().hideLoading();
            args.setCancel(true);
            return;
        }
        if (HRStringUtils.equals(tab.getCurrentTab(), "definefield")) {
            List<WarnJoinEntityBo> allJoinEntity = commonProcessor.getAllJoinEntity();
            boolean virtualEntity = allJoinEntity.get(0).getVirtualEntity();
            if (!virtualEntity) {
                //设置字段控件类型
                fieldProcessor.setFieldControlType();
                //设置复杂对象类型
                fieldProcessor.setFieldComplexType();
            }
            fieldProcessor.setBaseDataIdFields(virtualEntity);

        }
        // The four cached JSON strings go to the save operation as option variables. They are read
        // after the field processing above, and any key that was never cached is passed on as
        // whatever the cache returns.
        String joinEntities = this.getPageCache().get("joinEntities");
        String queryFields = this.getPageCache().get("queryFields");
        String entityRelations = this.getPageCache().get("entityRelations");
        String calFields = this.getPageCache().get("calculateFields");
        op.getOption().setVariableValue("joinEntities", joinEntities);
        op.getOption().setVariableValue("queryFields", queryFields);
        op.getOption().setVariableValue("entityRelations", entityRelations);
        op.getOption().setVariableValue("calculateFields", calFields);
    }

    /**
     * Moving back always locks the data filter scene first, then activates the previous tab. When
     * getLastTab returns null, the current tab stays and its buttons are shown.
     */
    @ExcludeFromJacocoGeneratedReport
    private void beforeLastStepOption(Tab tab) {
        //上一步操作锁定数据过滤页签
        commonProcessor.setFieldLock(Lists.newArrayList(WarnSceneControlSceneEnum.DATA_FILTER));

        String lastTab = formProcessor.getLastTab(tab);
        if (lastTab != null) {
            tab.activeTab(lastTab);
        } else {
            lastTab = tab.getCurrentTab();
        }
        formProcessor.setVisibleForBtn(lastTab, this.getView());
    }

    /**
     * Only a move into filterdata needs work here. The field definitions must validate, or the
     * move is cancelled and loading is hidden. Otherwise non-virtual entities get control and
     * complex types, and then base-data id fields are set. A null next tab does nothing.
     */
    private void beforeNextStepOption(Tab tab, BeforeDoOperationEventArgs args) {
        String nextTab = WarnObjTplService.getInstance().getNextTab(tab);
        if (nextTab != null) {
            if (nextTab.equals("filterdata") && !dataProcessor.validateFieldDefineData("nextstep")) {
                args.setCancel(true);
                getView().hideLoading();
                return;
            } else if (nextTab.equals("filterdata")) {
                List<WarnJoinEntityBo> allJoinEntity = commonProcessor.getAllJoinEntity();
                boolean virtualEntity = allJoinEntity.get(0).getVirtualEntity();
                if (!virtualEntity) {
                    //设置字段控件类型
                    fieldProcessor.setFieldControlType();
                    //设置复杂对象类型
                    fieldProcessor.setFieldComplexType();
                }
                fieldProcessor.setBaseDataIdFields(virtualEntity);

            }
        }

    }

    /**
     * Nothing has switched the tab yet, so getNextTab still returns the same target tab that the
     * before-operation checks used.
     */
    private void afterNextStepOption(AfterDoOperationEventArgs args) {
        if (args.getOperationResult().isSuccess()) {
            Tab tab = this.getView().getControl("tabap");
            String nextTab = WarnObjTplService.getInstance().getNextTab(tab);
            // Field definitions are checked again before entering filterdata. A failure only hides
            // the loading indicator and leaves the current tab active.
            if (HRStringUtils.equals(nextTab, "filterdata") && !dataProcessor.validateFieldDefineData("nextstep")) {
                getView().hideLoading();
                return;
            }
            // With no next tab the current tab is kept. Button visibility follows whichever tab
            // ends up shown, and entering filterdata also initialises the data filter page.
            if (nextTab != null) {
                tab.activeTab(nextTab);
            } else {
                nextTab = tab.getCurrentTab();
            }
            formProcessor.setVisibleForBtn(nextTab, this.getView());
            if (nextTab.equals("filterdata")) {
                //初始化数据过滤页面
                initProcessor.initDataFilter();
            }

            this.getView().hideLoading();
        } else {
            Tab tab = this.getView().getControl("tabap");
            String nextTab = WarnObjTplService.getInstance().getNextTab(tab);
            // When an operation toward definefield fails, initCompleted is dropped so the next
            // beforeItemClick builds the field definition controls again.
            if (HRStringUtils.equals(nextTab, "definefield")) {
                this.getPageCache().remove("initCompleted");
            }
            this.getView().hideLoading();
        }
    }

    /**
     * Builds a preview from the page cache. Each cached JSON list is parsed if present, otherwise
     * its empty list stays, and the query filter list is left empty.
     */
    @ExcludeFromJacocoGeneratedReport
    private void openDataPreview() {
        List<WarnEntityRelationBo> entityRelations = Collections.emptyList();
        List<WarnQueryFieldBo> queryFields = Collections.emptyList();
        List<WarnCalFieldBo> calculateFields = Collections.emptyList();
        List<WarnJoinEntityBo> joinEntities = Collections.emptyList();
        // 取页面缓存中的实体数据
        String joinEntitiesStr = this.getPageCache().get("joinEntities");
        if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
            joinEntities = JSON.parseArray(joinEntitiesStr, WarnJoinEntityBo.class);
        }
        // 取页面缓存中的字段数据
        String queryFieldsStr = this.getPageCache().get("queryFields");
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
        }
        // 取页面缓存中的关系数据
        String entityRelationsStr = this.getPageCache().get("entityRelations");
        if (HRStringUtils.isNotEmpty(entityRelationsStr)) {
            entityRelations = JSON.parseArray(entityRelationsStr, WarnEntityRelationBo.class);
        }

        // 取页面缓存中的运算字段数据
        String calculateFieldsStr = this.getPageCache().get("calculateFields");
        if (HRStringUtils.isNotEmpty(calculateFieldsStr)) {
            calculateFields = JSON.parseArray(calculateFieldsStr, WarnCalFieldBo.class);
        }
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(10);
        // Only selected calculated fields are used. The context gets them sorted by order, so
        // orders 3, 1, 2 become 1, 2, 3, while the column list below keeps cache order.
        List<WarnCalFieldBo> selectedCalFields =
                calculateFields.stream().filter(WarnCalFieldBo::getSelected).collect(Collectors.toList());
        List<WarnCalFieldBo> sortedCalFields =
                selectedCalFields.stream().sorted(Comparator.comparingInt(WarnCalFieldBo::getOrder))
                        .collect(Collectors.toList());
        joinEntities = entityProcessor.sortEntities(joinEntities);
        HRComplexObjContext context =
                WarnComplexObjTransferUtil.transferToComplexObjContext(joinEntities, queryFields, entityRelations,
                        sortedCalFields, qFilters);
        // The context may be null. When present, it gets a job key built from the template name in
        // the current locale, and setTransferField(false).
        if (context != null) {
            ILocaleString name = (ILocaleString) getModel().getValue("name");
            context.setAlgoxJobKey(getPreAlgoXJobKeyByWarnObjTpl(name.getLocaleValue()));
            context.setTransferField(false);
        }

        // Preview columns are the query fields first, keyed by field alias, then the selected
        // calculated fields, keyed by field number. Each carries an id, a localised name and a
        // value type.
        List<Map<String, String>> fieldMapList = Lists.newArrayListWithExpectedSize(queryFields.size());
        for (WarnQueryFieldBo queryFieldBo : queryFields) {
            Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(3);
            fieldMap.put("id", queryFieldBo.getFieldAlias());
            fieldMap.put("name", queryFieldBo.getFieldName().getLocaleValue());
            fieldMap.put("type", queryFieldBo.getValueType());
            fieldMapList.add(fieldMap);
        }
        for (WarnCalFieldBo selectedCalField : selectedCalFields) {
            Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(3);
            fieldMap.put("id", selectedCalField.getFieldNumber());
            fieldMap.put("name", selectedCalField.getFieldName().getLocaleValue());
            fieldMap.put("type", selectedCalField.getValueType());
            fieldMapList.add(fieldMap);
        }

        FormShowParameter dataPreviewShowParameter =
                DataPreviewService.getDataPreviewShowParameter(context, fieldMapList);
        this.getView().showForm(dataPreviewShowParameter);
    }

    /**
     * 根据预警对象模板名称生成复杂对象预处理作业key
     *
     * @param warnObjTplName 预警对象模板名称
     * @return 预处理作业key
     */
    public static String getPreAlgoXJobKeyByWarnObjTpl(String warnObjTplName) {
        // Joins with an underscore, so a template named Overtime gives PRE_Overtime. A null name
        // gives PRE_null, because String.join writes null elements as "null".
        return String.join("_", "PRE", warnObjTplName);
    }

    /**
     * Runs only if checkRule was set by beforeItemClick. The rule condition control's value is
     * written to datafilter when it differs from the model, and a null control value counts as "".
     * For example, a stored condition with an empty control leaves datafilter set to "".
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        if (StringUtils.isNotEmpty(this.getPageCache().get("checkRule"))) {
            String originRuleCondition = (String) this.getModel().getValue("datafilter");
            String conditionJson;
            if (this.getRuleCondition().getValue() == null) {
                conditionJson = "";
            } else {
                conditionJson = this.getRuleCondition().getValue();
            }
            if (!HRStringUtils.equals(originRuleCondition, conditionJson)) {
                this.getModel().setValue("datafilter", conditionJson);
            }
        }
    }
}

/*
 * The warning scene edit form: a step wizard over the "tabap" tab control (defineobj,
 * definefield, filterdata), as the template form is. It holds the five scene processors, each
 * made with this plugin so that they reach the same view, model and page cache and the callbacks
 * they register come back here, and hands the form's events to them. The designer's getAllData
 * reply is cached by the template form's data processor, whose work is the same for a scene. The
 * page cache keys joinEntities, queryFields, entityRelations and calculateFields go to the save
 * operation and the data preview. The designer's "editCalField" opens the calculated-field dialog;
 * the list it returns replaces calculateFields.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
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
import kd.bos.orm.ORM;
import kd.hr.hbp.business.service.labelandreport.DataPreviewService;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;
import kd.hr.hrcs.formplugin.web.earlywarn.expfield.WarnExpFieldPlugin;
import kd.hr.hrcs.formplugin.web.earlywarn.objecttpl.WarnObjTplDataProcessor;
import kd.hr.hrcs.formplugin.web.earlywarn.objecttpl.WarnObjectTplEdit;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.process.WarnObjCommonProcessor;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.process.WarnObjEntityProcessor;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.process.WarnObjFieldProcessor;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.process.WarnObjFormProcessor;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.process.WarnObjInitProcessor;

public class WarnSceneCommonEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(WarnSceneCommonEdit.class);

    /** Callback id of the source business function picker. */
    private static final String CLOSE_CALL_BACK_FUNCTION_ENTITY = "CLOSE_CALL_BACK_FUNCTION_ENTITY";

    /** Set while the template field is put back, so that its change is not checked again. */
    private static final String CANCEL_CHANGE_OBJ_TPL = "CACHE_KEY_CANCEL_CHANGE_OBJ_TPL";

    /** The template a replacement would drop, put back when the user does not confirm. */
    private static final String OLD_OBJ_TPL = "oldWarnObjTplId";

    /** The calculated-field dialog, also the id of its close callback. */
    private static final String CAL_FIELD_FORM = "hrcs_warnexpfield";

    /** The keys of the designer's state handed to the save operation. */
    private static final String[] DESIGN_KEYS = {"joinEntities", "queryFields", "entityRelations", "calculateFields"};

    protected final WarnObjCommonProcessor commonProcessor = new WarnObjCommonProcessor(this);

    protected final WarnObjInitProcessor initProcessor = new WarnObjInitProcessor(this);

    protected final WarnObjEntityProcessor entityProcessor = new WarnObjEntityProcessor(this);

    protected final WarnObjFieldProcessor fieldProcessor = new WarnObjFieldProcessor(this);

    protected final WarnObjFormProcessor formProcessor = new WarnObjFormProcessor(this);

    private final WarnObjTplDataProcessor dataProcessor = new WarnObjTplDataProcessor(this);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("laststepbtn", "nextstepbtn");
        BasedataEdit fromEntity = getControl("fromentity");
        fromEntity.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if ("fromentity".equals(event.getProperty().getName())) {
            event.getFormShowParameter().setCustomParam("IS_F7_RETURN_ID_INCLUDE_APP_ID_KEY", "true");
            event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_FUNCTION_ENTITY));
        }
    }

    /**
     * The designer's events; "clickWarnObjTpl" (a template dropped on it, its id) sets the scene's
     * template, and whatever the common-condition control sends is its condition list.
     */
    @Override
    public void customEvent(CustomEventArgs args) {
        try {
            if ("hrwarnscene".equals(args.getKey())) {
                getModel().setValue("commoncondition", args.getEventArgs());
                return;
            }
            switch (args.getEventName()) {
                case "dragEntity":
                    entityProcessor.dragEntity(args);
                    break;
                case "clickRelevance":
                    entityProcessor.clickRelevance(args);
                    break;
                case "delEntity":
                    entityProcessor.delEntity(args);
                    break;
                case "modifyFieldName":
                    fieldProcessor.openModifyFieldPage(args);
                    break;
                case "editCalField":
                    openCalFieldPage(JSON.parseObject(args.getEventArgs()));
                    break;
                case "clickWarnObjTpl":
                    getModel().setValue("warnobjtpl", Long.valueOf(args.getEventArgs()));
                    break;
                case "getAllData":
                    dataProcessor.getAllData(args);
                    formProcessor.resetFormStatusAfterDoOp();
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            LOG.error("WarnSceneCommonEdit.customEvent_error:", exception);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        initProcessor.initCacheData(null);
    }

    /**
     * The copy's lists are loaded while its data entity still bears the source scene's id, and
     * are marked as the new scene's; then the copy gets that new id.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        long newId = ORM.create().genLongId(getModel().getDataEntityType().getName());
        getModel().getDataEntity().set("id", ((BaseShowParameter) getView().getFormShowParameter()).getPkId());
        initProcessor.initCacheData(newId);
        getModel().getDataEntity().set("id", newId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ((RuleCondition) getControl("hrfilterap")).setContainTarget(false);
    }

    /** Opens on the first step; a preset scene opened for editing is only shown. */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        formProcessor.setVisibleForBtn("defineobj", getView());
        if (getView().getFormShowParameter().getStatus() == OperationStatus.EDIT && (Boolean) getModel().getValue("issyspreset")) {
            ((IBillView) getView()).setBillStatus(BillOperationStatus.VIEW);
        }
    }

    /**
     * The first step into definefield builds the designer; later ones only move it there. Leaving
     * the designer (next step, preview, save) first asks it for its state: the click is cancelled
     * and its getAllData reply runs the operation.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String operationKey = evt.getOperationKey();
        String nextTab = formProcessor.getNextTab(getView().getControl("tabap"));
        if ("nextstep".equals(operationKey) && "definefield".equals(nextTab)) {
            if (HRStringUtils.equals(getPageCache().get("initCompleted"), "1")) {
                formProcessor.sendFlagForToStep2();
            } else {
                initProcessor.initCustomControl();
            }
        }
        if ("filterdata".equals(nextTab) && ("nextstep".equals(operationKey) || "save".equals(operationKey))
                || "previewdata".equals(operationKey)) {
            getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "WarnObjectEdit_23", "hrmp-hrcs-warn-formplugin")));
            evt.setCancel(true);
            formProcessor.sendFlagForGetAllData(operationKey, nextTab);
            getPageCache().put("checkRule", "true");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        formProcessor.resetFormStatusAfterDoOp();
    }

    /**
     * A first template rebuilds the designer. Replacing one is checked first: refused, the old
     * one is put back; allowed, the user confirms (clickWarnObjTpl).
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        ChangeData change = args.getChangeSet()[0];
        if ("warnobjtpl".equals(key)) {
            if (getPageCache().get(CANCEL_CHANGE_OBJ_TPL) != null) {
                getPageCache().remove(CANCEL_CHANGE_OBJ_TPL);
                return;
            }
            DynamicObject oldTemplate = (DynamicObject) change.getOldValue();
            if (oldTemplate == null) {
                entityProcessor.resetCustomControl();
            } else if (formProcessor.changeObjTplCheck(oldTemplate.getPkValue(), true)) {
                getPageCache().put(OLD_OBJ_TPL, String.valueOf(oldTemplate.getPkValue()));
            } else {
                getModel().setValue("warnobjtpl", oldTemplate.getPkValue());
            }
        } else if ("fromentity".equals(key) && change.getNewValue() == null) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.add(new ListSelectedRow(null));
            fieldProcessor.setFromEntityAndBizApp(rows, false, this);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        boolean yes = event.getResult() == MessageBoxResult.Yes;
        String callBackId = event.getCallBackId();
        if ("deleteMainEntity".equals(callBackId) || "deleteEntity".equals(callBackId)) {
            if (yes) {
                entityProcessor.deleteEntityCustomEvent();
            }
            getPageCache().remove("delRefCalculateFieldNums");
        } else if ("clickWarnObjTpl".equals(callBackId)) {
            if (yes) {
                entityProcessor.resetCustomControl();
            } else {
                getPageCache().put(CANCEL_CHANGE_OBJ_TPL, "true");
                getModel().setValue("warnobjtpl", Long.valueOf(getPageCache().get(OLD_OBJ_TPL)));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        switch (event.getActionId()) {
            case "hbp_setentityrelation":
                entityProcessor.updateEntityRelation(returnData);
                break;
            case "hbp_modifyfieldname":
                fieldProcessor.setFieldNewName(returnData);
                break;
            case CLOSE_CALL_BACK_FUNCTION_ENTITY:
                fieldProcessor.setFromEntityAndBizApp(returnData, false, this);
                break;
            case CAL_FIELD_FORM:
                setCalculateFields((String) ((Map<?, ?>) returnData).get(WarnExpFieldPlugin.RETURN_LIST_EXP_FIELD_KEY));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try {
            super.beforeDoOperation(args);
            AbstractOperate op = (AbstractOperate) args.getSource();
            Tab tab = getView().getControl("tabap");
            switch (op.getOperateKey()) {
                case "save":
                    if ("definefield".equals(tab.getCurrentTab())) {
                        prepareFields();
                    }
                    for (String key : DESIGN_KEYS) {
                        op.getOption().setVariableValue(key, getPageCache().get(key));
                    }
                    break;
                case "laststep":
                    commonProcessor.setFieldLock();
                    String lastTab = formProcessor.getLastTab(tab);
                    if (lastTab != null) {
                        tab.activeTab(lastTab);
                    } else {
                        lastTab = tab.getCurrentTab();
                    }
                    formProcessor.setVisibleForBtn(lastTab, getView());
                    break;
                case "nextstep":
                    if ("filterdata".equals(formProcessor.getNextTab(tab))) {
                        prepareFields();
                    }
                    break;
                case "previewdata":
                    try {
                        fieldProcessor.setBaseDataIdFields(commonProcessor.getAllJoinEntity().get(0).getVirtualEntity());
                        openDataPreview();
                    } finally {
                        getView().hideLoading();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            LOG.error("WarnSceneCommonEdit.beforeDoOperation_error:", exception);
        }
    }

    /**
     * The calculated-field dialog on the designer's args: its selected field nodes (fieldNodes),
     * its calculated fields (calFields) and the one edited (currentCalField, none for a new one).
     * The fields that use the edited one, directly or through others, are not offered in it.
     */
    private void openCalFieldPage(JSONObject args) {
        List<WarnCalFieldBo> calFields = commonProcessor.getAllCalculateFields(args.get("calFields"));
        String joinEntities = getPageCache().get("joinEntities");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(CAL_FIELD_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("fields", SerializationUtils.toJsonString(commonProcessor.getAllFieldsForCalFieldPage(args.get("fieldNodes"), joinEntities)));
        parameter.setCustomParam("calFields", SerializationUtils.toJsonString(calFields));
        parameter.setCustomParam("joinEntities", joinEntities);
        List<String> hideFields = new ArrayList<>();
        JSONObject current = args.getJSONObject("currentCalField");
        if (current != null) {
            parameter.setCustomParam("currentCalField", current.toJSONString());
            hideFields.add(current.getString("fieldNumber"));
            for (int i = 0; i < hideFields.size(); i++) {
                String used = hideFields.get(i);
                calFields.stream().filter(field -> !hideFields.contains(field.getFieldNumber()) && field.getRefCalculateFields().stream()
                        .anyMatch(ref -> used.equals(ref.getFieldNumber()))).forEach(field -> hideFields.add(field.getFieldNumber()));
            }
            hideFields.remove(0);
        }
        parameter.setCustomParam("hideFields", hideFields);
        parameter.setCloseCallBack(new CloseCallBack(this, CAL_FIELD_FORM));
        getView().showForm(parameter);
    }

    /** The dialog's list replaces the calculated fields, in the page cache and on the designer. */
    private void setCalculateFields(String calFieldsStr) {
        getPageCache().put("calculateFields", calFieldsStr);
        List<WarnCalFieldBo> calFields = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
        Map<String, Object> data = new HashMap<>();
        data.put("method", "setCalFields");
        data.put("calFields", calFields);
        data.put("refFieldAliasList", commonProcessor.getAllRefFieldAliasByCalField(calFields));
        data.put("time", System.currentTimeMillis());
        ((CustomControl) getControl(WarnObjCommonProcessor.CUSTOM_CONTROL)).setData(data);
    }

    /** Control and complex types (not for a virtual entity), then the id fields of base data. */
    private void prepareFields() {
        boolean virtualEntity = commonProcessor.getAllJoinEntity().get(0).getVirtualEntity();
        if (!virtualEntity) {
            fieldProcessor.setFieldControlType();
            fieldProcessor.setFieldComplexType();
        }
        fieldProcessor.setBaseDataIdFields(virtualEntity);
    }

    /** Entering filterdata fills the data filter and the common conditions. */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("nextstep".equals(operateKey)) {
            Tab tab = getView().getControl("tabap");
            String nextTab = formProcessor.getNextTab(tab);
            if (!args.getOperationResult().isSuccess()) {
                if ("definefield".equals(nextTab)) {
                    getPageCache().remove("initCompleted");
                }
            } else {
                if (nextTab != null) {
                    tab.activeTab(nextTab);
                } else {
                    nextTab = tab.getCurrentTab();
                }
                formProcessor.setVisibleForBtn(nextTab, getView());
                if ("filterdata".equals(nextTab)) {
                    initProcessor.initDataFilter();
                    initProcessor.initCommonCondition("initControl");
                }
            }
        }
        if ("nextstep".equals(operateKey) || "save".equals(operateKey)) {
            getView().hideLoading();
        }
    }

    /**
     * The preview of the cached design: the entities in their cached order, the main one first
     * (not through sortEntities, which stops at the first gap in the long numbers, while a
     * scene's own entities are numbered from 101), one column per query field, then per selected
     * calculated field.
     */
    private void openDataPreview() {
        List<WarnQueryFieldBo> queryFields = JSON.parseArray(getPageCache().get("queryFields"), WarnQueryFieldBo.class);
        List<WarnCalFieldBo> calFields = JSON.parseArray(getPageCache().get("calculateFields"), WarnCalFieldBo.class).stream()
                .filter(WarnCalFieldBo::getSelected).sorted(Comparator.comparingInt(WarnCalFieldBo::getOrder)).collect(Collectors.toList());
        HRComplexObjContext context = WarnComplexObjTransferUtil.transferToComplexObjContext(commonProcessor.getAllJoinEntity(), queryFields,
                JSON.parseArray(getPageCache().get("entityRelations"), WarnEntityRelationBo.class), calFields, new ArrayList<>());
        if (context != null) {
            context.setAlgoxJobKey(WarnObjectTplEdit.getPreAlgoXJobKeyByWarnObjTpl(((ILocaleString) getModel().getValue("name")).getLocaleValue()));
            context.setTransferField(false);
        }
        List<Map<String, String>> columns = new ArrayList<>();
        queryFields.forEach(field -> columns.add(column(field.getFieldAlias(), field.getFieldName(), field.getValueType())));
        calFields.forEach(field -> columns.add(column(field.getFieldNumber(), field.getFieldName(), field.getValueType())));
        getView().showForm(DataPreviewService.getDataPreviewShowParameter(context, columns));
    }

    private static Map<String, String> column(String id, LocaleString name, String type) {
        Map<String, String> column = new LinkedHashMap<>();
        column.put("id", id);
        column.put("name", name.getLocaleValue());
        column.put("type", type);
        return column;
    }

    /** After a step the rule condition control holds the data filter; it is kept on closing. */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (getPageCache().get("checkRule") != null) {
            String value = ((RuleCondition) getControl("hrfilterap")).getValue();
            if (!HRStringUtils.equals((String) getModel().getValue("datafilter"), value == null ? "" : value)) {
                getModel().setValue("datafilter", value == null ? "" : value);
            }
        }
    }
}

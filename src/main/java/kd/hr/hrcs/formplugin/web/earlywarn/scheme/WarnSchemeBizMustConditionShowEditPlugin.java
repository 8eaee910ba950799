/*
 * Builds a form at runtime with one input row for each query field. The fields come as a JSON
 * array of WarnQueryFieldBo in the show parameter's custom param
 * "CUSTOM_KEY_CONDITION_QUERY_FIELD_VALUE", and the user enters a required-condition value for
 * each. getEntityType clones the entity type and registers one dynamic property per field.
 * loadCustomControlMetas and beforeBindData each build the same row panels from getFlexPanelAp and
 * put them under the "contentflex" container, and onGetControl supplies the edit objects for those
 * keys. beforeBindData seeds values from "CUSTOM_KEY_MUST_CONDITIONS_VALUE". Every later change is
 * turned into a string and merged into "CACHE_KEY_OF_MUST_CONDITION_DATA" in the parent page's
 * cache, which save validates against and close removes.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeBizMustConditionConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnSchemeBizObjMustConditionBo;
import kd.hr.hrcs.common.util.earlywarn.WarnEntityEnumComboUtils;
import kd.hr.hrcs.formplugin.web.earlywarn.utils.FieldApUtils;
import kd.hr.hrcs.formplugin.web.earlywarn.utils.FieldPropUtils;
import kd.hr.hrcs.formplugin.web.earlywarn.utils.FieldUtils;

/**
 * 预警方案-业务对象-必要条件
 */
public class WarnSchemeBizMustConditionShowEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener,WarnSchemeBizMustConditionConstants {
    /**
     * Shared by every handler below; each one catches all exceptions and only logs them here, so a
     * failure never reaches the platform.
     */
    private static final Log LOGGER = LogFactory.getLog(WarnSchemeBizMustConditionShowEditPlugin.class);

    /**
     * 为基础资料字段注册F7选择监听
     *
     * @param evt 事件
     */
    @Override
    public void registerListener(EventObject evt) {
        // Reparses the query-field JSON on each call, since the plugin keeps no field list between
        // events; any exception stops registration for the remaining fields and is only logged.
        try {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String queryFieldStr = formShowParameter.getCustomParam("CUSTOM_KEY_CONDITION_QUERY_FIELD_VALUE");
            List<WarnQueryFieldBo> queryFieldBos = JSONArray.parseArray(queryFieldStr,WarnQueryFieldBo.class);
            for(WarnQueryFieldBo queryFieldBo : queryFieldBos){
                //添加BeforeF7SelectListener时， getView().getControl(输入的前提条件AP的key)
                if (HRStringUtils.equalsIgnoreCase(queryFieldBo.getControlType(),FieldControlType.BASE_DATA.getValue())
                || HRStringUtils.equalsIgnoreCase(queryFieldBo.getControlType(),FieldControlType.HIS_BASE_DATA.getValue())){
                    // The lookup key is the field alias, because getFieldAps gives each FieldAp
                    // that alias as its key; the cast assumes base-data control types were built
                    // as BasedataEdit.
                    BasedataEdit basedataEdit = this.getView().getControl(queryFieldBo.getFieldAlias());
                    // The control may not exist, for example when no control was built for this
                    // alias, so only existing controls get the listener.
                    if (basedataEdit!=null){
                        // Only base-data and historical base-data fields are hooked;
                        // beforeF7Select narrows this further to fields bound to "bos_org".
                        basedataEdit.addBeforeF7SelectListener(this);
                    }
                }
            }
        }
        catch (Exception exception)
        {
            LOGGER.error("registerListener_ERROR_", exception);
        }
    }
    /**
     * 注入控件
     *
     * @param metasArgs 注册事件
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs metasArgs) {
        try
        {
            // Runs the base behaviour first, then appends this form's dynamic items; a failure
            // anywhere leaves only what the base call registered.
            super.loadCustomControlMetas(metasArgs);
            // The event source is cast to FormShowParameter, so the same custom params that
            // beforeBindData reads drive the metadata built here.
            FlexPanelAp flexPanelAp = getFlexPanelAp((FormShowParameter)metasArgs.getSource());
            // 把AP添加到控件集合
            // 注册的控件必须存在
            List<Map<String,Object>> items = metasArgs.getItems();
            // Registers the items under the id "contentflex", the existing container that
            // beforeBindData later fills; only the items of the "dynamicflex" wrapper are sent,
            // not the wrapper itself.
            Map<String,Object> contentFlexMeta = new HashMap<>();
            contentFlexMeta.put("id","contentflex");
            contentFlexMeta.put("items",flexPanelAp.createControl().get("items"));
            // Both this list and the runtime controls in beforeBindData come from getFlexPanelAp
            // with the same parameters, so their keys stay in step.
            items.add(contentFlexMeta);
        }
        catch (Exception exception)
        {
            LOGGER.error("loadCustomControlMetas_ERROR_", exception);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Any exception, including the wrapped clone failure, is only logged, so setNewEntityType
        // is skipped and the form keeps its original type without the dynamic properties.
        try
        {
            // 克隆原实体类型，并在其上注册动态属性
            MainEntityType oldMainType = e.getOriginalEntityType();
            MainEntityType newMainType;
            try
            {
                // Dynamic properties are added to a copy, so the type passed in as the original is
                // left without them.
                newMainType = (MainEntityType)oldMainType.clone();
            }
            catch (CloneNotSupportedException exp)
            {
                // Turns the checked clone exception into a KDException so it takes the same logged
                // path as other failures.
                throw new KDException(exp,new ErrorCode("LoadCustomControlMetasSample",exp.getMessage()));
            }
            // 添加动态属性
            registerDynamicProps(newMainType);

            // Without this step the model has no property for any field alias, so beforeBindData
            // skips every preset value because getProperty returns null.
            e.setNewEntityType(newMainType);
        }
        catch (Exception exception)
        {
            LOGGER.error("getEntityType_ERROR_", exception);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs onGetControlArgs) {
        try
        {
            // Controls are resolved one key at a time; this handler only takes part when the
            // query-field list is present and non-empty.
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String conditionQueryFieldStr = formShowParameter.getCustomParam("CUSTOM_KEY_CONDITION_QUERY_FIELD_VALUE");
            if (StringUtils.isEmpty(conditionQueryFieldStr)){
                return;
            }
            List<WarnQueryFieldBo> conditionQueryFields = JSONArray.parseArray(conditionQueryFieldStr,WarnQueryFieldBo.class);
            if (conditionQueryFields.isEmpty())
            {
                return;
            }

            // 输入的必要条件
            for (WarnQueryFieldBo queryFieldBo : conditionQueryFields)
            {
                // Every query field is compared with the requested key, so an alias matched in
                // different case still gets its edit.
                String fieldAlias = queryFieldBo.getFieldAlias();
                String ctrlKey = onGetControlArgs.getKey();
                // 输入的前提条件页面
                if (ctrlKey.equalsIgnoreCase(fieldAlias)){
                    // FieldUtils.getEdit builds the edit that matches the query field; continue
                    // stops the checkbox branch below from replacing it.
                    FieldEdit edit = FieldUtils.getEdit(queryFieldBo,this);
                    onGetControlArgs.setControl(edit);
                    continue;
                }
                // 不限checkbox
                if(ctrlKey.startsWith("allcbx_")){
                    // 创建控件
                    FieldEdit edit = new FieldEdit();
                    edit.setKey(ctrlKey);
                    edit.setView(this.getView());
                    onGetControlArgs.setControl(edit);
                }
            }
        }
        catch (Exception exception)
        {
            LOGGER.error("onGetControl_ERROR_", exception);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        try
        {
            super.beforeBindData(e);
            // Rebuilds the same panel as loadCustomControlMetas and appends its runtime controls
            // to the static "contentflex" container.
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            FlexPanelAp flexPanelAp = getFlexPanelAp(formShowParameter);
            Container contentFlex = this.getView().getControl("contentflex");
            contentFlex.getItems().addAll(flexPanelAp.buildRuntimeControl().getItems());
            // 重建控件索引
            this.getView().createControlIndex(contentFlex.getItems());


            // 赋初值
            String conditionValueStr = formShowParameter.getCustomParam("CUSTOM_KEY_MUST_CONDITIONS_VALUE");
            if (HRStringUtils.isNotEmpty(conditionValueStr))
            {
                List<WarnSchemeBizObjMustConditionBo> mustConditionBos = JSONArray.parseArray(conditionValueStr,WarnSchemeBizObjMustConditionBo.class);
                for (WarnSchemeBizObjMustConditionBo mustConditionBo : mustConditionBos)
                {
                    String fieldAlias = mustConditionBo.getFieldAlias();
                    IDataEntityProperty property = this.getModel().getProperty(fieldAlias);
                    // Skips entries whose alias is blank or has no dynamic property, for example a
                    // field that is no longer among the query fields.
                    if (HRStringUtils.isNotEmpty(fieldAlias) && property != null)
                    {
                        String value = mustConditionBo.getValue();
                        // 设置值
                        if (value == null)
                        {
                            continue;
                        }
                        // "All" is the value afterDoOperation stores for a ticked Unlimited
                        // checkbox, so the checkbox is restored and the field kept read-only.
                        if ("All".equals(value))
                        {
                            this.getModel().setValue("allcbx_" + fieldAlias,true);
                            this.getView().setEnable(false,new String[]{fieldAlias});
                            continue;
                        }
                        String controlType = mustConditionBo.getControlType();
                        // The stored control type picks the parse rule; each branch undoes the
                        // string form produced in propertyChanged.
                        FieldControlType fieldControlType = FieldControlType.getFieldControlTypeByValue(controlType);
                        switch (fieldControlType)
                        {
                            case BASE_DATA:
                            case HR_USER:
                            case HIS_BASE_DATA:
                                // Base data, HR user and historical base data are stored as
                                // comma-joined ids and split back by setMultiBaseDataValue.
                                this.setMultiBaseDataValue(mustConditionBo);
                                break;
                            case USER:
                            case ADMIN_DIVISION:
                            case ORG:
                                // User, administrative division and org hold one id as a decimal
                                // string, for example "100" becomes 100L.
                                this.getModel().setValue(fieldAlias,Long.parseLong(value));
                                break;
                            case CHECKBOX:
                                // Checkbox values are set as the stored string, for example
                                // "true", and left to the model to convert.
                                this.getModel().setValue(fieldAlias, value);
                                break;
                            case INTEGER:
                            case BIGINT:
                                // Whole numbers are parsed as long, for example "42" becomes 42L;
                                // a non-numeric string throws and ends the loop through the outer
                                // catch.
                                this.getModel().setValue(fieldAlias,Long.parseLong(value));
                                break;
                            case TIME:
                                // TIME values are stored as an integer string and parsed back with
                                // Integer.parseInt, for example "3600" becomes 3600.
                                this.getModel().setValue(fieldAlias,Integer.parseInt(value));
                                break;
                            case DATE:
                            case DATE_TIME:
                                // Dates are stored as epoch milliseconds, the same form
                                // propertyChanged writes with getTime(), so the value round-trips
                                // unchanged.
                                this.getModel().setValue(fieldAlias,new Date(Long.parseLong(value)));
                                break;
                            case DECIMAL:
                            case AMOUNT:
                                // The decimal string is parsed exactly, so "12.50" keeps its scale
                                // of two.
                                this.getModel().setValue(fieldAlias,new BigDecimal(value));
                                break;
                            // COMBO and MUL_COMBO are always built as a multi-select combo, so
                            // their string is restored as it is; the text types fall through to
                            // default, where the complex type decides how they are restored.
                            case COMBO:
                            case MUL_COMBO:
                                this.getModel().setValue(fieldAlias,value);
                                break;
                                // 字符串或者文本都可能是关联的有类型基础资料，可以看成是选择基础资料
                            case TEXT:
                            case MUL_LANG_TEXT:
                            case LARGE_TEXT:
                                // 按补充类型统一处理
                            default:
                                // Complex types base data, admin org and historical base data go
                                // through id splitting, matching the multi-select controls that
                                // getFieldAps builds for text fields with those complex types.
                                if (FieldComplexType.BASE_DATA.getValue().equals(mustConditionBo.getComplexType())
                                || FieldComplexType.ADMIN_ORG.getValue().equals(mustConditionBo.getComplexType())
                                || FieldComplexType.HIS_BASE_DATA.getValue().equals(mustConditionBo.getComplexType())){
                                    this.setMultiBaseDataValue(mustConditionBo);
                                }
                                else {
                                    // 其他全部按字符串直接赋值
                                    this.getModel().setValue(fieldAlias,value);
                                }
                        }

                    }
                }
            }
        }
        catch (Exception exception)
        {
            LOGGER.error("beforeBindData_ERROR_", exception);
        }
    }

    /**
     * 属性值改变
     *
     * @param args 属性改变参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        try{
            super.propertyChanged(args);
            // Only the first entry of the change set is used, so this assumes single-row changes.
            String propertyName = args.getProperty().getName();
            Object newValue = args.getChangeSet()[0].getNewValue();
            // Unlimited checkbox keys are "allcbx_" plus the field alias; changing a checkbox is
            // not written to the cache here, and afterDoOperation records "All" only on save.
            if(propertyName.startsWith("allcbx_")){
                boolean selAll = (Boolean) newValue;
                // Removes the prefix to get the paired field, for example "allcbx_org.id" gives
                // "org.id".
                String oriF7FieldName = propertyName.substring("allcbx_".length());
                if(selAll){
                    // 设置不可编辑
                    getModel().setValue(oriF7FieldName, null);
                    this.getView().setEnable(false, new String[]{oriF7FieldName});
                    return;
                }
                // 设置可编辑
                this.getView().setEnable(true, new String[]{oriF7FieldName});
                return;
            }
            String saveValue;
            if(newValue instanceof DynamicObject) {
                // A single base-data value is stored as its primary key, for example "100".
                saveValue = String.valueOf(((DynamicObject) newValue).getPkValue());
            } else if(newValue instanceof DynamicObjectCollection) {
                // Multi-select rows hold the chosen id in "fbasedataid_id"; rows with ids 1 and 2
                // become "1,2", which setMultiBaseDataValue splits back later.
                List<String> ids = Lists.newArrayListWithExpectedSize(((DynamicObjectCollection)newValue).size());
                for(DynamicObject baseDataDy : (DynamicObjectCollection) newValue) {
                    ids.add(baseDataDy.getString("fbasedataid_id"));
                }
                saveValue = String.join(",", ids);
            } else if(newValue instanceof Date) {
                // Dates are stored as epoch milliseconds so beforeBindData can rebuild them with
                // new Date(long).
                saveValue = String.valueOf(((Date) newValue).getTime());
            } else {
                if(newValue == null) {
                    saveValue = null;
                } else {
                    // Other values use their string form, for example BigDecimal 12.50 becomes
                    // "12.50" and a Boolean becomes "true".
                    saveValue = String.valueOf(newValue);
                }
            }
            // Every non-checkbox change is written through at once, so the parent cache always
            // holds the latest value for each touched field.
            this.refreshData(propertyName, saveValue);
        } catch (Exception exception) {
            LOGGER.error("propertyChanged_ERROR_", exception);
        }
    }

    /**
     * Inserts or updates one field's value in the condition list kept in the parent page's cache;
     * the cached list is read, changed and written back whole.
     */
    private void refreshData(String propertyName, String saveValue){
        IFormView parentView = this.getView().getParentView();
        // With no parent view nothing is stored, so the edits live only in this form's model.
        if(parentView != null) {
            String queryFieldStr = this.getView().getFormShowParameter().getCustomParam("CUSTOM_KEY_CONDITION_QUERY_FIELD_VALUE");
            if(StringUtils.isEmpty(queryFieldStr)) {
                LOGGER.error("queryFields_is_empty");
                return;
            }
            List<WarnQueryFieldBo> queryFieldBos = JSONArray.parseArray(queryFieldStr, WarnQueryFieldBo.class);
            // The cache is keyed by the parent's page id, so the parent page can read it and
            // beforeClosed can remove it through the parent's own cache.
            PageCache pageCache = new PageCache(parentView.getPageId());
            String conditionDataStr = pageCache.get("CACHE_KEY_OF_MUST_CONDITION_DATA");
            List<WarnSchemeBizObjMustConditionBo> mustConditionBos;
            if(HRStringUtils.isNotEmpty(conditionDataStr)) {
                mustConditionBos = JSONArray.parseArray(conditionDataStr, WarnSchemeBizObjMustConditionBo.class);
            } else {
                // 没有数据时初始化为空列表
                mustConditionBos = Lists.newArrayListWithExpectedSize(queryFieldBos.size());
            }
            // Aliases are matched with equals here, so unlike onGetControl the case must agree
            // exactly.
            boolean find = false;

            // 遍历mustConditionBos是为了更新已有的
            if(HRStringUtils.isNotEmpty(conditionDataStr)) {
                // An existing entry for the field only gets its value replaced; its stored
                // metadata is kept as is.
                for(WarnSchemeBizObjMustConditionBo mustConditionBo : mustConditionBos) {
                    if(propertyName.equals(mustConditionBo.getFieldAlias())) {
                        find = true;
                        mustConditionBo.setValue(saveValue);
                        break;
                    }
                }
            }

            // 未找到已有条件时，根据查询字段新增
            if(!find) {
                // A new entry copies its metadata from the matching query field, so beforeBindData
                // can later choose the parse rule from controlType and complexType.
                for(WarnQueryFieldBo queryFieldBo : queryFieldBos) {
                    if(propertyName.equals(queryFieldBo.getFieldAlias())) {
                        WarnSchemeBizObjMustConditionBo mustConditionBo = new WarnSchemeBizObjMustConditionBo();
                        mustConditionBo.setValue(saveValue);
                        mustConditionBo.setFieldAlias(queryFieldBo.getFieldAlias());
                        // Only the label in the current locale is kept, not the whole
                        // LocaleString.
                        mustConditionBo.setFieldName(queryFieldBo.getFieldName().getLocaleValue());
                        mustConditionBo.setControlType(queryFieldBo.getControlType());
                        mustConditionBo.setComplexType(queryFieldBo.getComplexType());
                        mustConditionBo.setBaseDataNumber(queryFieldBo.getBaseDataNum());
                        mustConditionBo.setBaseDataIdType(queryFieldBo.getBaseDataIdType());
                        mustConditionBo.setDataType(queryFieldBo.getValueType());
                        // If the alias matches no query field, nothing is added, but the unchanged
                        // list is still written back below.
                        mustConditionBos.add(mustConditionBo);
                        break;
                    }
                }
            }
            // The whole list is written back as JSON, replacing the earlier cached string.
            pageCache.put("CACHE_KEY_OF_MUST_CONDITION_DATA", JSONArray.toJSONString(mustConditionBos));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        try{
            super.beforeClosed(e);
            // 关闭页面把缓存删除
            IFormView parentView = this.getView().getParentView();
            if(parentView != null) {
                // Removes the condition data as the form closes; any read of this key by the
                // parent after this point finds nothing.
                parentView.getPageCache().remove("CACHE_KEY_OF_MUST_CONDITION_DATA");
            }
        }
        catch (Exception exception)
        {
            LOGGER.error("beforeClosed_ERROR_", exception);
        }
    }

    /**
     * 操作后事件。
     *
     * @param afterDoOperationEventArgs 操作后事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        try{
            super.afterDoOperation(afterDoOperationEventArgs);
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // Validation runs only for the "save" operation; other operations pass through
            // unchanged.
            if("save".equals(operateKey)){
                // 检查数据
                // 文本类型、多选基础资料类型单独判断，其他类型判断是否为null
                DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
                // Collects the aliases whose Unlimited checkbox is ticked; these need no value and
                // are skipped by the empty check below.
                Set<String> ignorePropSet= new HashSet<>(16);

                // First pass, over the "allcbx_" properties only: each ticked box records "All"
                // for its field in the parent cache.
                for(IDataEntityProperty property : properties){
                    String propName = property.getName();
                    if(!propName.startsWith("allcbx_")){
                        continue;
                    }
                    // 获取不限控件状态
                    Boolean selAll = (Boolean)getModel().getValue(propName);
                    if(selAll){
                        // Same prefix removal as in propertyChanged, giving the field the ticked
                        // checkbox belongs to.
                        String oriF7FieldName = propName.substring("allcbx_".length());
                        ignorePropSet.add(oriF7FieldName);
                        // 刷新所有列的值
                        refreshData(oriF7FieldName, "All");
                    }
                }
                boolean isSuccess = true;
                // Second pass checks every remaining property of the entity type; any empty one
                // fails the whole save.
                for(IDataEntityProperty property : properties){
                    String propName = property.getName();
                    // 取消掉一些不需要判断的
                    if(ignorePropSet.contains(propName) || propName.startsWith("allcbx_")){
                        continue;
                    }
                    Object value = getModel().getValue(propName);
                    boolean fieldNull = false;
                    // 文本
                    if(property instanceof TextProp){
                        // 文本为空
                        if(value == null || HRStringUtils.isEmpty(String.valueOf(value))){
                            fieldNull = true;
                        }
                    }
                    // 基础资料或管理组等多选
                    else if(property instanceof MulBasedataProp){
                        // 多选值为空
                        if(value == null || (value instanceof DynamicObjectCollection && ((DynamicObjectCollection)value).isEmpty())){
                            fieldNull = true;
                        }
                    }
                    // 其他情况如果为空直接判断为空
                    else{
                        // Every other type is empty only when null, so 0 or false counts as
                        // filled.
                        if(value == null){
                            fieldNull = true;
                        }
                    }
                    // The loop does not stop at the first empty field, but one empty field is
                    // enough for failure.
                    if(fieldNull){
                        isSuccess = false;
                    }
                }
                if(!isSuccess){
                    // The operation result is marked failed after the operation has already run,
                    // with a localized prompt to fill in the required conditions.
                    operationResult.setSuccess(false);
                    // 有必填条件为空
                    operationResult.setMessage(ResManager.loadKDString("请按要求填写“必要条件”。", "WarnSchemeBizMustConditionShowEditPlugin_0", "hrmp-hrcs-warn-formplugin",new Object[0]));
                    // 刷新页面
                    this.getView().updateView();
                }
            }
        }
        catch (Exception exception)
        {
            LOGGER.error("afterDoOperation_ERROR_", exception);
        }
    }

    /**
     *
     *获取AP
     */
    private FlexPanelAp getFlexPanelAp(FormShowParameter showParameter) {
        // 创建主容器，包裹所有行字段容器
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        // The outer wrapper is keyed "dynamicflex"; loadCustomControlMetas sends only its items,
        // while beforeBindData appends the items of its runtime control.
        flexPanelAp.setKey("dynamicflex");
        // Holds one row panel per query field, in the same order as the JSON array.
        List<FlexPanelAp> fieldAps = getFieldAps(showParameter);
        flexPanelAp.getItems().addAll(fieldAps);
        // Built fresh on every call, so the two callers get equal but separate structures.
        return flexPanelAp;
    }

    /**
     * 根据查询字段生成每个字段的行容器
     * @return 行容器列表
     */
    private List<FlexPanelAp> getFieldAps(FormShowParameter showParameter) {
        // A missing or empty field list gives an empty panel, so the form shows no rows.
        String queryFieldStr = showParameter.getCustomParam("CUSTOM_KEY_CONDITION_QUERY_FIELD_VALUE");
        if(HRStringUtils.isEmpty(queryFieldStr)){
            return Lists.newArrayListWithExpectedSize(0);
        }
        // The fields are parsed again from the show parameter instead of being passed in.
        List<WarnQueryFieldBo> queryFieldBos = JSONArray.parseArray(queryFieldStr,WarnQueryFieldBo.class);
        if(queryFieldBos.isEmpty()){
            return Lists.newArrayListWithExpectedSize(0);
        }

        // 处理下拉类型
        WarnEntityEnumComboUtils.setQueryFieldEnumComboItems(queryFieldBos);

        // One row panel is made for each query field, keyed by the alias plus "_row".
        List<FlexPanelAp> rowFieldFlexApList = Lists.newArrayListWithExpectedSize(queryFieldBos.size());
        for (WarnQueryFieldBo queryFieldBo : queryFieldBos)
        {
            String fieldAlias = queryFieldBo.getFieldAlias();
            // 行字段容器
            FlexPanelAp contentPanel = FieldApUtils.createRowFlexPanelAp(fieldAlias+"_row", 1,"row","stretch",false);
            // 设置行容器样式
            contentPanel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbiQgPiBkaXYgPiBkaXYge1xuICBmb250LXNpemU6IDE0cHggIWltcG9ydGFudDtcbn1cblxuJCA+IGRpdiA+IGRpdiA+IGRpdiB7XG4gIGNvbG9yOiAjMjEyMTIxICFpbXBvcnRhbnQ7XG59XG5cbiQgPiBkaXYgPiBkaXYgPiBkaXYgPiBzcGFuIHtcbiAgbWFyZ2luLXRvcDogMnB4ICFpbXBvcnRhbnQ7XG59XG5cbiQgPiBkaXYgPiBkaXYgPiBkaXYgPiBkaXYgPiBkaXYgPiBkaXYuaXRlbXRleHQge1xuICBjb2xvcjogIzIxMjEyMSAhaW1wb3J0YW50O1xufVxuXG4kID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gaW5wdXQge1xuICBjb2xvcjogIzIxMjEyMSAhaW1wb3J0YW50O1xufSJ9");
            // 左侧添加内边距
            contentPanel.setStyle(new Style(){
                {
                    // Adds 8px of left padding to the row panel; the encoded style string above is
                    // passed through as is.
                    setPadding(new Padding(){
                        {
                            setLeft("8px");
                        }
                    });
                }
            });
            // The FieldAp id and key are both the alias, the key that onGetControl, getProperty,
            // refreshData and the dynamic properties all use.
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(fieldAlias);
            fieldAp.setKey(fieldAlias);
            fieldAp.setName(queryFieldBo.getFieldName());
            // Each edit fires an update event, so propertyChanged and refreshData run as soon as a
            // value changes.
            fieldAp.setFireUpdEvt(true);
            fieldAp.setLabelDirection("h");
            fieldAp.setTextAlign("left");
            fieldAp.setQuickAddNew(false);
            // 字段名
            fieldAp.setLabelWidth(new LocaleString("135px"));

            // 设置字段样式
            fieldAp.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiLyoqIFxuICog5qC35L6LXG4gKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5XjgIJcbiAqIOW9k+WJjeWFg+e0oOeahGNsYXNzTmFtZeS9v+eUqCBcIiRcIiDku6Pmm7/vvIzkuI3mlK/mjIHoh6rlrprkuYnlhYPntKBjbGFzc05hbWXjgIJcbiAqIOebruWJjeaPkOS+m+S4ieS4quagt+adv++8jOaJk+W8gOazqOmHiuWNs+WPr+S9v+eUqOOAglxuICog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S644CCXG4gKiDlpoLpnIDkvb/nlKjlubPlj7DkuLvpopjoibLvvIzlj6/ku6Xkvb/nlKgndGhlbWVDb2xvcifmnaXku6PmjIfjgIJcbiAqL1xuLyoqXG4gKiDlvZPliY3lhYPntKDog4zmma/popzoibLot5/pmo/kuLvpopjoibLjgIJcbiAqL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbi8qKlxuICog5L+u5pS55b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy44CCXG4gKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oGhvdmVy5pWI5p6c44CCXG7CoCovXG4vKipcbiQ6aG92ZXIge1xuwqDCoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuLyoqXG4gKiDkv67mlLnlvZPliY3lhYPntKDkuLpkaXbmoIfnrb7lrZDlhYPntKDjgIJcbiAqL1xuLyoqXG4kID4gZGl2IHtcbsKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4kIC5rZC1jcS1maWVsZC10aXRsZS13cmFwID4gZGl2IHtcbiAgICBvdmVyZmxvdzogaGlkZGVuICFpbXBvcnRhbnQ7XG4gICAgd2hpdGUtc3BhY2U6IG5vd3JhcCAhaW1wb3J0YW50O1xuICAgIHRleHQtb3ZlcmZsb3c6IGVsbGlwc2lzICFpbXBvcnRhbnQ7XG4gICAgd2lkdGg6IDEzNXB4O1xuICAgIGRpc3BsYXk6IGJsb2NrICFpbXBvcnRhbnQ7XG4gICAgYWxpZ24taXRlbXM6IGZsZXgtZW5kICFpbXBvcnRhbnQ7XG59In0=");

            // The control type picks the control; for text types the complex type can switch it to
            // a base-data multi-select.
            String controlType = queryFieldBo.getControlType();
            String complexType = queryFieldBo.getComplexType();
            FieldControlType fieldControlType = FieldControlType.getFieldControlTypeByValue(controlType);
            // 根据类型生成对应的字段控件
            switch (fieldControlType)
            {
                // Both integer kinds use a long control, matching the Long.parseLong restore in
                // beforeBindData.
                case INTEGER:
                case BIGINT:
                    fieldAp.setField(FieldApUtils.customLongControlAp(queryFieldBo));
                    break;
                case DECIMAL:
                    fieldAp.setField(FieldApUtils.customNumberControlAp(queryFieldBo));
                    break;
                case AMOUNT:
                    fieldAp.setField(FieldApUtils.customAmountControlAp(queryFieldBo));
                    break;
                case TIME:
                    fieldAp.setField(FieldApUtils.customTimeControlAp(queryFieldBo));
                    break;
                case DATE:
                    fieldAp.setField(FieldApUtils.customDateControlAp(queryFieldBo));
                    break;
                case DATE_TIME:
                    fieldAp.setField(FieldApUtils.customDateTimeControlAp(queryFieldBo));
                    break;
                // Base data and HR user both use a multi-select control, which is why their values
                // are stored as comma-joined ids.
                case BASE_DATA:
                case HR_USER:
                    fieldAp.setField(FieldApUtils.customMulBaseDataControlAp(queryFieldBo));
                    break;
                // 历史基础资料控件
                case HIS_BASE_DATA:
                    fieldAp.setField(FieldApUtils.customMulHisBaseDataControlAp(queryFieldBo));
                    break;
                case USER:
                    fieldAp.setField(FieldApUtils.customUserControlAp(queryFieldBo));
                    break;
                case ADMIN_DIVISION:
                    fieldAp.setField(FieldApUtils.customAdminDivisionControlAp(queryFieldBo));
                    break;
                case ORG:
                    fieldAp.setField(FieldApUtils.customOrgControlAp(queryFieldBo));
                    break;
                case CHECKBOX:
                    fieldAp.setField(FieldApUtils.customBooleanControlAp(queryFieldBo));
                    break;
                // 补充类型是基础资料或管理组织时使用多选基础资料控件
                case TEXT:
                case MUL_LANG_TEXT:
                case LARGE_TEXT:
                    if(FieldComplexType.BASE_DATA.getValue().equals(complexType)
                    || FieldComplexType.ADMIN_ORG.getValue().equals(complexType)) {
                        fieldAp.setField(FieldApUtils.customMulBaseDataControlAp(queryFieldBo));
                    }
                    // 历史基础资料控件
                    else if(FieldComplexType.HIS_BASE_DATA.getValue().equals(complexType)) {
                        fieldAp.setField(FieldApUtils.customMulHisBaseDataControlAp(queryFieldBo));
                    }
                    else {
                        fieldAp.setField(FieldApUtils.customTextControlAp(queryFieldBo));
                    }
                    break;
                // Single and multi combos both use the multi-select combo control, so a combo
                // value may hold several items.
                case COMBO:
                case MUL_COMBO:
                    fieldAp.setField(FieldApUtils.customMulComboControlAp(queryFieldBo));
                    break;
                // 其他不处理
                default:
                    break;
            }
            // The field control is added first, so the Unlimited checkbox, when present, sits
            // after it in the same row.
            contentPanel.getItems().add(fieldAp);

            // 基础资料类字段增加不限选项（CheckBoxAp控件）
            List<FieldControlType> bdControlTypeList = new ArrayList<>(10);
            bdControlTypeList.add(FieldControlType.HIS_BASE_DATA);
            bdControlTypeList.add(FieldControlType.ORG);
            bdControlTypeList.add(FieldControlType.BASE_DATA);
            bdControlTypeList.add(FieldControlType.USER);
            bdControlTypeList.add(FieldControlType.HR_USER);
            // Text types qualify only when the complex type below is base data, historical base
            // data or admin org.
            List<FieldControlType> textControlTypeList = new ArrayList<>(3);
            textControlTypeList.add(FieldControlType.TEXT);
            textControlTypeList.add(FieldControlType.MUL_LANG_TEXT);
            textControlTypeList.add(FieldControlType.LARGE_TEXT);
            // 过滤非基础资料、机构的补充类型
            List<String> bdComplexTypeList = new ArrayList<>(3);
            bdComplexTypeList.add(FieldComplexType.BASE_DATA.getValue());
            bdComplexTypeList.add(FieldComplexType.HIS_BASE_DATA.getValue());
            bdComplexTypeList.add(FieldComplexType.ADMIN_ORG.getValue());
            // 根据不同的类型，设置不限checkbox
            if(bdControlTypeList.contains(fieldControlType) ||
                    (textControlTypeList.contains(fieldControlType) && bdComplexTypeList.contains(complexType))) {
                String name = ResManager.loadKDString("不限", "DynamicControlHelper_1", "hrmp-hrcs-business",new Object[0]);
                // The "allcbx_" prefix is what onGetControl, propertyChanged and afterDoOperation
                // use to tell the checkbox apart from its field.
                String key = "allcbx_" + queryFieldBo.getFieldAlias();
                contentPanel.getItems().add(FieldApUtils.createCheckBoxField(key, name, null));
            }

            // The row is added even when no field control was set for its type.
            rowFieldFlexApList.add(contentPanel);
        }
        return rowFieldFlexApList;
    }

    /**
     * Adds one dynamic property per query field to the cloned type, so the model can hold each
     * field's value under its alias.
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        // 自定义动态属性
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String queryFieldStr = formShowParameter.getCustomParam("CUSTOM_KEY_CONDITION_QUERY_FIELD_VALUE");
        // With no query fields the cloned type is returned to the platform unchanged.
        if (StringUtils.isEmpty(queryFieldStr)){
            return;
        }
        List<WarnQueryFieldBo> queryFieldBos = JSONArray.parseArray(queryFieldStr,WarnQueryFieldBo.class);
        for (WarnQueryFieldBo queryFieldBo : queryFieldBos) {
            // 自定义动态属性
            FieldPropUtils.getProp(queryFieldBo, newMainType);
        }
    }

    /**
     * 根据多选设置基础资料和管理组织多选字段值
     * @param mustConditionBo 必要条件
     */
    private void setMultiBaseDataValue(WarnSchemeBizObjMustConditionBo mustConditionBo) {
        // Turns a comma-joined id string back into the id array that a multi-select field takes.
        String value = mustConditionBo.getValue();
        String baseDataNumber = mustConditionBo.getBaseDataNumber();
        // 值的格式是多选的格式
        String[] ids = value.split(",");
        List<Object> idList = Lists.newArrayListWithExpectedSize(ids.length);
        // Ids are converted only when the base-data entity number is known; otherwise the list
        // stays empty and the field is set to no ids.
        if(HRStringUtils.isNotEmpty(baseDataNumber)){
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseDataNumber);
            ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
            for(String id : ids){
                // The target entity's primary key type decides the id type: with a LongProp key
                // "1,2" becomes [1L, 2L], otherwise the ids stay strings.
                if (primaryKey instanceof LongProp){
                    idList.add(Long.parseLong(id));
                } else{
                    idList.add(id);
                }
            }
        }
        // The ids are passed as an array for the multi-select field under this condition's alias.
        this.getModel().setValue(mustConditionBo.getFieldAlias(), idList.toArray());
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        try{
            // The property name of the F7 being opened is the field alias, so it can be matched
            // against the query fields.
            String fieldKey = beforeF7SelectEvent.getProperty().getName();
            String queryFieldStr = this.getView().getFormShowParameter().getCustomParam("CUSTOM_KEY_CONDITION_QUERY_FIELD_VALUE");
            List<WarnQueryFieldBo> queryFieldBos = JSONArray.parseArray(queryFieldStr,WarnQueryFieldBo.class);
            MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();
            for (WarnQueryFieldBo queryFieldBo : queryFieldBos)
            {
                // Only the field whose alias matches and whose base-data number is "bos_org"
                // changes the F7; all others open unfiltered.
                if(!queryFieldBo.getFieldAlias().equals(fieldKey) || !HRStringUtils.equals(queryFieldBo.getBaseDataNum(),"bos_org")) {
                    continue;
                }
                // 根据fieldAlias获取组织基础资料字段的属性，获取OrgFuncId，传递给组织开窗，进行过滤
                String path = queryFieldBo.getFieldAlias().substring(0,queryFieldBo.getFieldAlias().lastIndexOf("."));
                // Resolves that path on the field's entity to find the org property that declares
                // the function and view scheme.
                IDataEntityProperty prop = AnalyseObjectUtil.parseFieldAliasGetProperty(queryFieldBo.getEntityNumber(), path, entityTypeUtil);
                if (prop instanceof OrgProp){
                    OrgProp orgProp = (OrgProp) prop;
                    String orgFunId = orgProp.getOrgFunc();
                    OrgViewSchemeProp orgViewScheme = orgProp.getOrgViewScheme();
                    String orgViewSchemeNumber = orgViewScheme==null ? null : orgViewScheme.getNumber();
                    // Passes the org function id, and the view scheme number or null when none is
                    // set, as custom params of the list that opens.
                    ListShowParameter fsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    fsp.setCustomParam("orgFuncId",orgFunId);
                    fsp.setCustomParam("orgViewSchemeNumber",orgViewSchemeNumber);
                }
            }
        }
        catch (Exception exception){
            LOGGER.error(exception);
        }
    }
}

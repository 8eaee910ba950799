/*
 * Backs an early-warning advanced filter condition editing page, where the user builds a
 * true/false formula in the "conditioneditor" custom control and the page turns it into one
 * boolean warning calculated field. When data is bound, the stored field is loaded into the page
 * cache and then shown in the editor, with field keys replaced by display names. Operator buttons
 * and the control's own custom events edit the expression text in the "adconditionviewexpr" model
 * value. On save or last step, that text is parsed, pre-executed with sample values and built into
 * a WarnCalFieldBo. That object is passed to the operation as an option variable and cached again.
 * Subclasses choose the condition kind through getWarnADType, which decides the loader and the
 * generated field number.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.ad;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.formula.helper.FormulaViewServiceHelper;
import kd.hr.hbp.business.service.function.FunctionSubPageService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.constants.earlywarn.WarnAdConditionConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnCalFieldConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.formplugin.web.earlywarn.scheme.enums.ConditionEditorKeyEnum;
import kd.hr.hrcs.formplugin.web.earlywarn.scheme.enums.OperatorEnum;

/**
 * @Description 预警高级过滤条件字段编辑页
 */
@ExcludeFromJacocoGeneratedReport
public abstract class WarnAdFilterEditPlugin extends HRDataBaseEdit implements WarnAdConditionConstants, WarnCalFieldConstants {

    /**
     * Shared logger; every event handler below catches its own exceptions and logs them here, so a
     * failure never reaches the framework. A failure before an operation also cancels it.
     */
    private static final Log LOG = LogFactory.getLog(WarnAdFilterEditPlugin.class);

    /**
     * Characters that end a token when parseCalFieldRef scans an expression; a token is the run of
     * other characters between two of these, e.g. "$calA$" in "$calA$ + 1".
     */
    private static final Set<Character> SPECIAL_CHAR = Sets.newHashSet('[', ']', '+', '-', '*', '/', '(', ')',
            '"', ',', ' ', '=', '>', '<', '!', '"');
    /**
     * Matches an optionally signed integer or decimal, e.g. "-3.5" or "+12", but not "3." or ".5";
     * such tokens are skipped as literals rather than treated as field references.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^([-+])?\\d+(\\.\\d+)?$");
    /**
     * Keys of the operator buttons that get click listeners; each key must also appear in
     * OPERATOR_MAP, otherwise clicking it would insert a null value into the editor.
     */
    private static final String[] BTN_KEY_ARRAY = new String[]{"oper_plus", "oper_subtract", "oper_multiply", "oper_divide",
            "oper_gt", "oper_lt", "oper_gtorequal", "oper_ltorequal", "oper_unequal", "oper_equal", "oper_leftparenthesis",
            "oper_rightparenthesis", "oper_dublequotationmark", "oper_and", "oper_or"};

    /**
     * Text inserted into the formula editor for each operator button; most entries are padded with
     * spaces so inserted operators stay separated from the field tokens around them.
     */
    private static final Map<String, String> OPERATOR_MAP = ImmutableMap.<String, String>builder()
            .put("oper_plus", " + ").put("oper_subtract", " - ").put("oper_multiply", " * ").put("oper_divide", " / ")
            .put("oper_gt", " > ").put("oper_lt", " < ").put("oper_gtorequal", " >= ").put("oper_ltorequal", " <= ")
            .put("oper_unequal", " != ").put("oper_equal", " = ").put("oper_leftparenthesis", " (").put("oper_rightparenthesis", ") ")
            .put("oper_dublequotationmark", "\"\"").put("oper_and", " and ").put("oper_or", " or ")
            .build();
    /**
     * Source of the random sample values that getDefaultValMap feeds to the pre-execution of
     * integer, long and decimal fields.
     */
    private final Random rand = new SecureRandom();
    private final FunctionSubPageService functionSubPageService = new FunctionSubPageService();

    /**
     * Kind of advanced condition the subclass edits. updateAdConditionCache compares it with
     * "warnObjTplAd", "warnSceneAd" and "warnSchemeAD", and any other value loads nothing. The
     * value is also appended to the generated field number and used as the field's source.
     */
    protected abstract String getWarnADType();

    /**
     * Registers click listeners for every operator button so that click can forward them to the
     * editor.
     */
    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);
            addClickListeners(BTN_KEY_ARRAY);
        }catch(Exception exception){
            LOG.error("error:",exception);
        }
    }

    /**
     * Loads the saved condition field into the page cache before binding, because
     * initFormulaEditor reads it from there in afterBindData.
     */
    @Override
    public void beforeBindData(EventObject e) {
        try{
            super.beforeBindData(e);
            this.updateAdConditionCache();
        }catch(Exception exception){
            LOG.error("error:",exception);
        }
    }

    /**
     * A system-preset record opened for editing is forced to read-only: the bill view status, the
     * bill show parameter status and the generic show status are all switched to VIEW, so
     * FormulaViewServiceHelper later also reports view status.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        try{


            if(this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT &&
                    (boolean)this.getModel().getValue("issyspreset")){
                ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
                ((BillShowParameter)this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.VIEW);
                this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);

            }

        }catch(Exception exception){
            LOG.error("error:",exception);
        }
    }

    /**
     * Pushes the initial keys and expression into the formula control once the data has been
     * bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        try{
            super.afterBindData(e);
            this.initFormulaEditor();
        }catch(Exception exception){
            LOG.error("error:",exception);
        }
    }

    /**
     * Operator buttons are only recognised by the "oper_" key prefix and by being a Button; other
     * controls fall through to the base behaviour alone.
     */
    @Override
    public void click(EventObject evt) {
        try{
            super.click(evt);
            Control source = (Control) evt.getSource();
            String key = source.getKey();
            // 以"oper_"开头的按钮是一个操作符，将操作符插入公式控件
            if (key.startsWith("oper_") && source instanceof Button) {
                addOperationToEditor((Button) source);
            }
        }catch(Exception exception){
            LOG.error("error:",exception);
        }
    }

    /**
     * Validation runs only for "save" and "laststep", and only if an earlier listener has not
     * already cancelled the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try{
            super.beforeDoOperation(args);
            if (args.isCancel()) {
                return;
            }

            AbstractOperate op = (AbstractOperate) args.getSource();
            String operateKey = op.getOperateKey();
            if ("save".equals(operateKey) || "laststep".equals(operateKey)) {

                this.beforeOp(args, op);
            }
        }catch(Exception exception){
            LOG.error("error:",exception);
            args.setCancel(true);
        }
    }

    /**
     * After a successful save, the cache is reloaded from the stored data so it holds the
     * persisted ids. After "nextstep", the editor may need refreshing for the newly shown tab.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        try{
            super.afterDoOperation(afterDoOperationEventArgs);
            // 获取当前点击的操作的key
            AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
            String operateKey = op.getOperateKey();
            if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
                this.updateAdConditionCache();
            }else if ("nextstep".equals(operateKey)){
                this.afterNextStepOption(afterDoOperationEventArgs);
            }
        }catch(Exception exception){
            LOG.error("error:",exception);
        }
    }

    /**
     * The condition editor reports its current text through a custom event keyed
     * "conditioneditor"; that text becomes the model's view expression.
     */
    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        try {
            String key = eventArgs.getKey();
            String args = eventArgs.getEventArgs();
            if ("conditioneditor".equals(key)) {
                this.updateOriginalExp(args);
            }
        }catch(Exception exception){
            LOG.error("error:",exception);
        }
    }

    /**
     * 更新实体单据上的表达式
     * @param args 自定义公式控件的参数，即公式表达式
     */
    private void updateOriginalExp(String args) {
        // The value is written only when it differs, so an unchanged expression never triggers a
        // model change.
        String originalExp = (String) this.getModel().getValue("adconditionviewexpr");
        if (!HRStringUtils.equals(originalExp, args)) {
            this.getModel().setValue("adconditionviewexpr", args);
        }
    }

    /**
     * Builds the calculated field and hands it to the operation under
     * "OP_AD_CONDITION_CAL_FIELD_KEY" while also caching it. A KDBizException from validation
     * cancels the operation and shows its message; an empty expression yields null, which clears
     * the cached field.
     */
    private void beforeOp(BeforeDoOperationEventArgs args, AbstractOperate op) {

        //校验
        try {

            WarnCalFieldBo warnCalFieldBo = this.buildAdConditionCalFieldBo();
            if(warnCalFieldBo != null){
                String calFieldStr = SerializationUtils.toJsonString(warnCalFieldBo);
                op.getOption().setVariableValue("OP_AD_CONDITION_CAL_FIELD_KEY", calFieldStr);
                this.getPageCache().put("CACHE_CURRENT_AD_CONDITION_FIELD", calFieldStr);
            } else {
                this.getPageCache().remove("CACHE_CURRENT_AD_CONDITION_FIELD");
            }
        } catch (KDBizException e) {
            args.setCancel(true);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * Sends an "init" payload to the condition editor: the keyword sets, the display expression,
     * an optional read-only flag and a timestamp. If the stored expression cannot be translated to
     * display names, the raw stored view expression is shown instead, or an empty string when no
     * field is cached.
     */
    private void initFormulaEditor() {
        CustomControl conditionEditor = this.getView().getControl("conditioneditor");
        Map<String, Object> data = new HashMap<>(16);
        List<Map<String, Object>> fields = getFieldListCache();
        data.put("key", this.getEditorKey(fields));
        String showValue;
        try {
            showValue = this.getShowConditionExp(fields);
        } catch (Exception e) {
            LOG.error(String.format(Locale.ROOT, "translate_lang_error_id_is_%1$s",
                    this.getModel().getDataEntity().getPkValue()), e);
            WarnCalFieldBo currentCalField = this.getCurrentCalField();
            if (currentCalField != null) {
                showValue = currentCalField.getViewExpr();
            } else {
                showValue = "";
            }
        }

        data.put("value", showValue);
        if (HRStringUtils.isNotEmpty(showValue)) {
            // The loaded expression is copied into the model and the change flag is then reset, so
            // opening a record does not leave it marked as modified.
            this.getModel().setValue("adconditionviewexpr", showValue);
            this.getModel().setDataChanged(false);
        }

        if (FormulaViewServiceHelper.isViewStatus(this.getView())) {
            data.put("readOnly", "true");
        }

        // The timestamp makes each payload distinct from the previous one sent to the control.
        data.put("date", String.valueOf(System.currentTimeMillis()));
        data.put("method", "init");
        conditionEditor.setData(data);
    }

    /**
     * Sends a "refreshKey" payload so the editor picks up the current field list; the expression
     * text is cleared only when needClearValue is true, otherwise the payload carries no value.
     */
    protected void refreshFormulaEdit(boolean needClearValue) {
        try{
            CustomControl formulaEditor = this.getView().getControl("conditioneditor");
            Map<String, Object> data = new HashMap(16);
            List<Map<String, Object>> fields = this.getFieldListCache();
            data.put("method", "refreshKey");
            data.put("key", this.getEditorKey(fields));
            if (needClearValue) {
                data.put("value", "");
            }

            data.put("date", String.valueOf(System.currentTimeMillis()));
            formulaEditor.setData(data);
        }catch (Exception exception){
            LOG.error("error:",exception);
        }
    }

    /**
     * Inserts the operator text for the clicked button at the editor's cursor, e.g.
     * "oper_gtorequal" inserts " >= ".
     */
    private void addOperationToEditor(Button button) {
        String key = button.getKey();
        CustomControl formulaEditor = this.getView().getControl("conditioneditor");
        Map<String, String> data = new HashMap(16);
        data.put("method", "insertValue");
        String value = OPERATOR_MAP.get(key);
        data.put("value", value);
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaEditor.setData(data);
    }

    /**
     * 拼装公式控件使用的关键词，包括操作符、字段、文本key
     *
     * @return 关键词类型到关键词集合的映射
     */
    private Map<String, Object> getEditorKey(List<Map<String, Object>> fieldList) {
        // Builds three keyword sets for the editor's recognition: operator aliases, field names
        // wrapped in brackets (a field named Age becomes "[Age]") and the quotation text key.
        Map<String, Object> editorKeyMap = Maps.newHashMapWithExpectedSize(16);

        // 操作符key
        Set<String> keySet = Sets.newHashSetWithExpectedSize(16);
        keySet.addAll(Arrays.stream(OperatorEnum.values()).map(OperatorEnum::getAlias).collect(Collectors.toList()));
        editorKeyMap.put("conditionKey", keySet);
        // 字段key
        keySet = Sets.newHashSetWithExpectedSize(16);
        keySet.addAll(fieldList.stream().map(field -> "[" + field.get("fieldName") + "]").collect(Collectors.toList()));
        editorKeyMap.put("fieldItemKey", keySet);
        // 文本key
        keySet = Sets.newHashSetWithExpectedSize(16);
        keySet.add(ConditionEditorKeyEnum.QUOT.getAlias());
        editorKeyMap.put("textKey", keySet);
        return editorKeyMap;
    }

    /**
     * Returns the cached field descriptors, or an empty list when the cache key is absent, so the
     * editor still gets empty key sets.
     */
    private List<Map<String, Object>> getFieldListCache() {
        String fieldStr = this.getPageCache().get("CACHE_KEY_FIELD_MAP_LIST");
        if (HRStringUtils.isEmpty(fieldStr)) {
            return Lists.newArrayListWithExpectedSize(0);
        } else {
            return SerializationUtils.fromJsonString(fieldStr, List.class);
        }
    }

    /**
     * 根据条件字段显示规则，对表达式中的字段key进行解析替换
     */
    private String getShowConditionExp(List<Map<String, Object>> fields) {

        // With no cached field, nothing is shown. Otherwise the stored view expression is
        // preferred and the run expression is used only when the view expression is empty, before
        // field keys are replaced by display names.
        WarnCalFieldBo currentCalField = this.getCurrentCalField();
        if (currentCalField == null) {
            return "";
        }
        String viewExpr = currentCalField.getViewExpr();
        if (HRStringUtils.isEmpty(viewExpr)) {
            viewExpr = currentCalField.getExpr();
        }
        return functionSubPageService.replaceFieldName(viewExpr, fields);
    }


    /**
     * 构建高级条件字段
     *
     * @return WarnCalFieldBo
     */
    private WarnCalFieldBo buildAdConditionCalFieldBo() throws KDBizException {

        // An empty expression means no advanced condition, so null is returned and the caller
        // removes the cached field.
        String viewExpr = (String)this.getModel().getValue("adconditionviewexpr");
        if(HRStringUtils.isEmpty(viewExpr)) {
            return null;
        }

        // 1. 解析表达式中的实体字段，及字段类型，设置默认值，预执行表达式
        StringBuilder errorMsg = new StringBuilder();
        // A null result signals a parse failure, and errorMsg then holds the reason; a parsed but
        // empty "expr" also means there is nothing to build.
        Map<String, Object> functionExpr = this.parseFunctionExpr(errorMsg);
        if(functionExpr == null){
            throw new KDBizException(errorMsg.toString());
        }
        String expr = (String) functionExpr.get("expr");
        if(HRStringUtils.isEmpty(expr)){
            return null;
        }
        String functionViewExpr = (String) functionExpr.get("viewExpr");
        // The referenced entity field numbers are copied into a new list because handleRefField
        // later removes calculated-field numbers from it.
        List<String> refFieldNums = new ArrayList<>((Set<String>) functionExpr.get("refFieldNums"));
        Map<String, Object> defaultValMap = this.getDefaultValMap(refFieldNums);
        // The expression is trial-run with sample values for its fields. A null result together
        // with a message is treated as an error, while a null without a message goes on to the
        // result-type check.
        Object executeResult = this.preExecuteExpr(functionViewExpr, defaultValMap, errorMsg);
        if (executeResult == null && errorMsg.length() > 0) {
            throw new KDBizException(errorMsg.toString());
        }

        // Only a Boolean or the strings "1"/"0" count as a true/false result; e.g. an expression
        // returning 5 or "abc" is rejected with the localised message.
        if (!(executeResult instanceof Boolean) && !"1".equals(executeResult) && !"0".equals(executeResult)) {
            throw new KDBizException(ResManager.loadKDString("请检查高级条件公式，仅支持返回结果“true”或“false”。", "WarnAdFilterEditPlugin_0", "hrmp-hrcs-warn-formplugin", new Object[0]));
        }

        // 2. 生成预警计算字段
        WarnCalFieldBo currentCalField = this.getCurrentCalField();
        // 2.1 设置预警计算字段基础信息
        currentCalField = this.setCurrentCalculateField(currentCalField, functionExpr);
        // 2.2 取缓存计算字段 calculateFieldBos
        String calculateStr = this.getPageCache().get("CACHE_KEY_CAL_FIELD_LIST");
        // Other calculated fields of the page come from the cache as JSON; without that entry the
        // list stays empty and no calculated-field dependencies are found.
        List<WarnCalFieldBo> calculateFieldBos = Lists.newArrayListWithCapacity(10);
        if(HRStringUtils.isNotEmpty(calculateStr)){
            calculateFieldBos = JSON.parseArray(calculateStr, WarnCalFieldBo.class);
        }

        // 2.3 解析表达式中的计算字段，并设置依赖的计算字段，设置order
        this.handleCalculateRefFieldAndOrder(currentCalField, calculateFieldBos, refFieldNums);
        // The field is marked "normal" after its order and references have been set.
        currentCalField.setCalMethod("normal");
        return currentCalField;
    }

    /**
     * Gathers the field name-to-number map and the base data and enum maps from the page cache,
     * using empty maps when those entries are missing, and lets FunctionSubPageService parse the
     * view expression. Callers read "expr", "viewExpr", "runExpr", "refFieldNums" and "isUseFunc"
     * from the result.
     */
    private Map<String, Object> parseFunctionExpr(StringBuilder errorMsg){
        String viewExpr = (String)this.getModel().getValue("adconditionviewexpr");

        String fieldStr = this.getPageCache().get("CACHE_KEY_FIELD_NAME_TO_NUMBER_MAP");
        String baseDataMapStr = this.getPageCache().get("CACHE_LEFT_TREE_BASE_DATA_MAP");
        Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(16);
        if (HRStringUtils.isNotEmpty(baseDataMapStr)) {
            baseDataMap = SerializationUtils.fromJsonString(baseDataMapStr, Map.class);
        }
        String enumEntityNumMapStr = this.getPageCache().get("CACHE_LEFT_TREE_ENUM_MAP");
        Map<String, String> enumEntityNumMap = Maps.newHashMapWithExpectedSize(16);
        if (HRStringUtils.isNotEmpty(enumEntityNumMapStr)) {
            enumEntityNumMap = SerializationUtils.fromJsonString(enumEntityNumMapStr, Map.class);
        }

        return functionSubPageService.parseFunctionExpr(errorMsg, viewExpr, fieldStr, baseDataMap, enumEntityNumMap);
    }

    /**
     * Builds one sample value per referenced entity field for the trial run, keyed by field
     * number; an empty or null list returns an immutable empty map.
     */
    private Map<String, Object> getDefaultValMap(List<String> refFieldNums){

        if (refFieldNums != null && !refFieldNums.isEmpty()) {
            Map<String, Object> defaultValMap = Maps.newHashMapWithExpectedSize(16);
            String fieldMapStr = this.getPageCache().get("CACHE_KEY_FIELD_NUMBER_TO_IDENTITY_MAP");
            Map<String, Map<String,Object>> fieldMap = SerializationUtils.fromJsonString(fieldMapStr, Map.class);
            for(String refFieldNum : refFieldNums){
                // ID特殊处理
                if(refFieldNum.endsWith(".id")){
                    continue;
                }
                Map<String,Object> field = fieldMap.get(refFieldNum);
                String type = (String) field.get("valueType");
                String baseDataNum = (String) field.get("baseDataNum");

                // A ".name" or ".number" reference to base data takes its sample type from the
                // base data's primary key rather than from the field's own value type, e.g. a
                // ".number" on base data with a long key gets a random long.
                boolean isBaseData = HRStringUtils.isNotEmpty(baseDataNum) &&
                        (refFieldNum.endsWith(".name") || refFieldNum.endsWith(".number"));
                DataTypeEnum typeEnum;
                if(isBaseData){
                    String idType = this.getBaseDataIdType(baseDataNum);
                    typeEnum = DataTypeEnum.of(idType);
                }else {
                    typeEnum = DataTypeEnum.of(type);
                }

                switch (typeEnum) {
                    case STRING:
                    case LOCALESTRING:
                        // String fields all receive the same fixed sample text.
                        defaultValMap.put(refFieldNum, "2023-02-03");
                        break;
                    case DATETIME: {
                        defaultValMap.put(refFieldNum,new Date());
                        break;
                    }
                    case INTEGER: {
                        defaultValMap.put(refFieldNum,rand.nextInt());
                        break;
                    }
                    case LONG: {
                        defaultValMap.put(refFieldNum,rand.nextLong());
                        break;
                    }
                    case BIGDECIMAL: {
                        defaultValMap.put(refFieldNum,rand.nextDouble());
                        break;
                    }
                    // Boolean fields are sampled as "1", the same form accepted as a true result
                    // above; unlisted types get no sample value.
                    case BOOLEAN: {
                        defaultValMap.put(refFieldNum,"1");
                        break;
                    }
                    default:
                        break;
                }
            }
            return defaultValMap;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Reports "long" for a primitive or boxed long primary key and "string" for every other key
     * type, in the form DataTypeEnum.of expects.
     */
    private String getBaseDataIdType(String baseDataNum){
        Class<?> propertyType = EntityMetadataCache.getDataEntityType(baseDataNum).getPrimaryKey().getPropertyType();
        if(propertyType == long.class || propertyType == Long.class){
            return "long";
        }else{
            return "string";
        }
    }

    /**
     * 预执行表达式
     * @param expr 表达式
     * @param paramMap 变量
     * @return 执行结果
     */
    private Object preExecuteExpr(String expr, Map<String,Object> paramMap, StringBuilder errorMsg){
        // Delegates the trial run to FunctionSubPageService, executed through
        // ReportFunctionExecuteService; failures are reported through errorMsg instead of being
        // thrown.
        return functionSubPageService.preExecuteExpr(expr, paramMap, errorMsg, ReportFunctionExecuteService.class.getName());
    }

    /**
     * Reads the field stored under "CACHE_CURRENT_AD_CONDITION_FIELD" by updateAdConditionCache or
     * beforeOp; null when absent.
     */
    private WarnCalFieldBo getCurrentCalField() {
        String currentCalFieldStr = this.getPageCache().get("CACHE_CURRENT_AD_CONDITION_FIELD");
        if (HRStringUtils.isEmpty(currentCalFieldStr)) {
            return null;
        } else {
            return SerializationUtils.fromJsonString(currentCalFieldStr, WarnCalFieldBo.class);
        }
    }

    /**
     * Creates the field on first save, or refreshes an existing one, under a number made from the
     * condition kind, e.g. "AD_CONDITION_CAL_FIELD_NUMBER_warnSceneAd". The value type is always
     * boolean. The run and view expressions come from the parse result, and the type is "complex"
     * when functions were used and "simple" otherwise.
     */
    private WarnCalFieldBo setCurrentCalculateField(WarnCalFieldBo currentCalField, Map<String, Object> exprMap){
        LocaleString name = ResManager.getLocaleString(AD_CONDITION_CAL_FIELD_NAME.getDescription(),
                AD_CONDITION_CAL_FIELD_NAME.getResourceID(),
                AD_CONDITION_CAL_FIELD_NAME.getSystemType());
        if(currentCalField == null){
            currentCalField = new WarnCalFieldBo(name, "AD_CONDITION_CAL_FIELD_NUMBER_" + this.getWarnADType());
            currentCalField.setSelected(true);
            currentCalField.setIndex(0);
            currentCalField.setSource(this.getWarnADType());
        }else{
            currentCalField.setFieldName(name);
            currentCalField.setFieldNumber("AD_CONDITION_CAL_FIELD_NUMBER_" + this.getWarnADType());
            // Only an existing field gets its title rebuilt as "localised name | number"; a new
            // field keeps whatever title the constructor gives it.
            currentCalField.setTitle(currentCalField.getFieldName().getLocaleValue() + " | " +
                    currentCalField.getFieldNumber());
        }

        String runExpr = (String) exprMap.get("runExpr");
        String viewExpr = (String) exprMap.get("viewExpr");
        boolean isUseFunc = (boolean) exprMap.get("isUseFunc");
        currentCalField.setValueType(DataTypeEnum.BOOLEAN.getDataTypeKey());
        currentCalField.setExpr(runExpr);
        currentCalField.setViewExpr(viewExpr);

        if(isUseFunc){
            currentCalField.setType("complex");
        }else{
            currentCalField.setType("simple");
        }

        // The control type is derived from the boolean value type, so it is the same for every
        // advanced condition field.
        String controlType = WarnCalcFieldService.getInstance().getControlTypeByValueType(DataTypeEnum.BOOLEAN.getDataTypeKey());
        currentCalField.setControlType(controlType);

        return currentCalField;
    }

    /**
     * Resolves calculated-field dependencies from the run expression, not the view expression.
     */
    private void handleCalculateRefFieldAndOrder(WarnCalFieldBo currentCalField,
                                                          List<WarnCalFieldBo> calculateFieldBos,
                                                          List<String> refFieldNums) {
        this.parseCalFieldRef(currentCalField.getExpr(), currentCalField, calculateFieldBos, refFieldNums);
    }


    /**
     * 解析计算字段中的表达式，得到关联的实体字段、关联的计算字段，并设置当前计算字段的order
     */
    private void parseCalFieldRef(String parsedExpr,
                                  WarnCalFieldBo currentCalField,
                                  List<WarnCalFieldBo> calculateFieldBos,
                                  List<String> refFieldNums) {
        // 解析关联的实体字段 | 计算字段, 得到关联的实体字段numbers、关联的计算字段，order取依赖的最大order + 1

        if (calculateFieldBos.isEmpty() && refFieldNums.isEmpty()) {
            // With neither other calculated fields nor entity references there is nothing to
            // resolve; the field's references and order are then left as they were.
            return;
        }

        // Collectors.toMap throws IllegalStateException if two cached fields share a field number.
        Map<String, WarnCalFieldBo> calFieldMap = calculateFieldBos.stream().collect(Collectors.toMap(WarnCalFieldBo::getFieldNumber, field -> field));
        int currentOrder = 0;
        List<WarnCalFieldBo> refCalFields = Lists.newArrayListWithExpectedSize(16);
        char[] exprArr = parsedExpr.toCharArray();
        StringBuilder fieldSb = new StringBuilder();
        boolean isQuotation = false;
        for (char chr : exprArr) {
            // A token is examined when a special character ends it. It is dropped without a lookup
            // when the ending character is '(' (a function name), when the quotation flag is set
            // at that moment, or when it is numeric. Otherwise only tokens wrapped in '$' are
            // looked up as calculated fields.
            if (SPECIAL_CHAR.contains(chr)) {
                if (chr == '"') {
                    isQuotation = !isQuotation;
                }
                if (fieldSb.length() > 0) {
                    if (chr != '(' && !isQuotation && !NUMBER_PATTERN.matcher(fieldSb.toString()).matches()) {
                        if (fieldSb.toString().startsWith("$") && fieldSb.toString().endsWith("$")) {
                            // 以$包裹的为计算字段，数字、方法名、字符串已在上面过滤
                            currentOrder = this.handleRefField(fieldSb, currentOrder, calFieldMap, refCalFields, refFieldNums);
                            fieldSb = new StringBuilder();
                        }else {
                            fieldSb = new StringBuilder();
                        }
                    }else {
                        fieldSb = new StringBuilder();
                    }
                }
            } else {
                fieldSb.append(chr);
            }
        }
        // 表达式最后一个字段也要处理下
        if (fieldSb.length() > 0 && !NUMBER_PATTERN.matcher(fieldSb.toString()).matches()
                && fieldSb.toString().startsWith("$") && fieldSb.toString().endsWith("$")) {
            currentOrder = this.handleRefField(fieldSb, currentOrder, calFieldMap, refCalFields, refFieldNums);
        }
        currentCalField.setRefEntityFields(refFieldNums);
        currentCalField.setRefCalculateFields(refCalFields);

        // The order becomes the highest order among referenced calculated fields plus one. E.g.
        // with $calA$ at order 2 and $calB$ at order 4 the result is 5; with no matched references
        // it is 1.
        currentOrder = currentOrder + 1;
        currentCalField.setOrder(currentOrder);
    }

    /**
     * Strips the surrounding '$' (e.g. "$calA$" gives "calA") and looks the number up. A match is
     * recorded as a dependency, raises the running maximum order and is removed from the entity
     * field list. Unknown numbers are ignored.
     */
    private int handleRefField(StringBuilder fieldSb, int currentOrder , Map<String, WarnCalFieldBo> calFieldMap,
                                         List<WarnCalFieldBo> refCalFields,
                                         List<String> refFieldNums) {
        // 为计算字段
        String newFieldNum = fieldSb.substring(1, fieldSb.length() - 1);
        WarnCalFieldBo calField = calFieldMap.get(newFieldNum);
        if(calField != null){
            refCalFields.add(calField);
            currentOrder = calField.getOrder() > currentOrder ? calField.getOrder() : currentOrder;
            refFieldNums.remove(newFieldNum);
        }
        return currentOrder;
    }

    private void updateAdConditionCache(){
        // 查询下是否已经存在高级过滤条件字段
        DynamicObject dy = this.getModel().getDataEntity();
        BaseShowParameter showParameter = (BaseShowParameter)this.getView().getFormShowParameter();
        // 列表 复制
        Boolean isCopy = showParameter.getCustomParam("iscopy");
        Object id;
        if(isCopy != null && isCopy){
            id = showParameter.getPkId();
            dy = new HRBaseServiceHelper(showParameter.getFormId()).loadSingle(id);
        }else {
            id = dy.getPkValue();
        }


        // A missing id or id "0" means an unsaved record, so the cache is left untouched.
        if(id == null || "0".equals(String.valueOf(id))) {
            return;
        }
        String warnADType = this.getWarnADType();
        List<WarnCalFieldBo> warnCalFieldBos = null;
        if("warnObjTplAd".equals(warnADType)) {
            // 获取对象模板拷贝的模板或者已保存到数据库的模板
            if(isCopy != null && isCopy) {
                warnCalFieldBos = WarnCalcFieldService.getInstance().loadObjTplADConditionCalFieldsForBo(dy, false);
            }else {
                warnCalFieldBos = WarnCalcFieldService.getInstance().loadObjTplADConditionCalFieldsForBo(dy, true);
            }
        }else if("warnSceneAd".equals(warnADType)) {
            warnCalFieldBos = WarnCalcFieldService.getInstance().loadSceneADConditionCalFieldsForBo(dy);
        }else if("warnSchemeAD".equals(warnADType)) {
            warnCalFieldBos = WarnCalcFieldService.getInstance().loadAllSchemeCalFieldsForBo(dy);
        }

        if(warnCalFieldBos != null && !warnCalFieldBos.isEmpty()) {
            if(isCopy != null && isCopy) {
                // For a copy, the ids and source ids are cleared so the copied field is not tied
                // to the rows of the source record.
                warnCalFieldBos = warnCalFieldBos.stream().peek(calField -> calField.setId(null)).
                        peek(calField -> calField.setSourceId(null)).collect(Collectors.toList());

            }
            // 更新缓存
            this.getPageCache().put("CACHE_CURRENT_AD_CONDITION_FIELD", SerializationUtils.toJsonString(warnCalFieldBos.get(0)));
        }
    }

    /**
     * The editor is refreshed without clearing its text only when the next tab reported by
     * WarnObjTplService is "filterdata".
     */
    protected void afterNextStepOption(AfterDoOperationEventArgs args){
        // 下一步成功后，若切换到过滤条件页签则刷新公式控件
        if (args.getOperationResult().isSuccess()) {
            Tab tab = this.getView().getControl("tabap");
            String nextTab = WarnObjTplService.getInstance().getNextTab(tab);
            if(nextTab.equals("filterdata")) {
                this.refreshFormulaEdit(false);
            }
        }
    }

}

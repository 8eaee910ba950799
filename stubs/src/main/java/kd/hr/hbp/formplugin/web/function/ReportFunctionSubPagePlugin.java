/*
 * Stand-in for the HR platform library, not the library itself: base of the plugin of a form that
 * embeds the function (formula) editor page "hbp_funceditor" in one of its containers. The editor
 * page holds the formula as the user sees it in its field "displayfunctiontext". This base keeps
 * in the page cache what the editor was opened with, parses the editor's formula and test-runs a
 * parsed formula, both through FunctionSubPageService.
 */
package kd.hr.hbp.formplugin.web.function;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.service.function.FunctionSubPageService;

public class ReportFunctionSubPagePlugin extends AbstractFormPlugin {

    /** Form id of the function editor page. */
    public static final String FUNCTION_EDITOR_FORM_ID = "hbp_funceditor";

    private static final String FUNCTION_VIEW_PAGE_ID = "functionViewPageId";
    private static final String FIELD_MAP_KEY = "fieldMapKey";
    private static final String FIELD_NAME_TO_NUMBER_KEY = "fieldNameToNumberKey";
    private static final String BASE_DATA_MAP_KEY = "baseDataMapKey";
    private static final String ENUM_MAP_KEY = "enumMapKey";
    private static final String EXECUTE_SERVICE_KEY = "executeServiceKey";

    /**
     * Set by the subclass once the "ok" result has been handed to the parent: the form then
     * closes after the operation, with no question about unsaved changes.
     */
    protected boolean closeConfirmStatus;

    private final FunctionSubPageService functionSubPageService = new FunctionSubPageService();

    /**
     * Embeds the editor page in the container, offering the fields (maps with fieldName,
     * fieldNumber, valueType, baseDataNum, enumEntityNum; hide "true" for fields not offered) and
     * showing the formula (fields named by number) with display names. Caches the editor's page
     * id under functionViewPageId and {fieldNumber: field map} under fieldMapKey.
     */
    protected void initFuncPageView(String flexKey, List<Map<String, Object>> fields, String executeServiceClassName,
                                    String expr) {
        Map<String, Map<String, Object>> fieldMap = new LinkedHashMap<>();
        Map<String, String> nameToNumber = new LinkedHashMap<>();
        Map<String, String> baseDataMap = new LinkedHashMap<>();
        Map<String, String> enumMap = new LinkedHashMap<>();
        for (Map<String, Object> field : fields) {
            String number = (String) field.get("fieldNumber");
            fieldMap.put(number, field);
            nameToNumber.put(FunctionSubPageService.getFieldName(field), number);
            if (field.get("baseDataNum") != null) {
                baseDataMap.put(number, (String) field.get("baseDataNum"));
            }
            if (field.get("enumEntityNum") != null) {
                enumMap.put(number, (String) field.get("enumEntityNum"));
            }
        }
        getPageCache().put(FIELD_MAP_KEY, JSON.toJSONString(fieldMap));
        getPageCache().put(FIELD_NAME_TO_NUMBER_KEY, JSON.toJSONString(nameToNumber));
        getPageCache().put(BASE_DATA_MAP_KEY, JSON.toJSONString(baseDataMap));
        getPageCache().put(ENUM_MAP_KEY, JSON.toJSONString(enumMap));
        getPageCache().put(EXECUTE_SERVICE_KEY, executeServiceClassName);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FUNCTION_EDITOR_FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(flexKey);
        parameter.setCustomParam("fields", JSON.toJSONString(fields));
        getView().showForm(parameter);
        getPageCache().put(FUNCTION_VIEW_PAGE_ID, parameter.getPageId());
        updateFunctionViewForExpr(expr);
    }

    /** Shows the formula (fields named by number) in the editor, with display names. */
    @SuppressWarnings("unchecked")
    protected void updateFunctionViewForExpr(String expr) {
        IFormView functionView = getFunctionView();
        if (functionView == null) {
            return;
        }
        String fieldMapStr = getPageCache().get(FIELD_MAP_KEY);
        List<Map<String, Object>> fields = fieldMapStr == null ? new ArrayList<>()
                : new ArrayList<>(JSON.parseObject(fieldMapStr, Map.class).values());
        functionView.getModel().setValue("displayfunctiontext", functionSubPageService.replaceFieldName(expr, fields));
    }

    /**
     * Parses the editor's formula against the fields the editor was opened with; null with the
     * reason in errorMsg when it does not parse. See FunctionSubPageService.parseFunctionExpr.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> parseFunctionExpr(StringBuilder errorMsg) {
        IFormView functionView = getFunctionView();
        String text = functionView == null ? "" : (String) functionView.getModel().getValue("displayfunctiontext");
        return functionSubPageService.parseFunctionExpr(errorMsg, text, getPageCache().get(FIELD_NAME_TO_NUMBER_KEY),
                JSON.parseObject(getPageCache().get(BASE_DATA_MAP_KEY), Map.class),
                JSON.parseObject(getPageCache().get(ENUM_MAP_KEY), Map.class));
    }

    /** Runs a parsed formula once on the values, with the executor the editor was opened with. */
    protected Object preExecuteExpr(String expr, Map<String, Object> paramMap, StringBuilder errorMsg) {
        return functionSubPageService.preExecuteExpr(expr, paramMap, errorMsg, getPageCache().get(EXECUTE_SERVICE_KEY));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("ok".equals(e.getOperateKey()) && closeConfirmStatus) {
            getView().close();
        }
    }

    private IFormView getFunctionView() {
        return getView().getView(getPageCache().get(FUNCTION_VIEW_PAGE_ID));
    }
}

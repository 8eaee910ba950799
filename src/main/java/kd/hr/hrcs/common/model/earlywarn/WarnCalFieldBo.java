package kd.hr.hrcs.common.model.earlywarn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A calculated warning field: a value computed by a formula (or by a plugin service) from query
 * fields and other calculated fields. The advanced condition is stored as one too. JSON bean.
 */
public class WarnCalFieldBo {

    private String id;

    /**
     * What the field belongs to, e.g. the advanced condition type "warnObjTplAd".
     */
    private String source;

    /**
     * Id of the template, scene or scheme the field belongs to.
     */
    private String sourceId;

    private LocaleString fieldName;

    /**
     * Unique key of the field; a formula refers to it as "$number$".
     */
    private String fieldNumber;

    /**
     * Display title "name | number".
     */
    private String title;

    private boolean selected;

    private Boolean disabled;

    /**
     * Creation position.
     */
    private int index;

    /**
     * Evaluation sequence: one more than the highest order among the referenced calculated
     * fields.
     */
    private int order;

    /**
     * A DataTypeEnum key.
     */
    private String valueType;

    /**
     * A FieldControlType value.
     */
    private String controlType;

    /**
     * "complex" when the formula uses functions, "simple" otherwise.
     */
    private String type;

    /**
     * "normal" or "summary".
     */
    private String calMethod;

    /**
     * "1" for a formula, anything else for a plugin service.
     */
    private String confWay;

    /**
     * Formula as run, and as shown to the user.
     */
    private String expr;

    private String viewExpr;

    /**
     * Numbers of the query fields the formula references.
     */
    private List<String> refEntityFields = new ArrayList<>();

    /**
     * Calculated fields the formula references.
     */
    private List<WarnCalFieldBo> refCalculateFields = new ArrayList<>();

    /**
     * Primary key of the plugin service, and its app, cloud and service path.
     */
    private String pluginService;

    private String pluginServiceAppNumber;

    private String pluginServiceCloudNumber;

    private String pluginServicePath;

    /**
     * Plugin service parameter number to query field alias.
     */
    private Map<String, String> pluginFieldMap = new HashMap<>();

    public WarnCalFieldBo() {
    }

    /**
     * Sets the name and number, and the title "name | number".
     */
    public WarnCalFieldBo(LocaleString fieldName, String fieldNumber) {
        this.fieldName = fieldName;
        this.fieldNumber = fieldNumber;
        this.title = (fieldName == null ? "" : fieldName.getLocaleValue()) + " | " + fieldNumber;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCalMethod() {
        return calMethod;
    }

    public void setCalMethod(String calMethod) {
        this.calMethod = calMethod;
    }

    public String getConfWay() {
        return confWay;
    }

    public void setConfWay(String confWay) {
        this.confWay = confWay;
    }

    public String getExpr() {
        return expr;
    }

    public void setExpr(String expr) {
        this.expr = expr;
    }

    public String getViewExpr() {
        return viewExpr;
    }

    public void setViewExpr(String viewExpr) {
        this.viewExpr = viewExpr;
    }

    public List<String> getRefEntityFields() {
        return refEntityFields;
    }

    public void setRefEntityFields(List<String> refEntityFields) {
        this.refEntityFields = refEntityFields;
    }

    public List<WarnCalFieldBo> getRefCalculateFields() {
        return refCalculateFields;
    }

    public void setRefCalculateFields(List<WarnCalFieldBo> refCalculateFields) {
        this.refCalculateFields = refCalculateFields;
    }

    public String getPluginService() {
        return pluginService;
    }

    public void setPluginService(String pluginService) {
        this.pluginService = pluginService;
    }

    public String getPluginServiceAppNumber() {
        return pluginServiceAppNumber;
    }

    public void setPluginServiceAppNumber(String pluginServiceAppNumber) {
        this.pluginServiceAppNumber = pluginServiceAppNumber;
    }

    public String getPluginServiceCloudNumber() {
        return pluginServiceCloudNumber;
    }

    public void setPluginServiceCloudNumber(String pluginServiceCloudNumber) {
        this.pluginServiceCloudNumber = pluginServiceCloudNumber;
    }

    public String getPluginServicePath() {
        return pluginServicePath;
    }

    public void setPluginServicePath(String pluginServicePath) {
        this.pluginServicePath = pluginServicePath;
    }

    public Map<String, String> getPluginFieldMap() {
        return pluginFieldMap;
    }

    public void setPluginFieldMap(Map<String, String> pluginFieldMap) {
        this.pluginFieldMap = pluginFieldMap;
    }
}

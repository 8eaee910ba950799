/*
 * Stand-in for the HR platform library, not the library itself: one field selected for a complex
 * object query. JSON bean.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.LocaleString;

public class QueryFieldCommonBo {

    private LocaleString fieldName;

    /**
     * Unique key of the field inside the query, e.g. "alias.org.name".
     */
    private String fieldAlias;

    /**
     * Property path of the field inside its entity, e.g. "org.name".
     */
    private String fieldPath;

    private String entityNumber;

    private String entityName;

    /**
     * A DataTypeEnum key.
     */
    private String valueType;

    /**
     * A FieldComplexType value.
     */
    private String complexType;

    /**
     * A FieldControlType value.
     */
    private String controlType;

    /**
     * Number of the referenced base-data entity, for base-data fields.
     */
    private String baseDataNum;

    private boolean virtualEntityField;

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public boolean isVirtualEntityField() {
        return virtualEntityField;
    }

    public void setVirtualEntityField(boolean virtualEntityField) {
        this.virtualEntityField = virtualEntityField;
    }

    /**
     * Name of the parameter under which the rule-condition (data filter) control knows this field:
     * the field alias. Derived, so it is not written to JSON.
     */
    @JSONField(serialize = false)
    public String getHRFilterParam() {
        return fieldAlias;
    }
}

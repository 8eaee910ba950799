/*
 * Stand-in for the HR platform library, not the library itself: one node of the field tree of the
 * entity designer. Entity nodes hold field nodes in children; a leaf has null children. JSON bean.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FieldTreeNode {

    private LocaleString name;

    /**
     * Node key; for an entity node the entity alias.
     */
    private String number;

    private String fieldAlias;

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

    private String baseDataNum;

    /**
     * Value type of the referenced base data's primary key.
     */
    private String baseDataIdType;

    /**
     * Number of the enum entity behind a combo field.
     */
    private String enumEntityNum;

    private boolean selected;

    /**
     * True for a field node, false for an entity or group node.
     */
    private boolean field;

    private Boolean disabled;

    private List<FieldTreeNode> children;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public String getBaseDataIdType() {
        return baseDataIdType;
    }

    public void setBaseDataIdType(String baseDataIdType) {
        this.baseDataIdType = baseDataIdType;
    }

    public String getEnumEntityNum() {
        return enumEntityNum;
    }

    public void setEnumEntityNum(String enumEntityNum) {
        this.enumEntityNum = enumEntityNum;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean getField() {
        return field;
    }

    public void setField(boolean field) {
        this.field = field;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public List<FieldTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<FieldTreeNode> children) {
        this.children = children;
    }
}

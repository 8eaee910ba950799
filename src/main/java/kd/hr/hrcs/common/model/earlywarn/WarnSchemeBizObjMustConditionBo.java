package kd.hr.hrcs.common.model.earlywarn;

/**
 * A must-condition of a business-object warning scheme: the value a permission field must have.
 * JSON bean.
 */
public class WarnSchemeBizObjMustConditionBo {

    private String fieldAlias;

    private String fieldName;

    /**
     * The value as text: ids joined by commas, a number, epoch milliseconds, or "All" for no limit.
     */
    private String value;

    /**
     * A DataTypeEnum key.
     */
    private String dataType;

    /**
     * A FieldControlType value.
     */
    private String controlType;

    /**
     * A FieldComplexType value.
     */
    private String complexType;

    /**
     * Number of the referenced base-data entity, and the value type of its primary key.
     */
    private String baseDataNumber;

    private String baseDataIdType;

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public String getBaseDataNumber() {
        return baseDataNumber;
    }

    public void setBaseDataNumber(String baseDataNumber) {
        this.baseDataNumber = baseDataNumber;
    }

    public String getBaseDataIdType() {
        return baseDataIdType;
    }

    public void setBaseDataIdType(String baseDataIdType) {
        this.baseDataIdType = baseDataIdType;
    }
}
